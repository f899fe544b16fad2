/*
 * A bottom-anchored dialog for editing a text item: its font, bold and italic, alignment, and the
 * colors of its layers. A tabbed pager is filled with font and color pages according to PagerType.
 * Each page binds its views into holders and pickers that the fragment shares, then reads the
 * current style from TextStyleInfo. User edits go out through TextStyleCallback, and the integer
 * editMode decides which color callback a picker change reaches. Fonts that are not on the device
 * are downloaded to a temporary file from the spinner row's touch handler.
 */
package com.en.creative.video.editing.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.google.android.material.tabs.TabLayout;

import app.res.drawable.StorageDirs;
import app.analytics2.Analytics;
import app.audio.recorder.AppPreferences;
import app.core.FontCache;
import app.core.FontInfo;
import app.download.ApiManager;
import app.download.LongPair;
import app.cms.client.ContentUpdateTask;
import app.download2.DownloadTask;
import app.dialog.FixedSpeedSmoothScroller;
import app.dialog.FontListAdapter;
import app.dialog.LoggingDialogFragment;
import app.audio.recorder.Toaster;
import app.image.LayoutUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Callers must set styleInfo and callback before the view is created, because setupPager and every
 * page's bind read them directly. The pages are built during onViewCreated.
 */
public class TextStyleDialogFragment extends LoggingDialogFragment {
    public final String TAG = TextStyleDialogFragment.class.getSimpleName();

    /**
     * Receives every edit the dialog makes. The color methods get begin and finish flags from seek
     * bar start and stop tracking, so a drag arrives as one begin call, any number of plain
     * updates and one finish call.
     */
    public interface TextStyleCallback {
        void onTypefaceChanged(Typeface typeface, String fontName, String fontPath);

        void onStyleChanged(int styleBits);

        /**
         * The display, begin and finish flags come from applyColor's end, begin and finish
         * arguments, in that order.
         */
        void onTextColorChanged(int color, float alpha, boolean display, boolean begin, boolean finish);
        void onGlowColorChanged(int color, float alpha, boolean display, boolean begin, boolean finish);
        void onBorderColorChanged(int color, float alpha, boolean display, boolean begin, boolean finish);
        void onShadowChanged(int color, float alpha, boolean display, boolean begin, boolean finish);

        void onFaceToggled(boolean enabled);
        void onBorderToggled(boolean enabled);
        void onShadowToggled(boolean enabled);

        /**
         * These per-layer color methods take no alpha. They receive applyColor's end, begin and
         * finish flags positionally as their three booleans.
         */
        void onLightColorChanged(int color, boolean begin, boolean middle, boolean finish);
        void onFaceColorChanged(int color, boolean begin, boolean middle, boolean finish);
        void onColor1Changed(int color, boolean begin, boolean middle, boolean finish);
        void onColor2Changed(int color, boolean begin, boolean middle, boolean finish);

        void onAlign(int textAlign);
        void onHorizontalAlign();
        void onVerticalAlign();

        /**
         * Called with true when a font page starts binding, and with false once a font has been
         * applied from the spinner or the drag list.
         */
        void onFontPanelChanged(boolean isColorPanelShow);
        void onColorPanelChanged(boolean isColorPanelShow);
    }

    /**
     * A read-only view of the style being edited. It is read when pages bind and again on every
     * layer-button press, so the values reflect whatever the caller holds at that moment.
     */
    public interface TextStyleInfo {
        boolean isStyleAvailable();
        boolean isBold();
        boolean isItalic();
        boolean isShadowEnabled();
        int getShadowColor();
        float getShadowAlpha();
        boolean isBorderEnabled();
        int getBorderColor();
        float getBorderAlpha();
        boolean isColorEnabled();
        int getTextColor();
        int getFaceColor();
        float getFaceAlpha();
        int getStyleBits();
        int getTextAlignment();
        String getFontName();
        boolean hasNoOpacity();
        boolean hasNoColorNone();
        boolean isSingleFaceColor();
        boolean hasNoColorLayers();
        boolean hasLightColor();
        boolean hasColor1();
        boolean hasColor2();
        boolean hasFaceColor();
        int getLightColor();
        int getColor1();
        int getColor2();
    }

    /**
     * Invoked from onDismiss before the superclass handles the dismissal.
     */
    public interface DismissCallback {
        void onDismiss();
    }

    /**
     * Lets the font adapter report download problems and track which font is currently
     * downloading. The implementation from createSelectionCallback stores that font in the
     * fragment's selectedFont.
     */
    public interface FontSelectionCallback {
        void onDownloadError(String message);

        void setDownloading(FontCache.FontItem _font);

        void showMessage(int id);

        FontCache.FontItem getCurrentFont();
    }

    /**
     * Each key is a string tag kept on a ColorPage. onPageSelected compares the tag against
     * LIGHT_COLOR, FACE_COLOR, COLOR1 and COLOR2 to choose the edit mode.
     */
    public enum ColorParam
    {
        WIDTH("IDS_Vi_Param_Width_Name"),
        HEIGHT("IDS_Vi_Param_Height_Name"),
        ROTATE("IDS_Vi_Param_Rotate_Name"),
        SIZE("IDS_Vi_Param_Size_Name"),
        BRIGHTNESS("IDS_Vi_Param_Brightness_Name"),
        LIGHT_COLOR("IDS_Vi_Param_LightColor_Name"),
        COLOR1("IDS_Vi_Param_Color1_Name"),
        COLOR2("IDS_Vi_Param_Color2_Name"),
        FACE_COLOR("IDS_Vi_Param_FaceColor_Name"),
        ALPHA("IDS_Vi_Param_Alpha_Name"),
        SPEED("IDS_Vi_Param_Speed_Name"),
        DENSITY("IDS_Vi_Param_Density_Name"),
        IN_OUT_MOTION("IDS_Vi_Param_FadeInOut_Name");

        public String key;

        ColorParam(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
    
    public CustomSpinner fontSpinner;
    public View maskView;
    public View colorNoneView;
    public View tabDivider;
    public TabLayout tabLayout;
    public CustomViewPager viewPager;

    /**
     * Holds a view id until bind resolves it against a page's root. button stays null until then,
     * so a holder must be bound before its button is used.
     */
    public static class ButtonHolder {
        public int buttonId;
        public @Nullable
        View button;

        public ButtonHolder(int buttonId) {
            this.buttonId = buttonId;
        }

        /**
         * Each call re-resolves the view, so the holder always points at the most recently bound
         * page.
         */
        public final void bind(@NonNull View root) {
            button = root.findViewById(buttonId);
        }
    }

    /**
     * One tab of the pager. The adapter inflates layoutRes, and bind must return the same view it
     * was given, because isViewFromObject compares by identity.
     */
    public abstract class PageItem {
        public final int layoutRes;
        public final int labelRes;

        public PageItem(int layoutRes, int labelRes) {
            this.layoutRes = layoutRes;
            this.labelRes = labelRes;
        }

        public abstract @NonNull
        View bind(@NonNull View content);
    }

    /**
     * A seek bar paired with a bar view whose background shows that bar's gradient. maxValue
     * becomes the seek bar's maximum when the picker is bound.
     */
    public static class ColorPicker {
        public int barViewId;
        public int seekBarId;
        public int maxValue;
        @Nullable
        public View barView;
        @Nullable
        public SeekBar seekBar;

        public ColorPicker(int barViewId, int seekBarId, int maxValue) {
            this.barViewId = barViewId;
            this.seekBarId = seekBarId;
            this.maxValue = maxValue;
        }

        /**
         * setMax runs on every bind, because each color page inflates its own seek bars and the
         * picker is re-pointed at whichever page was bound last.
         */
        public final void bind(@NonNull View root) {
            barView = root.findViewById(barViewId);
            seekBar = (SeekBar) root.findViewById(seekBarId);
            seekBar.setMax(maxValue);
        }
    }

    /**
     * Chooses the page set built in setupPager. Only MULTIPLE_COLOR_SETTING_PAGER builds one color
     * page per layer that styleInfo reports.
     */
    public enum PagerType {
        REGULAR_FONT_PAGER,
        DRAG_FONT_PAGER,
        MULTIPLE_COLOR_SETTING_PAGER,
    }

    public TextStyleInfo styleInfo;
    public TextStyleCallback callback;

    /**
     * These holders are bound by FontPage.bind. Only the drag pager leaves them unbound, because
     * it uses a font list instead of the spinner.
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
     * The primary bar spans hues 0 to 360. Its listener sets the hue at full saturation and full
     * value.
     */
    public ColorPicker primaryPicker = new ColorPicker(R.id.text_edit_primary_color_pick_bar, R.id.text_edit_primary_color_pick, 360);
    /**
     * The secondary bar has two halves of 120. Progress 0 to 120 scales brightness and 120 to 240
     * lowers saturation toward white, and 120 means the pure hue.
     */
    public ColorPicker secondaryPicker = new ColorPicker(R.id.text_edit_secondary_color_pick_bar, R.id.text_edit_secondary_color_pick, 240);
    /**
     * The opacity bar maps progress 0 to 255 linearly onto alpha 0 to 1.
     */
    public ColorPicker opacityPicker = new ColorPicker(R.id.text_edit_opacity_pick_bar, R.id.text_edit_opacity_pick, 255);

    /**
     * The hue source for gradients and for the secondary bar. Grayscale colors are replaced with
     * red here so the bars still show a hue.
     */
    public AtomicInteger displayColor = new AtomicInteger(Color.TRANSPARENT);
    /**
     * The last color sent through applyColor, which the opacity bar reuses when only the alpha
     * changes.
     */
    public AtomicInteger currentColor = new AtomicInteger(Color.TRANSPARENT);
    /**
     * The last alpha sent through applyColor, which the hue and secondary bars reuse when only the
     * color changes.
     */
    public AtomicReference<Float> currentAlpha = new AtomicReference<>(0f);

    public DismissCallback dismissCallback = null;
    /**
     * When true, onCreateView makes the dialog window unfocusable and stops touches outside it
     * from cancelling the dialog.
     */
    public boolean notFocusable = false;
    /**
     * The pager height first recorded in drag mode, or -1 until then. animateClose always animates
     * back to this height.
     */
    public int dragHeight = -1;

    /**
     * Routes color edits. 0 is the text color, 7 the single-face text or glow, 1 the border, 2 the
     * shadow, 3 the light color, 4 the face color, 5 color1 and 6 color2, as applyColor shows.
     */
    public int editMode = 0;

    public PagerType pagerType = PagerType.REGULAR_FONT_PAGER;

    /**
     * The no-argument constructor below keeps the default REGULAR_FONT_PAGER.
     */
    public TextStyleDialogFragment(PagerType pagerType) {
        this.pagerType = pagerType;
    }

    public TextStyleDialogFragment() {}

    public View.OnClickListener fontStyleClickListener = new View.OnClickListener() {
        // Toggles the button's selected state and folds the new state into styleInfo's current
        // bits, not into any earlier local value.
        private void applyStyle(@NonNull ButtonHolder holder, int bit) {
            boolean isSelected = LayoutUtils.toggleSelected(holder.button);
            int styleBits = computeStyleBits(isSelected, bit);
            notifyStyle(styleBits);
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Bold owns bit 1 and italic owns bit 2 of the style bits.
            if (id == R.id.titleBold) {
                applyStyle(boldHolder, 1);
            } else if (id == R.id.titleItalic) {
                applyStyle(italicHolder, 2);
            } else {
                logVerboseFormatted("Omit font style %s", view);
            }
        }
    };

    public View.OnClickListener alignClickListener = new View.OnClickListener() {
        private void applyAlign(int alignment, ButtonHolder alignHolder) {
            selectAlignButton(alignHolder.button);
            notifyAlign(alignment);
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // The alignment codes are 0 for left, 2 for center and 1 for right. applyStyleInfo
            // reads them back with the same mapping.
            if (id == R.id.titleAlignLeft) {
                applyAlign(0, alignLeftHolder);
            } else if (id == R.id.titleAlignCenter) {
                applyAlign(2, alignCenterHolder);
            } else if (id == R.id.titleAlignRight) {
                applyAlign(1, alignRightHolder);
            } else if (id == R.id.titleAlignHorizontal) {
                notifyHorizontalAlign();
            } else if (id == R.id.titleAlignVertical) {
                notifyVerticalAlign();
            } else {
                logVerboseFormatted("Omit align %s", view);
            }
        }
    };

    public FontCache.FontItem selectedFont = null;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pager is set up before tabDivider is looked up. The drag listener reads tabDivider's
        // screen position later.
        setupDismissViews(view);
        setupViewPager(view);
        tabDivider = findViewById(R.id.tab_divider);
    }

    public final void setupDismissViews(View root) {
        // Tapping the transparent area above the panel dismisses the dialog.
        root.findViewById(R.id.transparentView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        // Consumes clicks on the pager area so they do not dismiss the dialog
        ((LinearLayout) root.findViewById(R.id.pagerContainer)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Exactly one of the two arrow images is visible at a time, matching whether the spinner is
     * open.
     */
    public final void updateSpinnerArrows(boolean open){
        ImageView imageOpenSpinner = (ImageView) findViewById(R.id.imageOpenSpinner);
        ImageView imageCloseSpinner = (ImageView) findViewById(R.id.imageCloseSpinner);

        if(open){
            imageOpenSpinner.setVisibility(View.GONE);
            imageCloseSpinner.setVisibility(View.VISIBLE);
        }else {
            imageOpenSpinner.setVisibility(View.VISIBLE);
            imageCloseSpinner.setVisibility(View.GONE);
        }
    }

    public class SpinnerStateListener implements CustomSpinner.SpinnerEventsListener{

        @Override
        public void onSpinnerClosed() {
            updateSpinnerArrows(false);
        }

        @Override
        public void onSpinnerOpened() {
            updateSpinnerArrows(true);
        }
    }

    /**
     * Spinner also reports programmatic selections, such as the one made in applyStyleInfo, so
     * this can run without a user tap.
     */
    public class FontItemSelectedListener implements AdapterView.OnItemSelectedListener{

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            FontCache.FontItem item = (FontCache.FontItem) adapterView.getItemAtPosition(position);
            // Fonts whose path contains "asset" are applied directly without a file check.
            if(item.typeface != null && item.path.contains("asset")) {
                applyTypeface(item.typeface, item.name, item.path);
            } else if(item.typeface != null && (new File(item.path).exists() || "__DEFAULT__".equals(item.path))) {
                // A downloaded file, or the "__DEFAULT__" path, is usable. Clearing selectedFont
                // drops the marker for a pending download.
                applyTypeface(item.typeface, item.name, item.path);
                selectedFont = null;
            } else {
                // Any other entry, such as one whose file is missing or whose typeface is null,
                // falls back to the default font instead of leaving the text unchanged.
                FontCache.FontItem font = FontCache.createDefaultFont();
                applyTypeface(font.typeface, font.name, font.path);
            }
            // The panel-closed notification is sent on every branch, including the fallback.
            callback.onFontPanelChanged(false);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Each returned callback reads and writes the fragment's selectedFont. Every adapter built
     * here therefore shares one notion of the font that is downloading.
     */
    public final FontSelectionCallback createSelectionCallback(){
        return new FontSelectionCallback() {
            @Override
            public void onDownloadError(String message) {
                Toaster.showText(getView(), message);
            }

            @Override
            public void setDownloading(FontCache.FontItem _font) {
                selectedFont = _font;
            }

            @Override
            public void showMessage(int id) {
                Toaster.showTextRes(getView(), id);
            }

            @Override
            public FontCache.FontItem getCurrentFont() {
                return selectedFont;
            }
        };
    }

    /**
     * Needs typefaceHolder to be bound to a CustomSpinner first, which FontPage.bind does just
     * before calling this.
     */
    public final void setupFontSpinner(){
        fontSpinner = ((CustomSpinner) typefaceHolder.button);
        FontSpinnerAdapter adapter = new FontSpinnerAdapter(getActivity(),
                fontSpinner,
                createSelectionCallback(),
                callback
        );
        fontSpinner.setAdapter(adapter);
        fontSpinner.setOnItemSelectedListener(new FontItemSelectedListener());
        fontSpinner.setSpinnerEventsListener(new SpinnerStateListener());
    }

    public TextStyleDialogFragment setStyleInfo(TextStyleInfo styleInfo) {
        this.styleInfo = styleInfo;
        return this;
    }

    public TextStyleDialogFragment setCallback(TextStyleCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Passing false never clears an earlier true, so the flag can only be turned on.
     */
    public TextStyleDialogFragment setNotFocusable(boolean isNotFocusable) {
        if (isNotFocusable) {
            this.notFocusable = true;
        }
        return this;
    }

    /**
     * Masking drops the alpha byte and keeps red, green and blue. The remainder test holds only
     * when the three channels are equal, for example 0xFF808080 gives 0x808080, which is 128 ×
     * 65793.
     */
    public final boolean isGrayscale(int color) {
        color = color & 16777215;
        return color % 65793 == 0;
    }

    /**
     * Inverts colorFromSecondary onto the 0–240 secondary bar. For example, saturation 0.5 and
     * value 1 gives (1 − 0.5) × 120 + 120 = 180, and a fully saturated color with value 0.5 gives
     * 60.
     */
    public final int progressFromColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        if (hsv[1] < 0.999f && hsv[2] > 0.001f) {
            final int total = 240;
            final int half = total / 2;
            return (int) ((1f-hsv[1]) * half + half);
        } else if (hsv[2] < 0.999f) {
            // Reached for fully saturated colors, or ones with almost no value, that are not at
            // full brightness. Progress is value × 120, on the left half.
            return (int) (hsv[2] * (240 / 2));
        }
        // A fully saturated, fully bright color sits at the midpoint, which is the pure hue.
        return 240 / 2;
    }

    /**
     * Keeps the hue of displayColor and changes one component. For example, progress 60 gives
     * ratio 0.5 and sets value to 0.5, while 180 gives ratio 1.5 and sets saturation to 2 − 1.5 =
     * 0.5.
     */
    public final int colorFromSecondary(int progress) {
        float[] hsv = new float[3];
        Color.colorToHSV(displayColor.get(), hsv);

        float ratio = progress * 1f / (240 / 2);
        // At exactly 120 neither branch runs, so displayColor comes back unchanged.
        if (progress < (240 / 2)) {
            hsv[2] = ratio;
        } else if (progress > (240 / 2)) {
            hsv[1] = 2f - ratio;
        }
        return Color.HSVToColor(hsv);
    }

    /**
     * Values outside 0..255 are clamped. For example, 128 gives 128 / 255 ≈ 0.502.
     */
    public final float alphaFromProgress(int progress) {
        if (progress < 0) return 0f;
        if (progress > 255) return 1f;
        else return progress * 1f / 255f;
    }

    /**
     * Alpha is clamped to 0..1 and rounded, so 0.5 gives Math.round(127.5) = 128.
     */
    public final int alphaToProgress(float alpha) {
        if (alpha < 0) return 0;
        if (alpha > 1f) return 255;
        else return Math.round(255.f * alpha);
    }

    /**
     * The progress is used directly as the hue in degrees, with saturation and value fixed at 1.
     */
    public final int colorForHue(int progress) {
        return Color.HSVToColor(new float[]{progress, 1f, 1f});
    }

    public final void updateOpacityGradient(int color) {
        // 255 stops with alpha 0 through 254 of the same RGB, drawn from left to right behind the
        // opacity bar.
        int[] newColors = new int[256 - 1];

        for (int i = 0; i < newColors.length; ++i) {
            newColors[i] = Color.argb(i, Color.red(color), Color.green(color), Color.blue(color));
        }
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, newColors);
        opacityPicker.barView.setBackground(drawable);
    }

    /**
     * With 360 stops the factor is 1, so stop i is hue i. The background matches the primary bar's
     * 0–360 range.
     */
    public final void updateHueGradient() {
        int[] newColors = new int[360];
        float factor = 360f / newColors.length;

        for (int i = 0; i < newColors.length; ++i) {
            newColors[i] = colorForHue((int) (i * factor));
        }
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, newColors);
        primaryPicker.barView.setBackground(drawable);
    }

    /**
     * Three stops, from black through the pure hue to white. They mirror the two halves of the
     * secondary bar that colorFromSecondary reads.
     */
    public final void updateSaturationGradient(int color) {
        float[] hsvColor = new float[3];
        Color.colorToHSV(color, hsvColor);

        float[] hsvMin = new float[]{hsvColor[0], 1.0f, 0};
        float[] hsvMid = new float[]{hsvColor[0], 1.0f, 1.0f};
        float[] hsvMax = new float[]{hsvColor[0], 0.0f, 1.0f};

        int[] newColors = new int[] {
                Color.HSVToColor(hsvMin),
                Color.HSVToColor(hsvMid),
                Color.HSVToColor(hsvMax),
        };
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, newColors);
        secondaryPicker.barView.setBackground(drawable);
    }

    /**
     * Only modes 0, 7, 1 and 2 load a color here. Any other mode leaves the color transparent and
     * builds the saturation and opacity gradients from it. Seek bar positions are not changed.
     */
    public final void initColorState(@NonNull TextStyleInfo styleInfo) {
        int color = Color.TRANSPARENT;

        if (editMode == 0 || editMode == 7) {
            color = styleInfo.getTextColor();
            displayColor.set(isGrayscale(color) ? Color.RED : color);
            currentColor.set(color);
            currentAlpha.set(styleInfo.getFaceAlpha());
        } else if (editMode == 1) {
            color = styleInfo.getBorderColor();
            displayColor.set(isGrayscale(color) ? Color.RED : color);
            currentColor.set(color);
            currentAlpha.set(styleInfo.getBorderAlpha());
        } else if (editMode == 2) {
            color = styleInfo.getShadowColor();
            displayColor.set(isGrayscale(color) ? Color.RED : color);
            currentColor.set(color);
            currentAlpha.set(styleInfo.getShadowAlpha());
        }

        updateHueGradient();
        updateSaturationGradient(color);
        updateOpacityGradient(color);
    }

    /**
     * Attached to the primary (hue) bar. A hue change makes a new fully saturated display color
     * and rebuilds both dependent gradients.
     */
    public class SaturationSeekListener implements SeekBar.OnSeekBarChangeListener {

        private void update(final int progress, boolean isFirst, boolean isLast) {
            int color = colorForHue(progress);
            displayColor.set(color);
            updateSaturationGradient(color);
            updateOpacityGradient(color);
            applyColor(color, currentAlpha.get(), false, false, isFirst, isLast);
            // Resets the secondary bar to its pure-hue midpoint. Because this call is not from the
            // user, the secondary bar's listener ignores it.
            secondaryPicker.seekBar.setProgress(240 / 2);
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean isFromUser) {
            // Programmatic setProgress calls, such as those from updateColorPickers, are ignored,
            // so only user drags send colors.
            if (!isFromUser) return;
            update(progress, false, false);
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
            update(seekBar.getProgress(), true, false);
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            update(seekBar.getProgress(), false, true);
        }
    }

    /**
     * Attached to the secondary bar. It derives the color from displayColor's hue, so it depends
     * on the primary bar or updateColorPickers having set that hue first.
     */
    public class HueSeekListener implements SeekBar.OnSeekBarChangeListener {

        private void update(final int progress, boolean isFirst, boolean isLast) {
            int color = colorFromSecondary(progress);
            updateOpacityGradient(color);
            applyColor(color, currentAlpha.get(), false, false, isFirst, isLast);
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean isFromUser) {
            if (!isFromUser) return;
            update(progress, false, false);
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
            update(seekBar.getProgress(), true, false);
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            update(seekBar.getProgress(), false, true);
        }
    }

    /**
     * Attached to the opacity bar. It resends the last applied color with only the alpha changed.
     */
    public class OpacitySeekListener implements SeekBar.OnSeekBarChangeListener {

        private void update(final int progress, boolean isFirst, boolean isLast) {
            float alpha = alphaFromProgress(progress);
            applyColor(currentColor.get(), alpha, false, false, isFirst, isLast);
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean isFromUser) {
            if (!isFromUser) return;
            update(progress, false, false);
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
            update(seekBar.getProgress(), true, false);
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            update(seekBar.getProgress(), false, true);
        }
    }

    /**
     * Shared by every palette swatch. The view with id text_edit_color_none turns the current
     * layer off, and any other swatch turns it on and applies the color held in its tag.
     */
    public class ColorNoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            boolean enabled = v.getId() != R.id.text_edit_color_none;
            notifyColorSelection(enabled);
            if(!enabled) return;
            // The tag must be a string that Long.decode accepts. Parsing as long lets 32-bit ARGB
            // values above Integer.MAX_VALUE through, and the int cast keeps their bits, so
            // "#FF0000FF" gives 4278190335 and then the int 0xFF0000FF.
            long colorInt = Long.decode((String) v.getTag());
            updateColorPickers((int) colorInt, currentAlpha.get(), true);
        }
    }

    /**
     * Only ImageView children of the palette get the listener, so other children of that group
     * stay inert.
     */
    public final void setupColorPalette(@NonNull View layoutRoot) {
        colorNoneView = layoutRoot.findViewById(R.id.text_edit_color_none);
        View.OnClickListener colorNoneClickListener = new ColorNoneClickListener();
        ViewGroup gridViewColorPalette = ((ViewGroup) layoutRoot.findViewById(R.id.text_edit_color_palette));
        int colorViewNum = gridViewColorPalette.getChildCount();
        for (int i = 0; i < colorViewNum; i++) {
            View v = gridViewColorPalette.getChildAt(i);
            if (v instanceof ImageView) {
                v.setOnClickListener(colorNoneClickListener);
            }
        }
    }

    /**
     * Moves all three bars to match the color and opacity. Since setProgress is not from the user,
     * the seek listeners stay silent, and only notify decides whether applyColor reaches the
     * callback.
     */
    public final void updateColorPickers(int color, float opacity, boolean notify) {
        float[] hsvColor = new float[3];
        Color.colorToHSV(color, hsvColor);

        // The hue in degrees is truncated to an int, so 200.7° lands on progress 200.
        primaryPicker.seekBar.setProgress((int) hsvColor[0]);
        secondaryPicker.seekBar.setProgress(progressFromColor(color));
        opacityPicker.seekBar.setProgress(alphaToProgress(opacity));
        // The gradients are rebuilt from the raw color, but displayColor takes red for grays, so a
        // later secondary-bar drag on a gray produces a red shade.
        displayColor.set(isGrayscale(color) ? Color.RED : color);
        updateSaturationGradient(color);
        updateOpacityGradient(color);

        if (notify) {
            applyColor(color, opacity, false, true,  false, false);
        }
    }

    /**
     * Modes 3 to 6 have no on/off callback, so they only refresh the enabled state.
     */
    public final void notifyColorSelection(boolean enabled) {
        if (callback != null) {
            if (editMode == 0 || editMode == 7) callback.onFaceToggled(enabled);
            else if (editMode == 1) callback.onBorderToggled(enabled);
            else if (editMode == 2) callback.onShadowToggled(enabled);
        }
        updateEnabledState();
    }

    /**
     * The enabled state is read back from styleInfo instead of from a caller's argument. Modes
     * without a toggle always count as enabled.
     */
    public final void updateEnabledState() {
        boolean enabled;
        if (editMode == 0 || editMode == 7) enabled = styleInfo.isColorEnabled();
        else if (editMode == 1) enabled = styleInfo.isBorderEnabled();
        else if (editMode == 2) enabled = styleInfo.isShadowEnabled();
        else enabled = true;

        primaryPicker.seekBar.setEnabled(enabled);
        secondaryPicker.seekBar.setEnabled(enabled);
        opacityPicker.seekBar.setEnabled(enabled);

        // maskView and colorNoneView belong to the page bound most recently, and they are null
        // before any color page is bound.
        if(maskView != null)
            maskView.setVisibility(enabled ? View.GONE : View.VISIBLE);

        if(colorNoneView != null)
            colorNoneView.setSelected(!enabled);
    }

    /**
     * Stores the color and alpha even when no callback is set, so later bar moves stay consistent.
     * temp only matters in mode 7, and end travels to the callback as its display or first flag.
     */
    public final void applyColor(int color, float alpha, boolean temp, boolean end, boolean begin, boolean finish) {
        currentColor.set(color);
        currentAlpha.set(alpha);
        if (callback == null) return;
        if (editMode == 0) {
            callback.onTextColorChanged(color, alpha, end, begin, finish);
        } else if (editMode == 7) {
            // In mode 7 the color page's initial push, with temp true, sets the text color, while
            // bar and palette changes, with temp false, go to the glow.
            if (temp) {
                callback.onTextColorChanged(color, alpha, end, begin, finish);
            } else {
                callback.onGlowColorChanged(color, alpha, end, begin, finish);
            }
        } else if (editMode == 1) {
            callback.onBorderColorChanged(color, alpha, end, begin, finish);
        } else if (editMode == 2) {
            callback.onShadowChanged(color, alpha, end, begin, finish);
        } else if (editMode == 4) {
            callback.onFaceColorChanged(color, end, begin, finish);
        } else if (editMode == 3) {
            callback.onLightColorChanged(color, end, begin, finish);
        } else if (editMode == 5) {
            callback.onColor1Changed(color, end, begin, finish);
        } else if (editMode == 6) {
            callback.onColor2Changed(color, end, begin, finish);
        }

    }

    /**
     * Re-points the three shared pickers at this page's views. Several color pages can exist at
     * once, so selecting a page must rebind before any picker is used.
     */
    public final void bindPickers(View root) {
        if(root == null)
            return;
        ColorPicker members[] = new ColorPicker[]{
                primaryPicker, secondaryPicker, opacityPicker,
        };
        for (ColorPicker member : members) {
            member.bind(root);
        }
    }

    /**
     * The adapter has to exist before tabLayout.setupWithViewPager, which builds its tabs from the
     * adapter's page titles.
     */
    public final void setupViewPager(View root) {
        viewPager = ((CustomViewPager) root.findViewById(R.id.titleTextEditViewPager));

        // Keeps pages up to two positions away alive, so color pages are not destroyed and
        // re-bound when the user moves between neighbouring tabs.
        viewPager.setOffscreenPageLimit(2);

        viewPager.setPagingEnabled(false);

        setupPager();
        setupPageListener();

        tabLayout = (TabLayout) root.findViewById(R.id.titleTextEditTabs);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setSelectedTabIndicatorColor(ResourcesCompat.getColor(
                getResources(),
                R.color.app_main_blue, null
        ));
    }

    /**
     * On any page change in drag mode, the font panel first shrinks back to its recorded height.
     * Color pages that carry a ColorParam key then switch editMode to their layer and push its
     * color.
     */
    public final void setupPageListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
                // The height is recorded here if no drag has recorded it yet, so animateClose has
                // a target.
                if(adapter.pages.length > 0 && adapter.pages[0] instanceof DragFontPage){
                    if(dragHeight == -1) {
                        dragHeight = viewPager.getHeight();
                    }
                    ((DragFontPage) adapter.pages[0]).animateClose();
                }
                adapter = (TabPagerAdapter) viewPager.getAdapter();
                // Pages with a null colorName, as in the regular and drag pagers, keep the edit
                // mode chosen by their layer buttons.
                if (adapter != null && adapter.pages[position] instanceof ColorPage) {
                    ColorPage page = (ColorPage) adapter.pages[position];
                    String colorName = page.colorName;
                    if(colorName==null){
                        return;
                    }
                    bindPickers(page.contentView);
                    // Each key sets its own mode. If no key matches, editMode is left as it was
                    // and color 0 is pushed.
                    int color = 0;
                    if (colorName.equals(ColorParam.LIGHT_COLOR.getKey())) {
                        editMode = 3;
                        color = styleInfo.getLightColor();
                    }
                    if (colorName.equals(ColorParam.FACE_COLOR.getKey())) {
                        editMode = 4;
                        color = styleInfo.getFaceColor();
                    }
                    if (colorName.equals(ColorParam.COLOR1.getKey())) {
                        editMode = 5;
                        color = styleInfo.getColor1();
                    }
                    if (colorName.equals(ColorParam.COLOR2.getKey())) {
                        editMode = 6;
                        color = styleInfo.getColor2();
                    }
                    // These layers always reuse the face alpha, and the push notifies the callback
                    // as a final value.
                    updateColorPickers(color, styleInfo.getFaceAlpha(), true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Builds pages only once per pager. The multiple-color variant needs styleInfo here to decide
     * which layer pages exist, keeping the font page first.
     */
    public final void setupPager() {
        if (viewPager.getAdapter() == null) {
            if(pagerType == PagerType.REGULAR_FONT_PAGER) {
                viewPager.setAdapter(new TabPagerAdapter(new PageItem[]{
                        new FontPage(R.layout.view_title_edit_font, R.string.text_edit_dialog_font_label),
                        new ColorPage(R.layout.view_title_edit_color, R.string.text_edit_dialog_color_label, null),
                }));
            } else if(pagerType == PagerType.DRAG_FONT_PAGER){
                viewPager.setAdapter(new TabPagerAdapter(new PageItem[]{
                        new DragFontPage(R.layout.view_text_tool_font, R.string.text_edit_dialog_font_label),
                        new ColorPage(R.layout.view_title_edit_color, R.string.text_edit_dialog_color_label, null),
                }));
            } else if(pagerType == PagerType.MULTIPLE_COLOR_SETTING_PAGER){
                List<PageItem> pages = new ArrayList<>();
                pages.add(new FontPage(R.layout.view_title_edit_font, R.string.text_edit_dialog_font_label));
                if (styleInfo.hasLightColor())
                    pages.add(new ColorPage(R.layout.view_title_edit_color, R.string.text_edit_dialog_light_color_label, ColorParam.LIGHT_COLOR.getKey()));
                if (styleInfo.hasFaceColor())
                    pages.add(new ColorPage(R.layout.view_title_edit_color, R.string.text_edit_dialog_font_color_label, ColorParam.FACE_COLOR.getKey()));
                if (styleInfo.hasColor1())
                    pages.add(new ColorPage(R.layout.view_title_edit_color, R.string.text_edit_dialog_color1_label, ColorParam.COLOR1.getKey()));
                if (styleInfo.hasColor2())
                    pages.add(new ColorPage(R.layout.view_title_edit_color, R.string.text_edit_dialog_color2_label, ColorParam.COLOR2.getKey()));

                viewPager.setAdapter(new TabPagerAdapter(pages.toArray(new PageItem[0])));
            }
            viewPager.setEnabled(true);
        }
    }

    /**
     * STYLE_NO_FRAME drops the default dialog frame, so the inflated layout supplies all of the
     * visible chrome.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_TextDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Pins the window to the bottom edge and stretches it across the full width.
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.LEFT | Gravity.FILL_HORIZONTAL);

        if(notFocusable){
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            getDialog().setCanceledOnTouchOutside(false);
        }

        return inflater.inflate(R.layout.fragment_title_text_edit_dialog, container);
    }

    /**
     * The external callback runs before the superclass processes the dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissCallback != null) {
            dismissCallback.onDismiss();
        }
        super.onDismiss(dialog);
    }

    /**
     * Sets or clears the mask against styleInfo's bits. For example, bits 3 with italic (2)
     * cleared gives 3 & ~2 = 1, and bits 0 with bold set gives 1.
     */
    public final int computeStyleBits(boolean enabled, int mask) {
        int bits = styleInfo != null ? styleInfo.getStyleBits() : 0;
        return enabled ? (bits | mask) : (bits & ~mask);
    }

    public final void notifyStyle(int styleBits) {
        if (callback != null) callback.onStyleChanged(styleBits);
    }

    public final void notifyAlign(int align) {
        if (callback != null) callback.onAlign(align);
    }

    public final void notifyHorizontalAlign() {
        if (callback != null) callback.onHorizontalAlign();
    }

    public final void notifyVerticalAlign() {
        if (callback != null) callback.onVerticalAlign();
    }

    /**
     * Each notify and apply helper here does nothing when no callback is set.
     */
    public final void applyTypeface(Typeface currentTypeface, String fontName, String fontPath) {
        if (callback != null) callback.onTypefaceChanged(currentTypeface, fontName, fontPath);
    }

    /**
     * Puts the spinner, style buttons and alignment buttons into the state styleInfo reports. It
     * needs FontPage's holders to be bound.
     */
    public final void applyStyleInfo(@NonNull TextStyleInfo styleInfo) {
        // set typeface
        String typefaceName = styleInfo.getFontName();
        // A temporary adapter is built only to look up the index. findFontIndex compares against
        // each font's path, so getFontName has to return a path for a match.
        if (typefaceName != null) {
            FontSpinnerAdapter fontListAdapter = new FontSpinnerAdapter(
                    getActivity(),
                    fontSpinner,
                    createSelectionCallback(),
                    callback
            );
            int currentFontIndex = fontListAdapter.findFontIndex(typefaceName);
            if (currentFontIndex >= 0) {
                Spinner spinner = (Spinner) typefaceHolder.button;
                spinner.setSelection(currentFontIndex);
            }
        }

        // set style
        if (styleInfo.isStyleAvailable()){
            // When styles are unavailable, setupButtons has already hidden these buttons, so their
            // state is left alone.
            boolean bold = styleInfo.isBold();
            boolean italic = styleInfo.isItalic();
            boldHolder.button.setSelected(bold);
            italicHolder.button.setSelected(italic);

            // set alignment
            final int vAlign = styleInfo.getTextAlignment();
            // Alignment 0 selects left and 2 selects center. Any other value, including 1, selects
            // right.
            if (vAlign == 0) {
                selectAlignButton(alignLeftHolder.button);
            } else if (vAlign == 2) {
                selectAlignButton(alignCenterHolder.button);
            } else {
                selectAlignButton(alignRightHolder.button);
            }
        }
    }

    /**
     * Clears the three horizontal alignment buttons before selecting one, so exactly one of them
     * stays selected.
     */
    public final void selectAlignButton(@NonNull View button) {
        alignLeftHolder.button.setSelected(false);
        alignCenterHolder.button.setSelected(false);
        alignRightHolder.button.setSelected(false);
        button.setSelected(true);
    }

    /**
     * Style and alignment buttons either get their click listeners or are hidden. No case leaves a
     * button visible without a listener.
     */
    public final void setupButtons() {
        boolean styleAvailable = styleInfo.isStyleAvailable();

        ButtonHolder styles[] = new ButtonHolder[] {boldHolder, italicHolder};
        for (ButtonHolder holder : styles) {
            if (styleAvailable) holder.button.setOnClickListener(fontStyleClickListener);
            else holder.button.setVisibility(View.GONE);
        }

        ButtonHolder alignments[] = new ButtonHolder[] {
                alignLeftHolder, alignCenterHolder, alignRightHolder, alignHorizontalHolder, alignVerticalHolder,};
        for (ButtonHolder holder : alignments) {
            if (styleAvailable) holder.button.setOnClickListener(alignClickListener);
            else holder.button.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the row as downloading and starts a download for a font chosen from the spinner. The
     * file type is picked from the extension of thumbnailUrl, and the task is queued with
     * ApiManager.
     */
    public static void startFontDownload(String tag, CustomSpinner spinner, FontCache.FontItem font,
            FontSelectionCallback selectionCallback, TextStyleCallback callback, int position) {
        // font.view must already point at the row, which getView and the row's touch listener both
        // arrange.
        View itemView = font.view;
        TextView textView = (TextView) itemView.findViewById(R.id.material_text_item_text);
        ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar_download);
        ImageView downloadImage = (ImageView) itemView.findViewById(R.id.font_download_image);
        ImageView cancelImage = (ImageView) itemView.findViewById(R.id.font_cancel_image);
        ImageView fontImage = (ImageView) itemView.findViewById(R.id.font_image);
        if (font.download == null) {
            DownloadTask pendingTask = font.downloader;
        }
        // The row switches to its cancel-and-progress state through App.runOnUiThread, before any
        // extension check.
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadImage.setVisibility(View.INVISIBLE);
                cancelImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }
        });
        List<Object> ids = new ArrayList<>();
        ids.add(font.id);
        // The font is marked selected and handed to setDownloading before the type check, so an
        // unsupported extension returns with both already done.
        font.selected = true;
        selectionCallback.setDownloading(font);
        ApiManager manager = ApiManager.getInstance();
        if (ids.size() <= 0) {
            selectionCallback.onDownloadError("Download error");
        } else {
            String url = font.thumbnailUrl;
            String extension = url.substring(url.lastIndexOf("."));
            FontInfo fontInfo;
            // Only ".ttf" and ".otf", compared case-insensitively, are downloaded. Any other
            // extension returns without queuing a task.
            if (".ttf".equals(extension.toLowerCase())) {
                fontInfo = new FontInfo(FontInfo.FontType.TTF);
            } else {
                if (!".otf".equals(extension.toLowerCase())) {
                    return;
                }
                fontInfo = new FontInfo(FontInfo.FontType.OTF);
            }
            fontInfo.name = font.id;
            fontInfo.file = font.name;
            fontInfo.url = url;
            fontInfo.displayName = font.name;
            // The final file is named after the font id with the matching extension, inside the
            // directory that StorageDirs returns.
            File fontDir = StorageDirs.getFontDirectory();
            File targetFile;
            if (fontInfo.getType() == FontInfo.FontType.TTF) {
                targetFile = new File(fontDir + File.separator + font.id + ".ttf");
            } else {
                if (fontInfo.getType() != FontInfo.FontType.OTF) {
                    return;
                }
                targetFile = new File(fontDir + File.separator + font.id + ".otf");
            }
            // downloads go to a temporary file next to the target
            File tempFile = new File(targetFile.getAbsolutePath() + ".temp");
            // The task writes into the ".temp" file. FontDownloadCallback gets both the temp file
            // and the target file, along with the row's spinner position.
            font.downloader = new DownloadTask(URI.create(fontInfo.url), tempFile,
                    new FontDownloadCallback(tag, tempFile, targetFile, font, selectionCallback, spinner, position, callback));
            manager.enqueueTask(font.downloader);
        }
    }

    /**
     * Serves a fixed array of pages. The count never changes after construction.
     */
    public class TabPagerAdapter extends PagerAdapter {
        public final PageItem[] pages;

        public TabPagerAdapter(PageItem[] pages) {
            this.pages = pages;
        }

        /**
         * Only views are removed. The PageItem keeps any fields that its bind stored.
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        /**
         * A null entry yields no title.
         */
        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            PageItem item = pages[position];
            if (item == null) return null;
            return getString(item.labelRes);
        }

        /**
         * The root is added to the container before bind runs. The returned object is what
         * isViewFromObject later compares against.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            PageItem item = pages[position];
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            View root = inflater.inflate(item.layoutRes, container, false);
            container.addView(root);
            return item.bind(root);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    /**
     * Font tab with the spinner, the bold and italic buttons, and the alignment buttons.
     */
    public class FontPage extends PageItem {

        public FontPage(int layoutRes, int labelRes) {
            super(layoutRes, labelRes);
        }

        /**
         * The order matters: holders are bound before the spinner and buttons use them, and fonts
         * are loaded before the spinner's adapter copies the font list.
         */
        @Override
        public @NonNull
        View bind(@NonNull View content) {
            callback.onFontPanelChanged(true);

            ButtonHolder typefaceAndStyles[] = new ButtonHolder[] {
                    typefaceHolder, boldHolder, italicHolder,
                    alignLeftHolder, alignCenterHolder, alignRightHolder, alignHorizontalHolder, alignVerticalHolder
            };
            for (ButtonHolder holder : typefaceAndStyles) {
                holder.bind(content);
            }

            if (!FontCache.FontStore.isSystemLoaded()) {
                FontCache.loadFonts();
            }

            setupFontSpinner();
            setupButtons();
            applyStyleInfo(styleInfo);

            return content;
        }
    }

    /**
     * Font tab whose list area the user resizes by dragging a handle. The pager's own height is
     * changed, and the height recorded first serves as the closed size.
     */
    public class DragFontPage extends PageItem{

        public ImageView dragImageView;
        public RecyclerView fontRecycler;
        public RecyclerView languageRecycler;
        public CustomViewPager pagerView;
        public ConstraintLayout dragContainer;
        /**
         * The distance from the handle's top to the finger, recorded on touch down, so the panel
         * edge does not jump under the finger.
         */
        public int dragOffset = 0;

        public DragFontPage(int layoutRes, int labelRes) {
            super(layoutRes, labelRes);
        }

        public class DragFontCallback implements FontListAdapter.FontListener{

            @Override
            public void onDownloadError(String message) {
                Toaster.showText(getView(), message);
            }

            @Override
            public void setDownloading(FontCache.FontItem _font) {
                selectedFont = _font;
            }

            @Override
            public void showMessage(int id) {
                Toaster.showTextRes(getView(), id);
            }

            @Override
            public FontCache.FontItem getCurrentFont() {
                return selectedFont;
            }

            /**
             * Collapses the panel and applies the chosen font, with the same three-way fallback as
             * the spinner listener.
             */
            @Override
            public void onFontReady(FontCache.FontItem fontItem) {
                if(dragHeight == -1) {
                    dragHeight = pagerView.getHeight();
                }
                animateClose();

                if(fontItem.typeface != null && fontItem.path.contains("asset")) {
                    applyTypeface(fontItem.typeface, fontItem.name, fontItem.path);
                } else if(fontItem.typeface != null && (new File(fontItem.path).exists() || "__DEFAULT__".equals(fontItem.path))) {
                    applyTypeface(fontItem.typeface, fontItem.name, fontItem.path);
                    selectedFont = null;
                } else {
                    FontCache.FontItem defaultFont = FontCache.createDefaultFont();
                    applyTypeface(defaultFont.typeface, defaultFont.name, defaultFont.path);
                }
                callback.onFontPanelChanged(false);
            }
        }

        /**
         * pagerView and dragContainer are found by walking up from the font list, so the layout
         * must keep the list inside the container and the container inside the pager.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public @NonNull
        View bind(@NonNull View content) {
            if(!FontCache.FontStore.isSystemLoaded())
                FontCache.loadFonts();

            dragImageView = (ImageView) content.findViewById(R.id.drag_image_view);

            FontListAdapter fontListAdapter = new FontListAdapter(getActivity());
            fontListAdapter.setListener(new DragFontCallback());

            dragImageView.setOnTouchListener(dragTouchListener);

            fontRecycler = (RecyclerView) content.findViewById(R.id.font_recycler_view);
            fontRecycler.setAdapter(fontListAdapter);
            languageRecycler = (RecyclerView) content.findViewById(R.id.language_recycler_view);
            pagerView = ((CustomViewPager) fontRecycler.getParent().getParent());
            dragContainer = (ConstraintLayout) fontRecycler.getParent();

            fontListAdapter.setFonts(FontCache.getFontList());
            // Looks the font up by styleInfo's font name and scrolls the list to it. Nothing is
            // selected when the lookup returns a negative index.
            int pos = fontListAdapter.findFontIndex(styleInfo.getFontName());
            if(pos > -1) {
                fontListAdapter.setSelectedIndex(pos);

                RecyclerView.SmoothScroller smoothScroller = new FixedSpeedSmoothScroller(getContext());
                smoothScroller.setTargetPosition(pos);
                fontRecycler.getLayoutManager().startSmoothScroll(smoothScroller);
            }

            return content;
        }

        /**
         * Resizes the pager from the finger's position and consumes every event on the handle.
         */
        public View.OnTouchListener dragTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    v.setSelected(true);
                    if(dragHeight == -1) {
                        dragHeight = pagerView.getHeight();
                    }
                    float posY = event.getRawY();
                    int[] imageLocation = new int[2];
                    dragImageView.getLocationOnScreen(imageLocation);
                    // Example: the finger at raw y 640 on a handle whose top is at 620 gives an
                    // offset of 20.
                    dragOffset = (int) (posY - imageLocation[1]);
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {

                    // Part 1. Calculate the full content height
                    View firstItemView = fontRecycler.getChildAt(0);

                    // If the first child is not laid out yet, later children are tried. Every row
                    // is assumed to be as tall as the first one found, or 0 if none is found.
                    RecyclerView.Adapter adapter = fontRecycler.getAdapter();
                    int itemCount = Objects.requireNonNull(adapter).getItemCount();
                    for (int i = 0; firstItemView == null && i < itemCount; i++) {
                        ViewGroup parent = fontRecycler;
                        firstItemView = parent.getChildAt(i + 1);
                    }

                    int itemHeight = firstItemView != null ? firstItemView.getHeight() : 0;

                    int fontHeight = itemHeight * itemCount;

                    int dragImageHeight = v.getHeight();

                    int languageHeight = languageRecycler.getHeight();

                    // The tallest useful height: the handle, every font row and the language bar.
                    int languageViewHeight = dragImageHeight + fontHeight + languageHeight;

                    // Part2. Calculate font view bottom position
                    float posY = event.getRawY();

                    int[] tabDividerLocation = new int[2];
                    tabDivider.getLocationOnScreen(tabDividerLocation);
                    // The tab divider's top on screen is the bottom edge that the panel grows up
                    // from.
                    int fontViewBottomPos = tabDividerLocation[1];
                    int minDragControllerHeight = dragContainer.getMinimumHeight();
                    int maxHeight = fontViewBottomPos - minDragControllerHeight;

                    int maxDragControllerHeight = Math.min(maxHeight, languageViewHeight);
                    // This local value shadows the recorded closed height. Example: divider at
                    // 1800, finger at 1000 and offset 20 give 820, which is then clamped between
                    // the container's minimum height and the smaller of (1800 − minimum) and the
                    // content height.
                    int dragHeight = (int) Math.max(minDragControllerHeight, fontViewBottomPos - posY + dragOffset);
                    dragHeight = Math.min(dragHeight, maxDragControllerHeight);

                    ViewGroup.LayoutParams layoutParams = pagerView.getLayoutParams();
                    layoutParams.height = dragHeight;
                    pagerView.setLayoutParams(layoutParams);

                    // Part 3. Change drag image
                    int newImageResId;
                    // At the upper limit the handle shows a down arrow, and otherwise an up arrow.
                    if (dragHeight == maxDragControllerHeight) {
                        newImageResId = R.drawable.drag_down_arrow;
                    } else {
                        newImageResId = R.drawable.drag_up_arrow;
                    }
                    dragImageView.setImageResource(newImageResId);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.setSelected(false);
                    // Only a panel that is shorter than the recorded closed height snaps back. A
                    // taller panel stays where it was released.
                    if(pagerView.getHeight() < dragHeight){
                        animateClose();
                    }
                }
                return true;
            }
        };

        /**
         * Applies each animated value as the pager's layout height.
         */
        private void updateHeight(ValueAnimator valueAnimator) {
            int currentHeight = (int) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = pagerView.getLayoutParams();
            layoutParams.height = currentHeight;
            pagerView.setLayoutParams(layoutParams);
        }

        /**
         * Animates from the current height to the recorded dragHeight over 350 ms with overshoot,
         * then scrolls the list to the selected font.
         */
        public final void animateClose(){
            int from = pagerView.getHeight();
            int to = dragHeight;

            Context ctx = getContext();

            ValueAnimator closeAnimator = ValueAnimator.ofInt(from, to);
            closeAnimator.setInterpolator(new OvershootInterpolator());
            closeAnimator.addUpdateListener(animator -> {
                updateHeight(animator);
            });
            closeAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                // The context was captured before the animation started and is checked here, along
                // with the layout manager.
                @Override
                public void onAnimationEnd(Animator animator) {

                    if(fontRecycler.getLayoutManager() != null && ctx != null) {
                        RecyclerView.SmoothScroller smoothScroller = new FixedSpeedSmoothScroller(ctx);
                        RecyclerView.Adapter adapter = fontRecycler.getAdapter();
                        smoothScroller.setTargetPosition(((FontListAdapter) Objects.requireNonNull(adapter)).getSelectedIndex());
                        fontRecycler.getLayoutManager().startSmoothScroll(smoothScroller);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            closeAnimator.setDuration(350 /* milliseconds */);
            closeAnimator.start();
        }
    }

    /**
     * Color tab. It offers face, border and shadow layer buttons, three bars and a palette, and in
     * the multiple-color pager it carries the ColorParam key of its layer.
     */
    public class ColorPage extends PageItem {
        public View faceButton;
        public View borderButton;
        public View shadowButton;
        /**
         * Null in the regular and drag pagers. Otherwise it holds a ColorParam key that
         * onPageSelected uses to choose editMode.
         */
        public final String colorName;
        /**
         * Kept so that onPageSelected can rebind the shared pickers to this page's views.
         */
        public View contentView;

        public ColorPage(int layoutRes, int labelRes, String colorName) {
            super(layoutRes, labelRes);
            this.colorName = colorName;
        }

        /**
         * Binds the pickers, hides options styleInfo does not support, selects the first visible
         * layer, wires the listeners and pushes the starting color. The color push is bracketed by
         * panel-open and panel-closed notifications.
         */
        @Override
        public @NonNull
        View bind(@NonNull View content) {
            callback.onColorPanelChanged(true);
            contentView = content;

            bindPickers(content);

            // The opacity row is hidden when opacity is unsupported or there is only one face
            // color.
            if(styleInfo.hasNoOpacity() || styleInfo.isSingleFaceColor()){
                content.findViewById(R.id.text_edit_opacity_pick_host).setVisibility(View.GONE);
                content.findViewById(R.id.text_edit_opacity_pick_host_image).setVisibility(View.GONE);
            }

            if(styleInfo.hasNoColorNone()){
                content.findViewById(R.id.text_edit_color_none).setVisibility(View.GONE);
            }

            // bindButtons also resets editMode to 0 or 7, so the border and shadow branches below
            // must set their own mode.
            bindButtons(content);

            // The face, border and shadow buttons are checked in that order, and the first visible
            // one is selected. The bars are seeded without notifying the callback.
            if(faceButton.getVisibility() == View.VISIBLE) {
                selectButton(faceButton);
                updateColorPickers(styleInfo.getTextColor(), styleInfo.getFaceAlpha(), false);
            }else if(borderButton.getVisibility() == View.VISIBLE) {
                selectButton(borderButton);
                editMode = 1;
                updateColorPickers(styleInfo.getBorderColor(), styleInfo.getBorderAlpha(), false);
            }else if(shadowButton.getVisibility() == View.VISIBLE) {
                selectButton(shadowButton);
                editMode = 2;
                updateColorPickers(styleInfo.getShadowColor(), styleInfo.getShadowAlpha(), false);
            }else{
                Analytics.logMessage("No any color available for this Title: " + styleInfo.toString());
            }

            // Each layer button reselects its mode and pushes that layer's stored color and alpha
            // as a final value. It then refreshes the mask from the layer's enabled flag.
            faceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(faceButton);
                    if(styleInfo.isSingleFaceColor()) {
                        editMode = 7;
                    } else {
                        editMode = 0;
                    }
                    updateColorPickers(styleInfo.getTextColor(), styleInfo.getFaceAlpha(), true);
                    updateEnabledState();
                }
            });

            borderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(borderButton);
                    editMode = 1;
                    updateColorPickers(styleInfo.getBorderColor(), styleInfo.getBorderAlpha(), true);
                    updateEnabledState();
                }
            });

            shadowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(shadowButton);
                    editMode = 2;
                    updateColorPickers(styleInfo.getShadowColor(), styleInfo.getShadowAlpha(), true);
                    updateEnabledState();
                }
            });

            // The primary bar gets the hue listener named for saturation and the secondary bar the
            // one named for hue. The behavior follows the bars, not the class names.
            primaryPicker.seekBar.setOnSeekBarChangeListener(new SaturationSeekListener());
            secondaryPicker.seekBar.setOnSeekBarChangeListener(new HueSeekListener());
            opacityPicker.seekBar.setOnSeekBarChangeListener(new OpacitySeekListener());
            setupColorPalette(content);

            // Rebuilds the gradients for modes 0, 7, 1 and 2 from styleInfo. This comes after
            // updateColorPickers, so those modes end with gradients taken from the raw stored
            // color.
            initColorState(styleInfo);
            final int color;
            final float alpha;

            // Chooses the color and alpha for the current mode. Modes 3 to 6 use the face alpha,
            // and an unknown mode sends color 0 at alpha 0.
            if (editMode == 0) {
                color = styleInfo.getTextColor();
                alpha = styleInfo.getFaceAlpha();
            } else if (editMode == 7) {
                color = styleInfo.getTextColor();
                alpha = styleInfo.getFaceAlpha();
            } else if (editMode == 1) {
                color = styleInfo.getBorderColor();
                alpha = styleInfo.getBorderAlpha();
            } else if (editMode == 2) {
                color = styleInfo.getShadowColor();
                alpha = styleInfo.getShadowAlpha();
            } else if (editMode == 4) {
                color = styleInfo.getFaceColor();
                alpha = styleInfo.getFaceAlpha();
            } else if (editMode == 3) {
                color = styleInfo.getLightColor();
                alpha = styleInfo.getFaceAlpha();
            } else if (editMode == 5) {
                color = styleInfo.getColor1();
                alpha = styleInfo.getFaceAlpha();
            } else if (editMode == 6) {
                color = styleInfo.getColor2();
                alpha = styleInfo.getFaceAlpha();
            } else {
                color = 0;
                alpha = 0;
            }

            // temp is true, so in mode 7 this initial push sets the text color rather than the
            // glow.
            applyColor(color, alpha, true, true, false, false);
            callback.onColorPanelChanged(false);
            return content;
        }

        /**
         * Radio-style selection: the three layer buttons are cleared and then the chosen one is
         * selected.
         */
        public final void selectButton(View button) {
            faceButton.setSelected(false);
            borderButton.setSelected(false);
            shadowButton.setSelected(false);
            button.setSelected(true);
        }

        /**
         * Also stores maskView on the fragment, so the mask belongs to the color page bound last.
         */
        public final void bindButtons(View contentView) {
            maskView = contentView.findViewById(R.id.seekBarAreaDisableMask);
            faceButton = contentView.findViewById(R.id.btn_title_face);
            borderButton = contentView.findViewById(R.id.btn_title_border);
            shadowButton = contentView.findViewById(R.id.btn_title_shadow);

            // Layer buttons are hidden when the style has no color layers, and each one is also
            // hidden when its alpha is exactly 0.
            if(styleInfo.hasNoColorLayers()){
                faceButton.setVisibility(View.GONE);
                borderButton.setVisibility(View.GONE);
                shadowButton.setVisibility(View.GONE);
            }

            if(styleInfo.getFaceAlpha() == 0){
                faceButton.setVisibility(View.GONE);
            }

            if(styleInfo.getBorderAlpha() == 0){
                borderButton.setVisibility(View.GONE);
            }

            if(styleInfo.getShadowAlpha() == 0){
                shadowButton.setVisibility(View.GONE);
            }

            if(styleInfo.isSingleFaceColor()) {
                editMode = 7;
            } else {
                editMode = 0;
            }
        }
    }

    /**
     * Spinner adapter over a copy of FontCache's list taken when it is built. Each row is either a
     * ready font shown in its typeface, a preview image, or a downloadable entry with progress and
     * cancel controls.
     */
    public static class FontSpinnerAdapter extends BaseAdapter {
        /**
         * Row height measured from the first laid-out ready row, or -1 until then.
         * adjustTextPadding does nothing while it is negative.
         */
        public int itemHeight = -1;
        public String tag = FontSpinnerAdapter.class.getName();
        public ArrayList<FontCache.FontItem> fonts = new ArrayList<>();
        public Activity activity;
        public CustomSpinner spinner;
        public FontSelectionCallback selectionCallback;
        public TextStyleCallback callback;

        /**
         * The font list is copied once, so fonts that FontCache adds later appear only in a new
         * adapter.
         */
        public FontSpinnerAdapter(Activity activity, CustomSpinner spinner, FontSelectionCallback selectionCallback,
                TextStyleCallback callback) {
            List<FontCache.FontItem> list = FontCache.getFontList();
            fonts.addAll(list);
            this.activity = activity;
            this.spinner = spinner;
            this.selectionCallback = selectionCallback;
            this.callback = callback;
        }

        @Override
        public int getCount() {
            return fonts.size();
        }

        @Override
        public Object getItem(int position) {
            return fonts.get(position);
        }

        /**
         * A new row is inflated on every call, ignoring convertView. font.view is then pointed at
         * it, so the download code finds the row most recently shown for that font.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_material_text_item, null);
            TextView textView = (TextView) itemView.findViewById(R.id.material_text_item_text);
            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar_download);
            ImageView downloadImage = (ImageView) itemView.findViewById(R.id.font_download_image);
            ImageView cancelImage = (ImageView) itemView.findViewById(R.id.font_cancel_image);
            ImageView fontImage = (ImageView) itemView.findViewById(R.id.font_image);
            ImageView newImage = (ImageView) itemView.findViewById(R.id.font_new_image);
            FontCache.FontItem font = this.fonts.get(position);
            textView.setText(font.name);
            // Below Android M, a ready font that has an id is shown as a preview image instead of
            // text in its own typeface.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && font.id != null && font.typeface != null
                    && (new File(font.path).exists() || font.styleIndex == 0)) {
                textView.setTypeface(font.typeface);
                textView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                downloadImage.setVisibility(View.INVISIBLE);
                cancelImage.setVisibility(View.INVISIBLE);
                fontImage.setVisibility(View.VISIBLE);
                newImage.setVisibility(View.INVISIBLE);
                // A non-zero styleIndex is used as a drawable resource. Otherwise the image is
                // decoded from the file path stored in font.category.
                if (font.styleIndex != 0) {
                    fontImage.setImageDrawable(App.getAppContext().getDrawable(font.styleIndex));
                } else {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap bitmap = BitmapFactory.decodeFile(font.category, options);
                        if (bitmap != null) {
                            Log.d(tag, "fontImage bitmap is " + font.name);
                            fontImage.setImageBitmap(bitmap);
                        } else {
                            Log.d(tag, "fontImage bitmap is null");
                            fontImage.setImageResource(android.R.color.transparent);
                        }
                    } catch (OutOfMemoryError error) {
                        // fall back to the image loader when decoding runs out of memory
                        Activity host = this.activity;
                        // Glide is used only while the host activity is alive, and the image is
                        // tinted black.
                        if (host != null && !host.isDestroyed()) {
                            com.bumptech.glide.Glide.with(this.activity).load(font.category).into(fontImage);
                            fontImage.setColorFilter(Color.argb(255, 0, 0, 0));
                        }
                    }
                }
            } else if (font.typeface != null && (new File(font.path).exists() || font.styleIndex == 0)) {
                // A ready font is shown as text in its own typeface, with every download control
                // hidden.
                textView.setTypeface(font.typeface);
                textView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                downloadImage.setVisibility(View.INVISIBLE);
                cancelImage.setVisibility(View.INVISIBLE);
                fontImage.setVisibility(View.INVISIBLE);
                newImage.setVisibility(View.INVISIBLE);
                // The first ready row measures its height after layout, and rows built later reuse
                // the cached value directly.
                if (this.itemHeight < 0) {
                    if (textView.getViewTreeObserver().isAlive()) {
                        textView.getViewTreeObserver()
                                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (itemHeight < 0) {
                                    itemHeight = textView.getHeight();
                                }
                                // The listener removes itself after one layout pass, so the
                                // padding is adjusted only once per measured row.
                                adjustTextPadding(textView);
                                if (textView.getViewTreeObserver() != null) {
                                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                        });
                    }
                } else {
                    adjustTextPadding(textView);
                }
            } else {
                // A font that is not ready yet shows its preview image, along with either its
                // download state or a download button.
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                textView.setVisibility(View.INVISIBLE);
                fontImage.setVisibility(View.VISIBLE);
                if (font.styleIndex != 0) {
                    fontImage.setImageDrawable(App.getAppContext().getDrawable(font.styleIndex));
                } else {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap bitmap = BitmapFactory.decodeFile(font.category, options);
                        if (bitmap != null) {
                            Log.d(tag, "fontImage bitmap is " + font.name);
                            fontImage.setImageBitmap(bitmap);
                        } else {
                            Log.d(tag, "fontImage bitmap is null");
                            fontImage.setImageResource(android.R.color.transparent);
                        }
                    } catch (OutOfMemoryError error) {
                        Activity host = this.activity;
                        if (host != null && !host.isDestroyed()) {
                            com.bumptech.glide.Glide.with(this.activity).load(font.category).into(fontImage);
                            fontImage.setColorFilter(Color.argb(255, 0, 0, 0));
                        }
                    }
                }
                progressBar.setProgress(0);
                // A pending job or a running downloader counts as downloading. The progress comes
                // from the downloader's pair, for example (2000, 500) gives 500 × 100 / 2000 = 25.
                if (font.download != null || font.downloader != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    cancelImage.setVisibility(View.VISIBLE);
                    downloadImage.setVisibility(View.INVISIBLE);
                    DownloadTask task = font.downloader;
                    if (task != null) {
                        LongPair progress = task.getProgress();
                        progressBar.setProgress(progress != null ? (int) (progress.getSecond() * 100L / progress.getFirst()) : 0);
                    } else {
                        progressBar.setProgress(0);
                    }
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    cancelImage.setVisibility(View.INVISIBLE);
                    downloadImage.setVisibility(View.VISIBLE);
                }
                // The "new" badge stays until the user taps a font that is not ready.
                if (!font.browsed) {
                    newImage.setVisibility(View.VISIBLE);
                } else {
                    newImage.setVisibility(View.INVISIBLE);
                }
            }
            // For fonts that are not ready, every event is consumed so the spinner does not select
            // them. A tap either starts the download or cancels the running one.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d(tag, "v==view : " + (v == itemView));
                    // Re-points font.view at the row actually touched, because startFontDownload
                    // updates the UI through it.
                    if (font.view != v) {
                        font.view = v;
                    }
                    // Returning false for asset fonts and ready fonts lets the spinner handle the
                    // tap as a normal selection.
                    if (font.path.contains("asset")) {
                        return false;
                    }
                    if (font.typeface != null && (font.path.equals("__DEFAULT__") || new File(font.path).exists())) {
                        return false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!font.browsed) {
                            newImage.setVisibility(View.INVISIBLE);
                            font.browsed = true;
                            // The browsed flag is also saved in preferences, under a key built
                            // from the font id.
                            AppPreferences.setValue("Is_Browsed_Sticker_" + font.id, Boolean.TRUE, App.getInstance());
                        }
                        View rowView = font.view;
                        TextView rowText = (TextView) rowView.findViewById(R.id.material_text_item_text);
                        ProgressBar rowProgress = (ProgressBar) rowView.findViewById(R.id.progress_bar_download);
                        ImageView rowDownload = (ImageView) rowView.findViewById(R.id.font_download_image);
                        ImageView rowCancel = (ImageView) rowView.findViewById(R.id.font_cancel_image);
                        ImageView rowFontImage = (ImageView) rowView.findViewById(R.id.font_image);
                        ContentUpdateTask job = font.download;
                        // a second tap on a running download cancels it
                        if (job != null || font.downloader != null) {
                            // Both kinds of download are cancelled and cleared, and the row goes
                            // back to its download button without starting anything new.
                            if (job != null) {
                                job.cancel();
                                font.download = null;
                            }
                            DownloadTask task = font.downloader;
                            if (task != null) {
                                task.requestCancel();
                                font.downloader = null;
                            }
                            rowDownload.setVisibility(View.VISIBLE);
                            rowCancel.setVisibility(View.INVISIBLE);
                            rowProgress.setVisibility(View.INVISIBLE);
                            return true;
                        }
                        // Downloads only when nothing is running for this font.
                        startFontDownload(tag, spinner, font, selectionCallback, callback, position);
                    }
                    return true;
                }
            });
            Log.d(tag, "font get position = " + position);
            // Records the row so startFontDownload and the touch listener can reach it.
            font.view = itemView;
            return itemView;
        }

        // Shifts the text down so the glyphs are centred when the font is taller than the row
        public final void adjustTextPadding(TextView view) {
            // Does nothing until a row height has been measured.
            if (itemHeight < 0) {
                return;
            }
            Paint.FontMetrics fontMetrics = view.getPaint().getFontMetrics();
            float bottom = fontMetrics.bottom;
            float top = fontMetrics.top;
            int height = itemHeight;
            if (bottom - top > height) {
                float descent = fontMetrics.descent;
                float ascent = fontMetrics.ascent;
                // Example: row height 100, top −50, bottom 60 (span 110), ascent −48 and descent
                // 20 give (100 − 68) / 2 − 2 = 14 pixels of top padding.
                int paddingTop = (height - (int) (descent - ascent)) / 2 - (int) (ascent - top);
                view.setGravity(Gravity.TOP | Gravity.START);
                view.setPadding(view.getPaddingLeft(), paddingTop, 0, 0);
                view.requestLayout();
            }
        }

        /**
         * A linear search that compares paths, not display names. It returns the first match, or
         * −1 when no font has that path.
         */
        public int findFontIndex(String path) {
            for (int i = 0; i < fonts.size(); i++) {
                if (fonts.get(i).path.contentEquals(path)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Ids are plain positions, so they change if the list order changes.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
