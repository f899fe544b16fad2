/*
 * Drives the two-page title style panel: a font page with a typeface spinner, bold/italic toggles
 * and alignment buttons, and a color page with hue, secondary and opacity sliders plus a palette.
 * Once both a style and a style callback are set, in either order, setupViewPager installs a
 * two-page adapter. Each page inflates its layout, binds the holder fields to the views and wires
 * listeners. User input flows from those listeners into the dispatch methods, which forward each
 * change to the callback, and colorMode picks whether color changes go to the face, border or
 * shadow. The sliders share colorValue, lastColor and alphaValue, so each slider reuses what the
 * others last set.
 */
package app.editor.actioneffect;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import androidx.viewpager.widget.PagerAdapter;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.CustomSpinner;
import com.en.creative.video.editing.widget.CustomViewPager;
import com.en.creative.video.editing.widget.TextStyleDialogFragment;
import com.google.android.material.tabs.TabLayout;

import app.audio.recorder.Toaster;
import app.core.FontCache;
import app.image.LayoutUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * TitleTextEditor binds the font and color tabs used to change a title's text style.
 */

public class TitleTextEditor {

    /**
     * Used as the log tag by the click listeners.
     */
    public final String className = TitleTextEditor.class.getName();

    public Fragment fragment;
    public Activity activity;
    public TabLayout tabLayout;
    /**
     * The same view as typefaceHolder.button, cast in setupFontSpinner; it is null until the font
     * page is built.
     */
    public CustomSpinner typefaceSpinner;

    public View rootView;
    public CustomViewPager viewPager;
    public TextStyleDialogFragment.TextStyleInfo style;
    public TextStyleDialogFragment.TextStyleCallback styleListener;

    /**
     * Each holder resolves its view only when the font page is created, so holder.button stays
     * null until then and every method that touches it must run after FontTabPage.createPage.
     */
    public ButtonHolder typefaceHolder = new ButtonHolder(R.id.titleTypefaceSpinner);
    public ButtonHolder boldHolder = new ButtonHolder(R.id.titleBold);
    public ButtonHolder italicHolder = new ButtonHolder(R.id.titleItalic);
    public ButtonHolder alignLeftHolder = new ButtonHolder(R.id.titleAlignLeft);
    public ButtonHolder alignCenterHolder = new ButtonHolder(R.id.titleAlignCenter);
    public ButtonHolder alignRightHolder = new ButtonHolder(R.id.titleAlignRight);
    public ButtonHolder alignHorizontalHolder = new ButtonHolder(R.id.titleAlignHorizontal);
    public ButtonHolder alignVerticalHolder = new ButtonHolder(R.id.titleAlignVertical);

    /**
     * Slider ranges: hue in whole degrees 0..360, the secondary slider 0..240 with 120 as the pure
     * hue (see getSaturationProgress), and opacity 0..255 as an 8-bit alpha.
     */
    public SliderHolder primaryColorPicker = new SliderHolder(R.id.text_edit_primary_color_pick_bar,
            R.id.text_edit_primary_color_pick,360);

    public SliderHolder secondaryColorPicker = new SliderHolder(R.id.text_edit_secondary_color_pick_bar,
            R.id.text_edit_secondary_color_pick, 240);

    public SliderHolder opacityPicker = new SliderHolder(R.id.text_edit_opacity_pick_bar,
            R.id.text_edit_opacity_pick, 255);

    /**
     * 0 is face, 1 border, 2 shadow; it chooses which style layer the sliders, palette and toggle
     * work on and which callback method dispatchColor and dispatchStyleToggle call.
     */
    public int colorMode = 0;
    /**
     * Base color for the secondary slider, normally the full-saturation, full-value color of the
     * current hue as set by updateColorPickers and updateHue; progressToColor derives its output
     * from this value.
     */
    public AtomicInteger colorValue = new AtomicInteger(Color.TRANSPARENT);
    /**
     * Last color sent by dispatchColor; the opacity slider reapplies alpha to this color, so
     * dragging opacity keeps the current hue and shade.
     */
    public AtomicInteger lastColor = new AtomicInteger(Color.TRANSPARENT);
    /**
     * Last alpha (0..1) sent by dispatchColor; hue, secondary and palette changes reuse it so they
     * don't reset opacity.
     */
    public AtomicReference<Float> alphaValue = new AtomicReference<>(0F);

    /**
     * Both are found on the color page and stay null until it is built, which is why
     * updateColorPickerEnabled checks them.
     */
    public View noneColorButton;
    public View disableMask;

    /**
     * Only stores references and shows the pager container; the pages are built later, once
     * setStyle and setStyleListener have both supplied non-null values.
     */
    public TitleTextEditor(View root, Activity activity, Fragment fragment) {
        rootView = root;
        findView(R.id.pagerContainer).setVisibility(View.VISIBLE);
        findView(R.id.tab_divider);

        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Together with setStyleListener this lets callers supply the two parts in either order:
     * whichever call completes the pair triggers setupViewPager. Returns this for chaining.
     */
    public TitleTextEditor setStyle(TextStyleDialogFragment.TextStyleInfo style) {
        this.style = style;
        if (styleListener != null && style != null) {
            setupViewPager(rootView);
        }

        return this;
    }

    /**
     * Same completion check as setStyle; calling either again with both set re-runs
     * setupViewPager, which keeps an existing adapter.
     */
    public TitleTextEditor setStyleListener(TextStyleDialogFragment.TextStyleCallback styleListener) {
        this.styleListener = styleListener;
        if (styleListener != null && style != null) {
            setupViewPager(rootView);
        }

        return this;
    }

    /**
     * Handles each palette swatch and the none button: the none button turns off the current
     * layer, and any other swatch turns the layer on and loads its color into the sliders.
     */
    public class PaletteColorClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            boolean enable = true;
            if (v.getId() == R.id.text_edit_color_none) {
                enable = false;
            }

            // The toggle is sent first, so the layer is enabled before updateColorPickers
            // dispatches its color.
            dispatchStyleToggle(enable);
            if (!enable) {
                return;
            }

            // palette swatches carry their color as a hex string tag
            int color = (int) Long.decode((String) v.getTag()).longValue();
            // The tag is decoded as a long and then cast so that values with the top alpha bit set
            // still fit; for example, 0xFFFF0000 decodes to 4294901760 and casts to the int
            // -65536, the same ARGB bits. Only the color comes from the swatch, and the current
            // opacity is kept.
            float alpha = alphaValue.get();
            // Moves all three sliders and dispatches the color flagged as programmatic.
            updateColorPickers(color, alpha);
        }
    }

    /**
     * StylePagerAdapter maps 2 pages for title style.
     */
    public class StylePagerAdapter extends PagerAdapter {
        /**
         * Fixed at construction; position indexes straight into this array.
         */
        public final TabPage[] pages;

        public StylePagerAdapter(TabPage[] pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            TabPage page = pages[position];
            // Titles come from the fragment's string resources.
            return (page == null) ? null : getFragment(TitleTextEditor.this).getString(page.titleRes);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View)
                container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TabPage page = pages[position];
            // The view is inflated with attachToRoot false and added by hand. createPage then
            // binds and returns that same view, so the identity check in isViewFromObject matches
            // it and destroyItem can remove it.
            View view = LayoutInflater.from(container.getContext())
                    .inflate(page.layoutId, container, false);
            container.addView(view);

            return page.createPage(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * TabPage for StylePagerAdapter.
     */
    public abstract class TabPage {
        public final int layoutId;
        public final int titleRes;

        public TabPage(int layoutId, int titleRes) {
            this.layoutId = layoutId;
            this.titleRes = titleRes;
        }

        /**
         * Create a view page.
         * @param rootView inflated page view
         * @return view page
         */
        public abstract View createPage(View rootView);
    }

    /**
     * FontTabPage to create view for title font style.
     */
    public class FontTabPage extends TabPage {

        public FontTabPage(int layoutId, int titleRes) {
            super(layoutId, titleRes);
        }

        @Override
        public View createPage(View root) {
            // Signals that the font panel is being set up; the matching onFontPanelChanged(false)
            // comes from SpinnerItemSelectedListener after a typeface has been dispatched.
            getStyleListener(TitleTextEditor.this).onFontPanelChanged(true);

            ButtonHolder[] buttons = new ButtonHolder[]{typefaceHolder,
                    boldHolder, italicHolder, alignLeftHolder,
                    alignCenterHolder, alignRightHolder,
                    alignHorizontalHolder, alignVerticalHolder};
            // Holders must bind before setupFontSpinner, setupClickListeners and bindStyle, which
            // all read holder.button.
            for (ButtonHolder holder : buttons) {
                holder.bindTo(root);
            }

            // Fonts are loaded only when FontStore reports the system fonts as not yet loaded,
            // before the spinner adapter is built.
            if (!FontCache.FontStore.isSystemLoaded()) {
                FontCache.loadFonts();
            }
            setupFontSpinner();
            setupClickListeners();
            bindStyle(style);

            return root;
        }
    }

    /**
     * ColorTabPage to create views for title color style.
     */
    public class ColorTabPage extends TabPage {
        public View faceButton;
        public View borderButton;
        public View shadowButton;

        public ColorTabPage(int layoutId, int titleRes) {
            super(layoutId, titleRes);
        }

        @Override
        public View createPage(final View root) {
            // Paired with onColorPanelChanged(false) at the end of this method.
            getStyleListener(TitleTextEditor.this).onColorPanelChanged(true);

            // Pickers are bound first because bindButtons, the slider listeners and
            // updateColorPickers below all use their seekBar and pickView.
            SliderHolder[] pickers = new SliderHolder[] {primaryColorPicker,
                    secondaryColorPicker, opacityPicker};
            for (SliderHolder holder : pickers) {
                holder.bindTo(root);
            }

            // Styles without opacity or a "none" option only hide those controls; the sliders stay
            // bound, so dispatches still carry the stored alpha.
            if (style.hasNoOpacity()) {
                root.findViewById(R.id.text_edit_opacity_pick_host).setVisibility(View.GONE);
                root.findViewById(R.id.text_edit_opacity_pick_host_image).setVisibility(View.GONE);
            }

            if (style.hasNoColorNone()) {
                root.findViewById(R.id.text_edit_color_none).setVisibility(View.GONE);
            }

            bindButtons(root);

            setSelectedButton(faceButton);

            // Each layer button selects itself, switches colorMode, loads that layer's stored
            // color and alpha into the sliders (dispatched as programmatic), and then enables or
            // disables the sliders from that layer's enabled flag.
            faceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedButton(faceButton);
                    setColorMode(TitleTextEditor.this, 0);
                    updateColorPickersOf(TitleTextEditor.this, style.getFaceColor(), style.getFaceAlpha());
                    updateColorPickerEnabledOf(TitleTextEditor.this);
                }
            });

            borderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedButton(borderButton);
                    setColorMode(TitleTextEditor.this, 1);
                    updateColorPickersOf(TitleTextEditor.this, style.getBorderColor(), style.getBorderAlpha());
                    updateColorPickerEnabledOf(TitleTextEditor.this);
                }
            });

            shadowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedButton(shadowButton);
                    setColorMode(TitleTextEditor.this, 2);
                    updateColorPickersOf(TitleTextEditor.this, style.getShadowColor(), style.getShadowAlpha());
                    updateColorPickerEnabledOf(TitleTextEditor.this);
                }
            });

            // Each slider listener ignores changes not made by the user, so the setProgress calls
            // in updateColorPickers don't loop back into further dispatches.
            primaryColorPicker.seekBar.setOnSeekBarChangeListener(new HueSeekBarListener());
            secondaryColorPicker.seekBar.setOnSeekBarChangeListener(new SaturationSeekBarListener());
            opacityPicker.seekBar.setOnSeekBarChangeListener(new OpacitySeekBarListener());

            // applyStyle fills colorValue, lastColor, alphaValue and the three gradients from the
            // style before the switch loads the current layer into the sliders.
            setupColorPaletteOf(TitleTextEditor.this, root);
            applyStyleOf(TitleTextEditor.this, style);

            // colorMode lives on the editor and is not reset when the page is rebuilt, so the
            // switch reloads whichever layer was last chosen; modes outside 0..2 leave the sliders
            // untouched.
            switch (getColorMode(TitleTextEditor.this)) {
                case 0:
                    updateColorPickersOf(TitleTextEditor.this, style.getFaceColor(), style.getFaceAlpha());
                    break;
                case 1:
                    updateColorPickersOf(TitleTextEditor.this, style.getBorderColor(), style.getBorderAlpha());
                    break;
                case 2:
                    updateColorPickersOf(TitleTextEditor.this, style.getShadowColor(), style.getShadowAlpha());
                    break;
            }

            getStyleListener(TitleTextEditor.this).onColorPanelChanged(false);

            return root;
        }

        public final void bindButtons(View root) {
            // The disable mask is stored on the editor so updateColorPickerEnabled can show it
            // over the sliders.
            setDisableMask(TitleTextEditor.this, root.findViewById(R.id.seekBarAreaDisableMask));

            faceButton = root.findViewById(R.id.btn_title_face);
            borderButton = root.findViewById(R.id.btn_title_border);
            shadowButton = root.findViewById(R.id.btn_title_shadow);

            // Styles without color layers hide the three buttons, and the page then works on
            // whatever colorMode already holds.
            if (style.hasNoColorLayers()) {
                faceButton.setVisibility(View.GONE);
                borderButton.setVisibility(View.GONE);
                shadowButton.setVisibility(View.GONE);
            }
        }

        /**
         * Radio-style selection: all three buttons are cleared and then the given one is marked.
         */
        public final void setSelectedButton(View button) {
            faceButton.setSelected(false);
            borderButton.setSelected(false);
            shadowButton.setSelected(false);

            button.setSelected(true);
        }
    }

    public class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Chooses what to dispatch in three cases. A loaded asset font is sent as is. A loaded
            // font whose file exists, or whose path is the "__DEFAULT__" marker, is sent and
            // clears selectedFont, the pending download recorded through createStyleListener.
            // Anything else, such as a null typeface or a missing file, falls back to the default
            // font from FontCache.
            FontCache.FontItem font = (FontCache.FontItem) parent.getItemAtPosition(position);
            if (font.typeface != null && font.path.contains("asset")) {
                dispatchTypefaceOf(TitleTextEditor.this, font.typeface, font.name, font.path);
            } else if (font.typeface != null && (new File(font.path).exists() || "__DEFAULT__".equals(font.path))) {
                dispatchTypefaceOf(TitleTextEditor.this, font.typeface, font.name, font.path);
                selectedFont = null;
            } else {
                FontCache.FontItem defaultFont = FontCache.createDefaultFont();
                dispatchTypefaceOf(TitleTextEditor.this, defaultFont.typeface, defaultFont.name, defaultFont.path);
            }
            // Closes the font panel session opened in FontTabPage.createPage, after each
            // selection.
            getStyleListener(TitleTextEditor.this).onFontPanelChanged(false);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * All three slider listeners share one pattern: drag steps send start and end as false, a
     * touch start sends start true and a touch stop sends end true, so the callback can group one
     * drag. Programmatic progress changes are ignored.
     */
    public class OpacitySeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser)
                return;

            updateOpacity(progress, false, false);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            updateOpacity(seekBar.getProgress(), true, false);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            updateOpacity(seekBar.getProgress(), false, true);
        }

        /**
         * Example: progress 128 gives alpha 128/255 ≈ 0.502, applied to lastColor so the color
         * itself stays the same.
         */
        public final void updateOpacity(int progress, boolean start, boolean end) {
            float alpha = progressToAlphaOf(TitleTextEditor.this, progress);
            dispatchColorOf(TitleTextEditor.this, lastColor.get(), alpha, false, start, end);
        }
    }

    public class SaturationSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser)
                return;

            updateSaturation(progress, false, false);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            updateSaturation(seekBar.getProgress(), true, false);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            updateSaturation(seekBar.getProgress(), false, true);
        }

        /**
         * The color is derived from the hue base in colorValue. With pure red as the base,
         * progress 60 halves the value to a dark red and progress 180 halves the saturation to a
         * pink. The new color re-tints the opacity gradient. colorValue itself is left untouched,
         * so later moves of this slider stay relative to the pure hue.
         */
        public final void updateSaturation(int progress, boolean start, boolean end) {
            int color = progressToColorOf(TitleTextEditor.this, progress);
            updateAlphaGradientOf(TitleTextEditor.this, color);
            float alpha = alphaValue.get();

            dispatchColorOf(TitleTextEditor.this, color, alpha, false, start, end);
        }
    }

    public class HueSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser)
                return;

            updateHue(progress, false, false);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            updateHue(seekBar.getProgress(), true, false);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            updateHue(seekBar.getProgress(), false, true);
        }

        /**
         * Example: progress 120 gives pure green 0xFF00FF00, which is stored as the new hue base.
         * The reset to 120 below matches the dispatched color, because progressToColor returns
         * colorValue unchanged at 120. That setProgress reports fromUser false, so its listener
         * dispatches nothing.
         */
        public final void updateHue(int progress, boolean start, boolean end) {
            int color = hueToColorOf(TitleTextEditor.this, progress);
            colorValue.set(color);

            updateSaturationGradientOf(TitleTextEditor.this, color);
            updateAlphaGradientOf(TitleTextEditor.this, color);
            dispatchColorOf(TitleTextEditor.this, color,
                    alphaValue.get(), false, start, end);

            // a new hue resets the saturation slider to its neutral middle
            getSecondaryColorPicker(TitleTextEditor.this).seekBar.setProgress(120);
        }
    }

    public class SpinnerEventsListener implements CustomSpinner.SpinnerEventsListener {

        @Override
        public void onSpinnerClosed() {
            updateSpinnerIcons(false);
        }

        @Override
        public void onSpinnerOpened() {
            updateSpinnerIcons(true);
        }

        /**
         * Shows the close arrow while the spinner list is open and the open arrow otherwise; both
         * icons are looked up from rootView on each event.
         */
        public final void updateSpinnerIcons(boolean spinnerOpened) {
            ImageView imageOpen = (ImageView) findViewOf(TitleTextEditor.this, R.id.imageOpenSpinner);
            ImageView imageClose = (ImageView) findViewOf(TitleTextEditor.this, R.id.imageCloseSpinner);

            if (spinnerOpened) {
                imageOpen.setVisibility(View.GONE);
                imageClose.setVisibility(View.VISIBLE);
            } else {
                imageOpen.setVisibility(View.VISIBLE);
                imageClose.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pairs a view id with the view found for it; a later bindTo, when the page is rebuilt,
     * replaces the stored view.
     */
    public class ButtonHolder {
        public int buttonId;
        public View button;

        public ButtonHolder(int buttonId) {
            this.buttonId = buttonId;
        }

        public final void bindTo(View root) {
            button = root.findViewById(buttonId);
        }
    }

    public class SliderHolder {
        public int maxValue;
        public int viewId;
        public int seekBarId;

        public View pickView;
        public SeekBar seekBar;

        public SliderHolder(int viewId, int seekBarId, int maxValue) {
            this.viewId = viewId;
            this.seekBarId = seekBarId;
            this.maxValue = maxValue;
        }

        /**
         * The seek bar maximum is set here, so the range given at construction takes effect only
         * once bindTo has run.
         */
        public final void bindTo(View root) {
            pickView = root.findViewById(viewId);
            seekBar = root.findViewById(seekBarId);

            seekBar.setMax(maxValue);
        }
    }

    /**
     * Only bold and italic reach applyFontStyle; other ids are logged and ignored.
     */
    public View.OnClickListener fontStyleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.titleBold) {
                applyFontStyle(getBoldHolder(TitleTextEditor.this), Typeface.BOLD);
            } else if (id == R.id.titleItalic) {
                applyFontStyle(getItalicHolder(TitleTextEditor.this), Typeface.ITALIC);
            } else {
                Log.d(getClassName(TitleTextEditor.this), "Omit font style %s");
            }
        }

        // The selection flag returned by LayoutUtils.toggleSelected decides whether the style bit
        // is added or removed before the full flag set is sent.
        public final void applyFontStyle(ButtonHolder holder, int style) {
            boolean selected = LayoutUtils.toggleSelected(holder.button);
            int styleFlags = combineStyleFlagsOf(TitleTextEditor.this, selected, style);

            dispatchFontStyleOf(TitleTextEditor.this, styleFlags);
        }
    };

    /**
     * Starts from the style's current bits, or 0 without a style, and sets or clears one flag.
     * Example: bits Typeface.BOLD (1) with italic (2) selected gives 3, BOLD_ITALIC; deselecting
     * bold from 3 gives 3 & ~1 = 2.
     */
    public final int combineStyleFlags(boolean selected, int style) {
        int styleFlags = (this.style != null) ? this.style.getStyleBits() : 0;

        return selected ? styleFlags | style : styleFlags & ~style;
    }

    /**
     * Alignment codes are left 0, right 1 and center 2, the same mapping bindStyle reads back. The
     * horizontal and vertical buttons only notify the callback and leave the selection alone.
     */
    public View.OnClickListener alignClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.titleAlignLeft) {
                applyAlign(0, getAlignLeftHolder(TitleTextEditor.this));
            } else if (id == R.id.titleAlignCenter) {
                applyAlign(2, getAlignCenterHolder(TitleTextEditor.this));
            } else if (id == R.id.titleAlignRight) {
                applyAlign(1, getAlignRightHolder(TitleTextEditor.this));
            } else if (id == R.id.titleAlignHorizontal) {
                onHorizontalAlignClickedOf(TitleTextEditor.this);
            } else if (id == R.id.titleAlignVertical) {
                onVerticalAlignClickedOf(TitleTextEditor.this);
            } else {
                Log.d(getClassName(TitleTextEditor.this), "Omit align" + v);
            }
        }

        public final void applyAlign(int alignment, ButtonHolder holder) {
            selectAlignButtonOf(TitleTextEditor.this, holder.button);
            dispatchAlignmentOf(TitleTextEditor.this, alignment);
        }
    };

    /**
     * Maps a color onto the 0..240 secondary slider: below 120 darkens, above 120 desaturates.
     */
    public final int getSaturationProgress(int color) {
        int progress = 120;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Examples: pink (s 0.5, v 1) gives 120 + 0.5 * 120 = 180, and dark red (s 1, v 0.5) skips
        // the first branch and gives 60. Pure hues give 120, white 240 and black 0, the inverses
        // of progressToColor.
        if (hsv[1] < 0.999F && hsv[2] > 0.001F) {
            progress = (int) (120 + (1.0F - hsv[1]) * 120);
        } else if (hsv[2] < 0.999F) {
            progress = (int) (hsv[2] * 120);
        }
        return progress;
    }

    /**
     * The caller's assignment picks T, so a view of the wrong type fails with ClassCastException
     * at that assignment.
     */
    public final <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Each call returns a new callback, but all of them read and write the same selectedFont
     * field, so a download reported through one is visible to the others.
     */
    public final TextStyleDialogFragment.FontSelectionCallback createStyleListener() {
        return new TextStyleDialogFragment.FontSelectionCallback() {
            @Override
            public void onDownloadError(String message) {
                Toaster.showToast(rootView, message);
            }

            @Override
            public void setDownloading(FontCache.FontItem font) {
                selectedFont = font;
            }

            @Override
            public void showMessage(int res) {
                Toaster.showToast(rootView, res);
            }

            @Override
            public FontCache.FontItem getCurrentFont() {
                return selectedFont;
            }
        };
    }

    public final void setupFontSpinner() {
        typefaceSpinner = (CustomSpinner) typefaceHolder.button;

        // typefaceHolder must already be bound, since its view is cast to CustomSpinner here. The
        // adapter receives both the font-download callback and the style callback.
        TextStyleDialogFragment.FontSpinnerAdapter adapter = new TextStyleDialogFragment.FontSpinnerAdapter(activity, typefaceSpinner, createStyleListener(), styleListener);
        typefaceSpinner.setAdapter(adapter);
        typefaceSpinner.setOnItemSelectedListener(new SpinnerItemSelectedListener());
        typefaceSpinner.setSpinnerEventsListener(new SpinnerEventsListener());
    }

    /**
     * The font being downloaded, as reported through setDownloading. It is cleared when a font
     * with an existing file or the default path is selected.
     */
    public FontCache.FontItem selectedFont = null;

    /**
     * Sets the spinner to the style's font when a match is found; a negative index means none.
     * Bold, italic and alignment are then mirrored into button selection, but only for styles that
     * allow styling.
     */
    public final void bindStyle(TextStyleDialogFragment.TextStyleInfo style) {
        String fontName = style.getFontName();
        if (fontName != null) {
            int index = new TextStyleDialogFragment.FontSpinnerAdapter(activity, typefaceSpinner, createStyleListener(), styleListener).
                    findFontIndex(fontName);

            if (index >= 0) {
                typefaceSpinner.setSelection(index);
            }
        }

        if (!style.isStyleAvailable()) {
            return;
        }

        boolean bold = style.isBold();
        boolean italic = style.isItalic();
        boldHolder.button.setSelected(bold);
        italicHolder.button.setSelected(italic);

        // 0 selects left, 2 center, and any other value right.
        int alignment = style.getTextAlignment();
        if (alignment == 0) {
            setAlignSelected(alignLeftHolder.button);
        } else if (alignment == 2) {
            setAlignSelected(alignCenterHolder.button);
        } else {
            setAlignSelected(alignRightHolder.button);
        }
    }

    /**
     * Only the left, center and right buttons form this group; the horizontal and vertical buttons
     * are not part of it.
     */
    public final void setAlignSelected(View button) {
        alignLeftHolder.button.setSelected(false);
        alignCenterHolder.button.setSelected(false);
        alignRightHolder.button.setSelected(false);
        button.setSelected(true);
    }

    /**
     * When the style doesn't allow styling, the bold and italic buttons and all five alignment
     * buttons are hidden instead of wired.
     */
    public final void setupClickListeners() {
        boolean enabled = style.isStyleAvailable();
        for (ButtonHolder button : new ButtonHolder[]{boldHolder, italicHolder}) {
            if (enabled) {
                button.button.setOnClickListener(fontStyleClickListener);
            } else {
                button.button.setVisibility(View.GONE);
            }
        }

        for (ButtonHolder button : new ButtonHolder[]{alignLeftHolder, alignCenterHolder, alignRightHolder,
                alignHorizontalHolder, alignVerticalHolder}) {
            if (enabled) {
                button.button.setOnClickListener(alignClickListener);
            } else {
                button.button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Swipe paging is disabled, so pages change only through the tabs. With two pages and an
     * offscreen limit of 1, both pages are kept alive, so both createPage methods run when the
     * pager lays out.
     */
    public void setupViewPager(View root) {
        viewPager = root.findViewById(R.id.titleTextEditViewPager);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setPagingEnabled(false);
        setupPagerAdapter();

        tabLayout = root.findViewById(R.id.titleTextEditTabs);
        tabLayout.setupWithViewPager(viewPager);

        // Despite its name, this holds the resolved color int used for the tab indicator.
        int colorResId = ResourcesCompat.getColor(getFragment(this).getResources(), R.color.app_main_blue, null);
        tabLayout.setSelectedTabIndicatorColor(colorResId);
        findView(R.id.pagerContainer).setVisibility(View.VISIBLE);
    }

    public final void setupPagerAdapter() {
        // An existing adapter is kept, so repeated setupViewPager calls don't rebuild the pages.
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            return;
        }

        StylePagerAdapter myAdapter = new StylePagerAdapter(new TabPage[]{
                new FontTabPage(R.layout.view_title_edit_font, R.string.text_edit_dialog_font_label),
                new ColorTabPage(R.layout.view_title_edit_color, R.string.text_edit_dialog_color_label)});
        viewPager.setAdapter(myAdapter);
    }

    // true when red, green and blue are equal (black, white or a shade of gray)
    public final boolean isGray(int color) {
        return ((color & 0x00FFFFFF) % 0x00010101) == 0;
    }

    /**
     * The current layer's enabled flag from the style drives the three sliders, the disable mask
     * (shown when off) and the none button (selected when off); an unknown colorMode counts as
     * enabled. The seek bars must already be bound.
     */
    public final void updateColorPickerEnabled() {
        boolean enabled = true;
        int colorMode = this.colorMode;
        if (colorMode == 0) {
            enabled = style.isColorEnabled();
        } else if (colorMode == 1) {
            enabled = style.isBorderEnabled();
        } else if (colorMode == 2) {
            enabled = style.isShadowEnabled();
        }

        primaryColorPicker.seekBar.setEnabled(enabled);
        secondaryColorPicker.seekBar.setEnabled(enabled);
        opacityPicker.seekBar.setEnabled(enabled);

        if (disableMask != null) {
            disableMask.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        if (noneColorButton != null) {
            noneColorButton.setSelected(!enabled);
        }
    }

    /**
     * Clamps to 0..255. Example: 0.5 gives Math.round(127.5) = 128.
     */
    public final int alphaToInt(float alpha) {
        if (alpha < 0) {
            return 0;
        }

        if (alpha > 1) {
            return 255;
        }

        return Math.round(alpha * 255);
    }

    /**
     * Uses full saturation and value, so the result is the pure color for that angle; for example,
     * 120 gives 0xFF00FF00.
     */
    public final int hueToColor(int hue) {
        float[] hsv = new float[3];
        hsv[0] = hue;
        hsv[1] = 1.0F;
        hsv[2] = 1.0F;
        return Color.HSVToColor(hsv);
    }

    /**
     * Below 120 the value is scaled down, and above 120 the saturation drops; at exactly 120
     * colorValue comes back unchanged. With red as the base, 60 gives value 0.5, 180 gives
     * saturation 2 - 1.5 = 0.5, and 240 gives white.
     */
    public final int progressToColor(int progress) {
        float[] hsv = new float[3];
        Color.colorToHSV(colorValue.get(), hsv);
        float degree = progress * 1.0F / 120;
        if (progress < 120) {
            hsv[2] = degree;
        } else if (progress > 120) {
            hsv[1] = 2.0F - degree;
        }

        return Color.HSVToColor(hsv);
    }

    /**
     * Clamps progress to 0..255 and scales it to 0..1; for example, 51 gives 0.2.
     */
    public final float progressToAlpha(int progress) {
        if (progress < 0) {
            return 0;
        }

        if (progress > 255) {
            return 1.0F;
        }

        return progress * 1.0F / 255;
    }

    /**
     * Example: 0xFF800000 (h 0, s 1, v ≈ 0.502) with alpha 1 sets hue 0, secondary 60 and opacity
     * 255. These setProgress calls are not from the user, so the slider listeners send nothing,
     * and the single dispatch at the end is flagged programmatic.
     */
    public final void updateColorPickers(int color, float alpha) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        primaryColorPicker.seekBar.setProgress((int) hsv[0]);

        int progress = getSaturationProgress(color);
        secondaryColorPicker.seekBar.setProgress(progress);

        int opacity = alphaToInt(alpha);
        opacityPicker.seekBar.setProgress(opacity);

        // The hue base and the gradients follow the loaded color, as after a hue drag.
        colorValue.set(hueToColor((int) hsv[0]));
        updateSaturationGradient(color);
        updateAlphaGradient(color);

        dispatchColor(color, alpha, true, false, false);
    }

    /**
     * Three stops for the secondary slider: black on the left, the pure hue in the middle and
     * white on the right, matching the dark, pure and pale ranges of progressToColor. Gray colors
     * have hue 0 and so show a red gradient.
     */
    public final void updateSaturationGradient(int color) {
        float[] hsv0 = new float[3];
        Color.colorToHSV(color, hsv0);

        float[] hsv1 = new float[]{hsv0[0], 1.0F, 0F};
        float[] hsv2 = new float[]{hsv0[0], 1.0F, 1.0F};
        float[] hsv3 = new float[]{hsv0[0], 0F, 1.0F};

        int[] colors = new int[3];
        colors[0] = Color.HSVToColor(hsv1);
        colors[1] = Color.HSVToColor(hsv2);
        colors[2] = Color.HSVToColor(hsv3);

        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, colors);
        secondaryColorPicker.pickView.setBackground(gradient);
    }

    /**
     * 255 stops, from alpha 0 up to 254, over the color's RGB, drawn behind the opacity slider.
     */
    public final void updateAlphaGradient(int color) {
        int[] colors = new int[255];
        for (int i = 0; i < 255; i++) {
            colors[i] = Color.argb(i, Color.red(color), Color.green(color), Color.blue(color));
        }

        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, colors);
        opacityPicker.pickView.setBackground(gradient);
    }

    /**
     * One stop per degree, 360 in all, matching the hue slider's range.
     */
    public final void updateHueGradient() {
        int[] colors = new int[360];
        float step = 360F / colors.length;
        for (int i = 0; i < colors.length; i++) {
            float[] hsv = new float[3];
            hsv[0] = i * step;
            hsv[1] = 1.0F;
            hsv[2] = 1.0F;
            colors[i] = Color.HSVToColor(hsv);
        }

        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, colors);
        primaryColorPicker.pickView.setBackground(gradient);
    }

    /**
     * Only ImageView children of the palette get the listener, which tells the none button apart
     * by its id; noneColorButton is stored for updateColorPickerEnabled.
     */
    public final void setupColorPalette(View root) {
        noneColorButton = root.findViewById(R.id.text_edit_color_none);
        View.OnClickListener listener = new PaletteColorClickListener();
        ViewGroup box = root.findViewById(R.id.text_edit_color_palette);
        int count = box.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = box.getChildAt(i);
            if (child instanceof ImageView) {
                child.setOnClickListener(listener);
            }
        }
    }

    /**
     * A gray face color has no usable hue, so red is used as the hue base instead. lastColor takes
     * the face color whatever the mode, while alphaValue follows colorMode. In ColorTabPage, the
     * updateColorPickers call that follows replaces both with the current layer's values.
     */
    public final void applyStyle(TextStyleDialogFragment.TextStyleInfo style) {
        int color = style.getFaceColor();
        colorValue.set(isGray(color) ? Color.RED : color);

        lastColor.set(color);

        int mode = colorMode;
        if (mode == 0) {
            alphaValue.set(style.getFaceAlpha());
        } else if (mode == 1) {
            alphaValue.set(style.getBorderAlpha());
        } else if (mode == 2) {
            alphaValue.set(style.getShadowAlpha());
        }

        updateHueGradient();
        updateSaturationGradient(color);
        updateAlphaGradient(color);
    }

    /**
     * Horizontal and vertical alignment keep no selection state here; only the callback handles
     * them.
     */
    public final void onHorizontalAlignClicked() {
        TextStyleDialogFragment.TextStyleCallback listener = styleListener;
        if (listener != null) {
            listener.onHorizontalAlign();
        }
    }

    public final void onVerticalAlignClicked() {
        TextStyleDialogFragment.TextStyleCallback listener = styleListener;
        if (listener != null) {
            listener.onVerticalAlign();
        }
    }

    /**
     * Like the other dispatch methods, this does nothing when no callback is set.
     */
    public final void dispatchFontStyle(int styleFlags) {
        TextStyleDialogFragment.TextStyleCallback listener = styleListener;
        if (listener != null) {
            listener.onStyleChanged(styleFlags);
        }
    }

    public final void dispatchAlignment(int alignment) {
        TextStyleDialogFragment.TextStyleCallback listener = styleListener;
        if (listener != null) {
            listener.onAlign(alignment);
        }
    }

    /**
     * Remembers the color and alpha and sends them to the part chosen by the color mode
     * (0 face, 1 border, 2 shadow).
     */
    public final void dispatchColor(int color, float alpha, boolean programmatic, boolean trackingStart, boolean trackingEnd) {
        // State is updated before the listener check, so lastColor and alphaValue track the
        // sliders even without a callback; a colorMode outside 0..2 notifies nothing.
        lastColor.set(color);
        alphaValue.set(alpha);
        TextStyleDialogFragment.TextStyleCallback listener = styleListener;
        if (listener != null) {
            int mode = colorMode;
            if (mode == 0) {
                listener.onTextColorChanged(color, alpha, programmatic, trackingStart, trackingEnd);
            } else if (mode == 1) {
                listener.onBorderColorChanged(color, alpha, programmatic, trackingStart, trackingEnd);
            } else if (mode == 2) {
                listener.onShadowChanged(color, alpha, programmatic, trackingStart, trackingEnd);
            }
        }
    }

    public final void dispatchTypeface(Typeface typeface, String name, String path) {
        TextStyleDialogFragment.TextStyleCallback listener = styleListener;
        if (listener != null) {
            listener.onTypefaceChanged(typeface, name, path);
        }
    }

    /**
     * After notifying the callback, it refreshes the sliders, mask and none button from the
     * style's enabled flag for the current layer.
     */
    public final void dispatchStyleToggle(boolean enable) {
        TextStyleDialogFragment.TextStyleCallback listener = styleListener;
        if (listener != null) {
            int mode = colorMode;
            if (mode == 0) {
                listener.onFaceToggled(enable);
            } else if (mode == 1) {
                listener.onBorderToggled(enable);
            } else if (mode == 2) {
                listener.onShadowToggled(enable);
            }
        }
        updateColorPickerEnabled();
    }

    /**
     * The static helpers below forward to the editor's fields and methods, and the inner classes
     * reach the editor through them.
     */
    private static void updateColorPickerEnabledOf(TitleTextEditor textEditor) {
        textEditor.updateColorPickerEnabled();
    }

    private static String getClassName(TitleTextEditor textEditor) {
        return textEditor.className;
    }

    private static int getColorMode(TitleTextEditor textEditor) {
        return textEditor.colorMode;
    }

    /**
     * Returns the mode just assigned.
     */
    private static int setColorMode(TitleTextEditor textEditor,int colorMode) {
        return textEditor.colorMode = colorMode;
    }

    private static void dispatchTypefaceOf(TitleTextEditor textEditor,Typeface typeface,String name,String font){
        textEditor.dispatchTypeface(typeface,name,font);
    }

    private static int progressToColorOf(TitleTextEditor textEditor,int progress){
        return textEditor.progressToColor(progress);
    }

    private static void updateAlphaGradientOf(TitleTextEditor textEditor,int color){
        textEditor.updateAlphaGradient(color);
    }

    private static void selectAlignButtonOf(TitleTextEditor textEditor,View button){
        textEditor.setAlignSelected(button);
    }

    private static void onHorizontalAlignClickedOf(TitleTextEditor textEditor){
        textEditor.onHorizontalAlignClicked();
    }

    private static void onVerticalAlignClickedOf(TitleTextEditor textEditor){
        textEditor.onVerticalAlignClicked();
    }

    private static float progressToAlphaOf(TitleTextEditor textEditor,int alpha){
        return textEditor.progressToAlpha(alpha);
    }

    private static int hueToColorOf(TitleTextEditor textEditor, int progress) {
        return textEditor.hueToColor(progress);
    }

    private static ButtonHolder getItalicHolder(TitleTextEditor textEditor) {
        return textEditor.italicHolder;
    }

    private static ButtonHolder getBoldHolder(TitleTextEditor textEditor) {
        return textEditor.boldHolder;
    }

    private static int combineStyleFlagsOf(TitleTextEditor textEditor, boolean select, int style) {
        return textEditor.combineStyleFlags(select,style);
    }

    private static void dispatchColorOf(TitleTextEditor textEditor,int color,float alpha,boolean programmatic,boolean trackingStart,boolean trackingEnd) {
        textEditor.dispatchColor(color,alpha,programmatic,trackingStart,trackingEnd);
    }

    private static void dispatchAlignmentOf(TitleTextEditor textEditor,int align){
        textEditor.dispatchAlignment(align);
    }

    private static SliderHolder getSecondaryColorPicker(TitleTextEditor textEditor) {
        return textEditor.secondaryColorPicker;
    }

    private static ButtonHolder getAlignCenterHolder(TitleTextEditor textEditor) {
        return textEditor.alignCenterHolder;
    }

    private static Fragment getFragment(TitleTextEditor textEditor){
        return textEditor.fragment;
    }

    private static ButtonHolder getAlignRightHolder(TitleTextEditor textEditor) {
        return textEditor.alignRightHolder;
    }

    private static ButtonHolder getAlignLeftHolder(TitleTextEditor textEditor){
        return textEditor.alignLeftHolder;
    }

    private static TextStyleDialogFragment.TextStyleCallback getStyleListener(TitleTextEditor textEditor) {
        return textEditor.styleListener;
    }

    private static void setDisableMask(TitleTextEditor textEditor,View disableMask){
        textEditor.disableMask = disableMask;
    }

    /**
     * Used for every layer, not only the face, despite the parameter names.
     */
    private static void updateColorPickersOf(TitleTextEditor textEditor,int faceColor, float faceAlpha){
        textEditor.updateColorPickers(faceColor, faceAlpha);
    }

    private static void setupColorPaletteOf(TitleTextEditor textEditor,View root){
        textEditor.setupColorPalette(root);
    }

    private static void applyStyleOf(TitleTextEditor textEditor,TextStyleDialogFragment.TextStyleInfo textStyle){
       textEditor.applyStyle(textStyle);
    }

    private static void updateSaturationGradientOf(TitleTextEditor textEditor,int color){
        textEditor.updateSaturationGradient(color);
    }

    private static void dispatchFontStyleOf(TitleTextEditor textEditor,int styleFlags){
        textEditor.dispatchFontStyle(styleFlags);
    }

    private static View findViewOf(TitleTextEditor textEditor,int id){
        return textEditor.findView(id);
    }
}
