/*
 * Drives the editor's main toolbar. It has a scrolling bar of tool buttons that open sub-panels, a
 * movie seek bar that follows playback and selects the clip under the playhead, and a transition
 * picker that replaces the bar while one transition slot is edited. startPlayback opens the picker
 * for a slot. Picks from the lists and drags of the duration bar each become a TransitionCommand
 * handed to the host and replayed through panelTracker, which is rebuilt on every opening. The
 * Apply menu item or stopPlayback closes the picker through closeTransitionPanel. The host is
 * bound in onAttach, and views are looked up in onViewCreated, so most methods assume both have
 * run.
 */
package app.editor.actioneffect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.panel.TitlePanel;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;
import com.en.creative.video.editing.widget.InAppPurchaseLiteDialog;

import app.res.drawable.DevFlags;
import analytics.EventName;
import analytics.FlurryAgentUtils;
import analytics.ParamName;
import app.core.PremiumFeatures;
import app.core.PurchaseManager;
import app.core.ScrollPosition;
import app.effect.model.TransitionItem;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.settings.AppSettings;
import app.timeline.ClipEffect;
import app.timeline.ClipQuery;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TimelineEditor;
import app.timeline.TimelineUnit;
import app.analytics2.Analytics;
import app.movie.controller.AspectRatio;
import app.movie.controller.AspectRatioPopup;
import app.movie.controller.ClipTransitionManager;
import app.movie.controller.EditorFragment;
import app.movie.controller.PlaybackCallback;
import app.movie.controller.SeekBarProgress;
import app.movie.controller.SeekListener;
import ui.editor.playback.ProgressSeekListener;
import app.view.overlay.AutoHideController;
import app.stabilizer.StabilizeController;
import app.sticker.library.CategoryPanel;
import app.sticker.library.TransitionAdapter;
import app.sticker.library.TransitionPanel;
import app.undo.CommandKeeper;
import app.undo.TransitionCommand;
import app.audio.recorder.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the host's playback, timeline and sub-panel listener. The transition picker is open
 * exactly while transitionPanel is VISIBLE, which isReady reports.
 */
public class MainPanel extends EditorFragment implements TimelineCallback, PlaybackHost, PanelCallback
{
   /**
    * Main-thread handler kept for UI work; the code here never posts to it.
    */
   private Handler mainHandler = new Handler(Looper.getMainLooper());
   private MenuItem applyItem, produceItem;
   private View centerView;
   private TextView premiumUsedText;

   /**
    * Static, so one time is shared by every instance and by both menu items. It holds the time of
    * the last click that got through, not the last click seen.
    */
   private volatile static long lastClickTime;

   private final long seekStepUs = 100000L;
   private final int minSeekMax = 1000;
   private final float visibleButtonCount = 5.5f;

   private TextView curPositionText, totalDurationText;
   private SeekBar movieSeekBar;
   private long totalDuration;
   /**
    * Transition duration in µs chosen for the open slot. -1 means none has been chosen yet, and
    * bindTransition then falls back to the model's own duration.
    */
   private long currentTime = -1L;

   private View transitionPanel;
   private RecyclerView transitionsList, recentList, noneList;
   private ViewGroup bottomBar, seekContainer;
   private SeekBar durationSeekBar;
   private TextView durationText;
   private AutoHideController seekController;
   private View durationArea;
   
   private TransitionPanel transitionController;
   private CategoryPanel categoryController;
   private TransitionDurationPanel durationPanel;
   
   /**
    * Pick history for the open slot. startPlayback pushes a None entry, each later pick overwrites
    * the last entry, and closeTransitionPanel hands the list to
    * transitionController.setTransitions.
    */
   private List<TransitionItem> selectedHistory = new ArrayList<>();
   /**
    * The transition last applied to the current slot. It is the "before" value of the next
    * TransitionCommand and the item reselected after returning from another activity.
    */
   private ClipEffect selectedTransition;
   private ClipEffect pendingTransition;
   /**
    * Set when an item is picked, and cleared when the list settles or the user starts dragging.
    * While it is set, scrolling the list does not change the highlighted category.
    */
   private boolean isTransitionOpen = false;
   /**
    * currentTransition is non-null exactly while a slot is bound to the picker; isPlaying reports
    * it. previousTransition keeps the slot that was bound before startPlayback replaced it.
    */
   private PlaybackCallbacks currentTransition, previousTransition;

   private HorizontalScrollView panelScrollView;
   /**
    * Tracks which "new" badges the user has already seen; each button click marks its feature
    * seen.
    */
   private NewFeatureTracker panelState = new NewFeatureTracker();
   private ProgressSeekListener seekBarListener;
   private SeekBarProgress progressTracker;
   /**
    * Undo/redo stack for transition edits. startPlayback replaces it with a fresh instance each
    * time the picker opens, so undo never reaches edits from an earlier opening.
    */
   private CommandKeeper panelTracker = new CommandKeeper("MainPanel", this);
   private RectF visibleRect;
   /**
    * True from a category-tab tap until the list scroll goes idle. It keeps the scroll listener
    * from re-picking a category from the items passing under the centre.
    */
   private boolean isCategorySwitching = false;
   /**
    * Index in bottomBar of a button to scroll into view once, or -1 for none. setupButtons sets it
    * and scrollToSelected consumes it.
    */
   private int scrollTargetIndex = -1;

   /**
    * Set in onAttach and cleared in onDetach, so callbacks that can arrive later check it for
    * null.
    */
   private MainPanelHost host;

   /**
    * Created lazily by updateEditIndicators from the first non-null project the host returns, then
    * reused for every later indicator refresh.
    */
   private Project project;
   private ClipQuery clipQuery;

   /**
    * Everything this panel needs from the editor screen, on top of the shared controller, playback
    * and model interfaces. onAttach casts the fragment controller to it.
    */
   public interface MainPanelHost
           extends EditorController, PlaybackListener, ModelHost
   {
      /**
       * Called with a slot index and that slot's two flags; the result is used as the maximum
       * transition duration in µs.
       */
      long computeDuration(int id, boolean disableLinear, boolean isOverlay);
      void setAspectRatio(int width, int height);
      void duplicateClip();
      AspectRatio getAspectRatio();
      void produce();
      /**
       * Called with (this, false) when the picker closes, before the layout is reattached.
       */
      void setPanelListener(PlaybackHost listener, boolean forward);
      /** Shows the preview at the given timeline segment (clips and transitions alternate). */
      void previewAt(int segmentIndex);
   }

   // ignores a second click within 700 ms
   private static boolean isDoubleClick()
   {
      // Math.abs also rejects a click when the wall clock has moved backwards by less than 700 ms.
      long now = System.currentTimeMillis();
      // Example: clicks at 0, 500 and 800 ms. The first passes, the second is dropped (500 < 700),
      // and the third passes because it is measured from 0, not from the dropped click.
      if(Math.abs(now - lastClickTime) < 700){
         return true;
      }
      lastClickTime = now;
      return false;
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // The cast fails with ClassCastException if the controller does not implement MainPanelHost.
      host = (MainPanelHost)getController();
   }

   @Override
   public void onDetach() {
      super.onDetach();
      host = null;
   }

   @Override
   public int getLayoutId()
   {
      return R.layout.fragment_editor_main_panel;
   }

   @Override
   public int getPanelIndex()
   {
      return R.layout.editor_main_subpanel;
   }

   @Override
   public int getMenuId()
   {
      return R.menu.editor_main_panel;
   }

   @Override
   public int getTitleRes()
   {
      // The toolbar title switches to the transition title while the picker is visible.
      if(isReady()) return R.string.panel_main_transition_toolbar_title;
      return R.string.panel_main_toolbar_title;
   }

   @Override
   public Class<MainPanelHost> getControllerClass()
   {
      return MainPanelHost.class;
   }

   public boolean isEditingEnabledState()
   {
      // Three cases: with the button bar enabled the pane touch listener is removed and false is
      // returned; with the picker open the slot is unbound and false is returned; otherwise true
      // is returned.
      if(isEditingEnabled()){
         host.setPaneTouchListener(null);
         return false;
      }
      else if(isReady()){
         // Dropping the bound slot here makes isPlaying false while the picker view stays visible.
         currentTransition = null;
         return false;
      }
      else{
         return true;
      }
   }

   @Override
   public boolean isEditingEnabled()
   {
      // The bar's enabled flag doubles as the mode switch: startPlayback disables it and
      // stopPlayback enables it again.
      return bottomBar.isEnabled();
   }

   @Override
   public void onViewCreated(View view, Bundle savedState)
   {
      super.onViewCreated(view, savedState);
      // Every view lookup happens here, so callers such as isEditingEnabled and
      // updateSeekBarValues need this method to have run first.
      panelScrollView = (HorizontalScrollView) findViewById2(R.id.mainPanelScrollView);
      bottomBar = (ViewGroup) findViewById2(R.id.mainPanelBottomBar);
      seekContainer = (ViewGroup) findViewById2(R.id.mainPanelSeekContainer);
      transitionsList = (RecyclerView) findViewById2(R.id.mainPanelTransitions);
      recentList = (RecyclerView) findViewById2(R.id.mainPanelTransitionRecent);
      noneList = (RecyclerView) findViewById2(R.id.mainPanelNoneTransition);
      
      // Must run after bottomBar is found. setupDurationPanel also needs the host, which onAttach
      // has already set.
      setupButtons();
      setupDurationPanel();
      
      transitionPanel = findViewById2(R.id.mainPanelTransitionPanel);
      transitionPanel.setContentDescription("[AID]Edit_TransitionPanel");
      centerView = findViewById2(R.id.centerVertical);
      
      premiumUsedText = (TextView) findViewById2(R.id.premiumContentUsedView);

      (transitionController = new TransitionPanel(transitionsList, recentList, noneList)
      {
         // Handles a tap in any of the three transition lists. It syncs list and category state,
         // previews the pick on the bound slot, and records an undoable command. The flags are set
         // before the early returns, so a tap with no bound slot still suppresses category
         // tracking and marks the panel ready.
         @Override
         public void onTransitionSelected(RecyclerView parent, int pos, TransitionAdapter.TransitionViewHolder item)
         {
            isTransitionOpen = true;
            ready = true;

            if(currentTransition == null) return;
            if(host == null) return;

            TransitionItem unit = item.getTransitionUnit();
            // A null unit or a unit without settings gives a null model, which the command and the
            // hints treat as "None".
            ClipEffect model = (unit != null) ? unit.getSettings() : null;

            // updateSelection must run before updateTransitionState, because the latter clears the
            // other lists' highlights and rebinds the duration panel to the new pick.
            updateSelection(parent, item);
            updateTransitionState(parent, unit);

            // Captured for the undo hint, so that undoing still names the transition picked here
            // rather than the one restored.
            final ClipEffect picked = model;
            // The new model is the redo value and selectedTransition is the undo value; the same
            // slot is passed for both sides.
            TransitionCommand command = new TransitionCommand(model, selectedTransition, currentTransition, currentTransition){
               @Override public void applyTrack(ClipEffect model, PlaybackCallbacks controller, boolean isUndoAction)
               {
                  // Undo or redo can run after the panel has detached or the slot has gone, so
                  // both are checked.
                  if(controller == null || host == null) return;

                  controller.refreshState();
                  controller.onClickPre(model, getContentView());
                  // Previews the edited transition only while the picker is open. Example: slot
                  // index 3 maps to segment 6.
                  if(isReady()){
                     host.previewAt(controller.getIndex() * 2);
                  }
                  // Undo names the pick made in this handler; redo names the model being applied.
                  if(isUndoAction){
                     String name = (picked != null)
                             ? picked.effect.getLocalizedName()
                             : getString(R.string.FX_None);
                     showHint(String.format(getString(R.string.undo_string_transition), name));
                  }
                  else{
                     String name = (model != null)
                             ? model.effect.getLocalizedName()
                             : getString(R.string.FX_None);
                     showHint(String.format(getString(R.string.redo_string_transition), name));
                  }
                  // Applying a transition can change which premium features the project uses, so
                  // the badge is re-evaluated after every undo and redo.
                  refreshPremiumBadge();
               }
            };
            // The host runs the command and keeps it on the undo stack through this panel's
            // CommandKeeper.
            host.onSelectEffect(command);
            // Stores a copy of the pick, so the next command's "before" value is this pick and not
            // the instance that was handed to the slot.
            selectedTransition = (model != null) ? model.copy() : null;
         }

         // Keeps the category tabs in step with the list that was tapped. A pick in the main list
         // centres it and selects its category. A pick in the None list clears the category. A
         // pick in the recent list leaves the tabs alone.
         private void updateSelection(RecyclerView parent, TransitionAdapter.TransitionViewHolder item)
         {
            // The flag arguments to scrollTo are passed as the TransitionPanel API expects; they
            // are not interpreted here.
            if(parent == transitionsList){
               transitionController.scrollTo(item.getAdapterPosition(), true, false);
               TransitionItem unit = item.getTransitionUnit();
               if(unit == null) return;

               categoryController.selectCategory(unit.getCategory());
            }
            else if(parent == noneList){
               // A null category selects no tab.
               categoryController.selectCategory(null);
            }
         }

         // A null unit returns before anything changes, including history and preview.
         private void updateTransitionState(RecyclerView parent, final TransitionItem unit)
         {
            if(unit == null) return;

            // Picks from the main or recent list clear the effect highlight, and a pick from the
            // None list clears the list selections, so only one list shows a choice.
            if(parent == transitionsList || parent == recentList){
               transitionController.clearEffectSelection();
            }
            else if(parent == noneList){
               transitionController.clearSelections();
            }

            // Overwrites the None placeholder pushed by startPlayback, or the previous pick, so
            // the history holds one entry per open slot. With an empty history nothing is
            // recorded.
            if(selectedHistory.size() > 0){
               selectedHistory.remove(selectedHistory.size() - 1);
               selectedHistory.add(unit);
            }

            currentTransition.refreshState();

            ClipEffect model = unit.getSettings();
            // The duration controls are enabled only for a non-null model whose isNotTransition is
            // true.
            durationArea.setEnabled(canApplyTransition(model));
            // Recomputes the slot's maximum duration. currentTime goes in as the requested
            // duration, so a length the user already chose is kept and clamped, and -1 falls back
            // to the model's own length.
            long duration = host.computeDuration(currentTransition.getIndex(), currentTransition.isPre(), currentTransition.isPost());
            durationPanel.bindTransition(duration, currentTime, model);
            // The slot gets a copy, so later duration edits on the duration panel's model do not
            // leak into this preview.
            currentTransition.onClickPre((model != null) ? model.copy() : null, getContentView());
            refreshPremiumBadge();
         }
      })
      .addScrollListener(scrollListener);

      // Tab taps switch the visible list and scroll it to the chosen category.
      categoryController = new CategoryPanel((RecyclerView) findViewById2(R.id.mainPanelTransitionCategory)){
         @Override
         public void onCategoryChanged(int index, String category) {
            // Set first so the scroll this tap causes does not feed a different category back
            // through the scroll listener; the listener clears it when scrolling goes idle.
            isCategorySwitching = true;
            // "Recent" is a pseudo-category that swaps in the recent list instead of scrolling the
            // main list.
            if(category.equals("Recent")) {
               updateListVisibility(true);
               categoryController.selectCategory("Recent");
            }
            else {
               updateListVisibility(false);
               int position = transitionController.indexOfTransition(category);
               // Jumps the main list to the index that indexOfTransition reports for this
               // category.
               transitionController.selectPage(position);
            }
         }
      };
      
      movieSeekBar = (SeekBar) findViewById2(R.id.mainPanelMovieSeekBar);
      curPositionText = (TextView) findViewById2(R.id.mainPanelMovieCurPosition);
      totalDurationText = (TextView) findViewById2(R.id.mainPanelMovieTotalDuration);
      // Fills the seek bar from the host's current position and duration, and creates the playback
      // and seek listeners.
      updateSeekBarValues();
      // Restores the toolbar scroll saved before the last tool was opened, or scrolls to a button
      // flagged as new.
      scrollToSelected();
   }

   @Override
   public void onResume()
   {
      // Playback position and duration can change while a tool panel is open, so they are reread
      // on every resume.
      super.onResume();
      updateSeekBarValues();
      updateTransitionButtonState();
      // The tool buttons follow the selected clip each time the panel shows, on opening and on
      // coming back from a tool.
      host.onIndexChanged(host.getSelectedIndex());
   }
   
   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

   /**
    * Wires every button to the shared click listener, sets their "new" badges, and gives them all
    * one width.
    */
   private void setupButtons()
   {
      // Only posts the sizing work, which reads text sizes after this method finishes.
      scheduleAutoSize();

      // isEditorButtonVisible runs for every child because it also shows or hides that child's
      // badge. The feature checks after the && are skipped when it returns false.
      for(int n = 0; n < bottomBar.getChildCount(); n++){
         View view = bottomBar.getChildAt(n);
         view.setOnClickListener(panelClickListener);

         NewFeatureTracker.NewFeatureId feature = NewFeatureTracker.NewFeatureId.PANEL_SCROLL_TO_NEW;
         // When the PANEL_SCROLL_TO_NEW feature is pinned and unseen, a button with a visible
         // badge becomes the scroll target and the feature is marked seen.
         if(isEditorButtonVisible(view) && feature.isPinned() && panelState.isUnseen(feature)){
            panelState.markSeen(feature);
            scrollTargetIndex = n;
         }
      }

      // Example: a 1080 px screen gives round(1080 / 5.5) = 196 px per button, so five and a half
      // buttons fit across.
      int size = Math.round(EditorFragment.getScreenWidth() / 5.5f);

      // The width is set on every child, including those that are GONE, so they match once shown.
      for(int n = 0; n < bottomBar.getChildCount(); n++){
         View view = bottomBar.getChildAt(n);
         ViewGroup.LayoutParams params = view.getLayoutParams();
         params.width = size;
         view.setLayoutParams(params);
      }
   }

   /**
    * Maps a button to its feature, shows the button's "new" badge when that feature is pinned and
    * unseen, and returns whether the badge is shown. Buttons in the isAlwaysVisibleButton set
    * always get the badge and are shown only to internal users, yet the method returns false for
    * them.
    */
   private boolean isEditorButtonVisible(View view)
   {
      // Buttons without a case keep NOTHING.
      NewFeatureTracker.NewFeatureId category = NewFeatureTracker.NewFeatureId.NOTHING;
      switch (view.getId()){
         case R.id.mainPanelTrimButton:
            category = NewFeatureTracker.NewFeatureId.TRIM;
            break;
         case R.id.mainPanelAxButton:
            category = NewFeatureTracker.NewFeatureId.ACTION;
            break;
         case R.id.mainPanelCaButton:
         case R.id.mainPanelColorFilterButton:
         case R.id.mainPanelAdjustmentButton:
            category = NewFeatureTracker.NewFeatureId.COLOR;
            break;
         case R.id.mainPanelTitleButton:
            category = NewFeatureTracker.NewFeatureId.TITLE;
            break;
         case R.id.mainPanelStickerButton:
            category = NewFeatureTracker.NewFeatureId.STICKER;
            break;
         case R.id.mainPanelAudioButton:
         case R.id.mainPanelAudioMixerButton:
         case R.id.mainPanelVolumeButton:
            category = NewFeatureTracker.NewFeatureId.AUDIO;
            break;
         case R.id.mainPanelAudioTrackButton:
            category = NewFeatureTracker.NewFeatureId.AUDIO_TRACK;
            break;
         case R.id.mainPanelSoundButton:
            category = NewFeatureTracker.NewFeatureId.SOUND;
            break;
         case R.id.mainPanelVideoEffectButton:
            category = NewFeatureTracker.NewFeatureId.VIDEO_FX;
            break;
         case R.id.mainPanelDuplicateButton:
            category = NewFeatureTracker.NewFeatureId.DUPLICATE;
            break;
         case R.id.mainPanelStabilizeButton:
            category = NewFeatureTracker.NewFeatureId.STABILIZER;
            break;
         case R.id.mainPanelSharpnessButton:
            category = NewFeatureTracker.NewFeatureId.SHARPNESS;
            break;
         case R.id.mainPanelKenBurnButton:
            category = NewFeatureTracker.NewFeatureId.KEN_BURNS;
            break;
         case R.id.mainPanelSkinSmoothButton:
            category = NewFeatureTracker.NewFeatureId.SKIN_SMOOTH;
            break;
         case R.id.mainPanelInstafillButton:
            category = NewFeatureTracker.NewFeatureId.INSTA_FILL;
            break;
         default:
            break;
      }

      // r drives the badge; the return value additionally excludes the isAlwaysVisibleButton set.
      boolean r = category.isPinned() && panelState.isUnseen(category);
      // For these ids the badge is forced on, and the button itself is GONE unless DevFlags
      // reports an internal user.
      if(isAlwaysVisibleButton(view.getId())){
         r = true;
         view.setVisibility(DevFlags.isInternalUser() ? View.VISIBLE : View.GONE);
      }

      view.findViewById(R.id.mainPanelNew).setVisibility(r ? View.VISIBLE : View.GONE);

      // Equivalent to r && !isAlwaysVisibleButton(id), and always false for that set because r was
      // forced true.
      return !(!r || isAlwaysVisibleButton(view.getId()));
   }

   /**
    * The four ids that isEditorButtonVisible and resetButtonVisibility show only to internal
    * users, despite the method's name.
    */
   private static boolean isAlwaysVisibleButton(int id)
   {
      return (id == R.id.mainPanelRatioButton)
              || (id == R.id.mainPanelAudioButton)
              || (id == R.id.mainPanelCaButton)
              || (id == R.id.mainPanelSharpnessButton);
   }
   
   /**
    * The host supplies the view holding the duration controls. It starts hidden and is shown only
    * while the picker is open.
    */
   private void setupDurationPanel()
   {
      // Uses host in onViewCreated, which is safe to rely on only because onAttach has already set
      // it.
      View parentView = host.getViewSource();
      parentView.setVisibility(View.GONE);
      durationArea = parentView.findViewById(R.id.mainTransitionDuration);
      durationPanel = new TransitionDurationPanel(parentView);
   }
   
   /**
    * Null, the "None" transition, never allows the duration controls. Otherwise the model's
    * isNotTransition decides.
    */
   private boolean canApplyTransition(ClipEffect model)
   {
      if(model == null) return false;
      return model.isNotTransition();
   }

   /**
    * Opens the sub-panel or action for the tapped button, marks its feature seen, and logs the
    * click under a panel name.
    */
   private final View.OnClickListener panelClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View view)
      {
         // Saved before the tool opens, so scrollToSelected can put the button bar back where it
         // was when this panel returns.
         saveScrollPosition();

         String panelName = "main_panel";
         NewFeatureTracker.NewFeatureId state = NewFeatureTracker.NewFeatureId.NOTHING;

         // Ids without a case leave panelName as "main_panel" and state as NOTHING, and are still
         // logged.
         switch(view.getId()){
            case R.id.mainPanelRatioButton:
               AspectRatio ar = host.getAspectRatio();
               // Opens the aspect-ratio chooser at the current ratio. A choice goes straight to
               // the host, with no undo entry.
               AspectRatioPopup menu = new AspectRatioPopup(getLayoutInflater())
                  .withAspect(ar.width, ar.height)
                  .setListener(new AspectRatioPopup.OnAspectChangedListener()
                  {
                     @Override
                     public void onAspectChanged(int w, int h) {
                        host.setAspectRatio(w, h);
                     }
                  });
               menu.show(view, Gravity.TOP | Gravity.LEFT, 10, 330);

            // The ratio case falls through into default, which just breaks, so the ratio click is
            // logged as "main_panel" with state NOTHING.
            default:
               break;
            case R.id.mainPanelAudioButton:
               attachPanel(new AudioPanelFragment());
               state = NewFeatureTracker.NewFeatureId.AUDIO;
               panelName = "audio_panel";
               break;
            case R.id.mainPanelAudioTrackButton:
               attachPanel(new AudioTrackPanel());
               state = NewFeatureTracker.NewFeatureId.AUDIO_TRACK;
               panelName = "audio_track_panel";
               break;
            case R.id.mainPanelAxButton:
               attachPanel(new ActionEffectPanel());
               state = NewFeatureTracker.NewFeatureId.ACTION;
               panelName = "action_panel";
               break;
            case R.id.mainPanelCaButton:
               attachPanel(new ColorAdjustFragment());
               state = NewFeatureTracker.NewFeatureId.COLOR;
               panelName = "color_panel";
               break;
            case R.id.mainPanelColorFilterButton:
               attachPanel(new ColorFilterPanel());
               state = NewFeatureTracker.NewFeatureId.COLOR;
               panelName = "color_filter_panel";
               break;
            case R.id.mainPanelAdjustmentButton:
               attachPanel(new AdjustmentPanel());
               state = NewFeatureTracker.NewFeatureId.COLOR;
               panelName = "adjustment_panel";
               break;
            case R.id.mainPanelTitleButton:
               attachPanel(new TitlePanel());
               state = NewFeatureTracker.NewFeatureId.TITLE;
               panelName = "title_panel";
               break;
            case R.id.mainPanelStickerButton:
               attachPanel(new StickerPanelFragment());
               state = NewFeatureTracker.NewFeatureId.STICKER;
               panelName = "sticker_panel";
               break;
            case R.id.mainPanelTrimButton:
               attachPanel(new TrimPanelFragment());
               panelName = "trim_panel";
               state = NewFeatureTracker.NewFeatureId.TRIM;
               break;
            case R.id.mainPanelVolumeButton:
               attachPanel(new VolumePanel());
               panelName = "volume_panel";
               state = NewFeatureTracker.NewFeatureId.AUDIO;
               break;
            case R.id.mainPanelAudioMixerButton:
               attachPanel(new AudioMixerPanel());
               panelName = "audio_mixer_panel";
               state = NewFeatureTracker.NewFeatureId.AUDIO;
               break;
            case R.id.mainPanelSoundButton:
               attachPanel(new SoundPanel());
               panelName = "sound_panel";
               state = NewFeatureTracker.NewFeatureId.SOUND;
               break;
            case R.id.mainPanelVideoEffectButton:
               attachPanel(new VideoEffectPanel());
               panelName = "video_effect_panel";
               state = NewFeatureTracker.NewFeatureId.VIDEO_FX;
               break;
            case R.id.mainPanelDuplicateButton:
               // Acts at once instead of opening a panel, and hides this button's badge directly.
               host.duplicateClip();
               state = NewFeatureTracker.NewFeatureId.DUPLICATE;
               panelName = "duplicate_clip";
               view.findViewById(R.id.mainPanelNew).setVisibility(View.GONE);
               break;
            case R.id.mainPanelStabilizeButton:
               // Playback is paused before analysis. If the selected unit is not a MediaClip, the
               // click returns here without marking the feature or logging.
               host.pausePlayback();
               final StabilizeController stabilizer = StabilizeController.getInstance();
               final TimelineUnit unit = host.getSelectedUnit(true);
               // The unit and clip are read before the async call, so the panel opens for the clip
               // that was selected at the time of the tap.
               if(unit == null || unit.getClip() == null || !(unit.getClip() instanceof MediaClip))
                  return;
               final MediaClip clip = (MediaClip)unit.getClip();
               final boolean withModel = clip.getStabilization() != null;
               // The panel opens only from onSuccess. onFailure does nothing, so a failed analysis
               // opens nothing, though the click below is still logged.
               stabilizer.stabilize(clip, true, new Callback<String, Void>(){
                  @Override public void onFailure(Void aVoid) {}
                  // withModel records whether the clip already had stabilization before this call,
                  // so the panel can tell editing from creating.
                  @Override public void onSuccess(String s) {
                     StabilizePanel panel = new StabilizePanel();
                     panel.setClip(unit, withModel);
                     attachPanel(panel);
                  }
               }, null);
               panelName = "stabilize_panel";
               state = NewFeatureTracker.NewFeatureId.STABILIZER;
               break;
            case R.id.mainPanelColorSelectorButton:
               attachPanel(new ColorPickerPanel());
               panelName = "colorboard_color_selector_panel";
               break;
            case R.id.mainPanelCBEditButton:
               attachPanel(new DurationPanel());
               panelName = "colorboard_duration_panel";

               break;
            case R.id.mainPanelSharpnessButton:
               attachPanel(new SharpnessPanel());
               state = NewFeatureTracker.NewFeatureId.SHARPNESS;
               panelName = "sharpness_panel";
               break;
            case R.id.mainPanelKenBurnButton:
               attachPanel(new KenBurnsPanel());
               state = NewFeatureTracker.NewFeatureId.KEN_BURNS;
               panelName = "ken_burns_panel";
               break;
            case R.id.mainPanelSkinSmoothButton:
               attachPanel(new SkinSmoothPanel());
               state = NewFeatureTracker.NewFeatureId.SKIN_SMOOTH;
               panelName = "skin_smooth_panel";
               break;
            case R.id.mainPanelInstafillButton:
               attachPanel(new InstaFillPanel());
               state = NewFeatureTracker.NewFeatureId.INSTA_FILL;
               panelName = "instafill_panel";
               break;
         }

         // Marking NOTHING is harmless for buttons without a feature. This runs before the panel's
         // own view exists.
         panelState.markSeen(state);
         Map<FlurryAgentUtils.ParamKey, String> params = new HashMap<>();
         params.put(ParamName.PANEL_NAME, panelName);
         // Sends the same panelName to both analytics services.
         FlurryAgentUtils.logEvent2(EventName.PANEL_CLICK, params);
         Analytics.sendScreenView(panelName, getClass(), getContext());
      }
   };

   /**
    * Gives all button labels one auto-size range, whose largest size is the smallest current label
    * size, so they shrink together to fit.
    */
   @SuppressLint("RestrictedApi")
   private void applyAutoSizeText()
   {
      // Despite its name this ends as the smallest label size found. -1 means none was found yet.
      float maxSize = -1;
      for(int n = 0; n < bottomBar.getChildCount(); n++){
         View parent = bottomBar.getChildAt(n);
         TextView text = (TextView)parent.findViewById(R.id.mainPanelButtonText);
         if(text != null){
            // Example: labels of 36, 32 and 40 px give 32, which becomes the upper bound of the
            // auto-size range.
            if(text.getTextSize() < maxSize || maxSize < 0){
               maxSize = text.getTextSize();
            }
         }
      }
      // Skipped when no label was found (maxSize stays -1). The platform call is used on Android O
      // and later, and the compat call on older releases.
      for(int n = 0; n < bottomBar.getChildCount(); n++){
         View parent = bottomBar.getChildAt(n);
         TextView view = (TextView)parent.findViewById(R.id.mainPanelButtonText);
         // Range from t2dp up to maxSize, in steps of t1dp, all in pixels.
         if(maxSize > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            view.setAutoSizeTextTypeUniformWithConfiguration(
                    (int)App.getAppResources().getDimension(R.dimen.t2dp),
                    (int)maxSize,
                    (int)App.getAppResources().getDimension(R.dimen.t1dp),
                    TypedValue.COMPLEX_UNIT_PX);
         }
         else if(maxSize > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            // The compat call throws IllegalArgumentException on an invalid range, for example
            // when t2dp exceeds maxSize; that case is ignored and the label keeps its size.
            try{
               TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                       view,
                       (int)App.getAppResources().getDimension(R.dimen.t2dp),
                       (int)maxSize,
                       (int)App.getAppResources().getDimension(R.dimen.t1dp),
                       TypedValue.COMPLEX_UNIT_PX);
            }
            catch(IllegalArgumentException e){
            }
         }
      }
   }

   /**
    * Auto-sizing applies only when DevFlags reports an internal user.
    */
   private void scheduleAutoSize()
   {
      if(!DevFlags.isInternalUser()) return;
      // Posted so it runs after the current layout pass, when every button and label is in place.
      bottomBar.post(() -> applyAutoSizeText());
   }

   /**
    * Recreated by every updateSeekBarValues, so this returns the tracker for the latest duration.
    */
   @Override
   public PlaybackCallback getPlaybackListener()
   {
      return progressTracker;
   }

   /**
    * Pushes the selected transition to the bound slot only when the resize reaches 1.0.
    * Intermediate values, and a null selection, do nothing.
    */
   @Override
   public SeekListener getResizeListener()
   {
      return new SeekListener()
      {
         @Override
         public void onProgressChanged(float progress, boolean fromUser, boolean isFinal)
         {
            if(progress == 1.0f){
               if(selectedTransition == null) return;
               notifyTransitionChanged(selectedTransition);
            }
         }
      };
   }

   /**
    * Example: at 15 s of a 60 s movie with a bar max of 1000, progress is round(0.25 * 1000) =
    * 250.
    */
   @Override
   public void onSeek(long time)
   {
      // Same µs-to-step scaling as updateSeekBarValues, using the totalDuration cached there.
      int pos = Math.round(time * 1.0f / totalDuration * movieSeekBar.getMax());
      movieSeekBar.setProgress(pos);
   }

   @Override
   public CommandKeeper getCommandKeeper()
   {
      return panelTracker;
   }

   /**
    * Undo and redo are ignored after detach. Each one replays the matching
    * TransitionCommand.applyTrack through panelTracker.
    */
   @Override
   public void onUndo()
   {
      if(host != null){
         if(panelTracker != null){
            panelTracker.undo();
         }
      }
   }

   @Override
   public void onRedo()
   {
      if(host != null){
         if(panelTracker != null){
            panelTracker.redo();
         }
      }
   }

   /**
    * Called when the host reattaches this layout, for example after the picker closes, so the bars
    * pick up the new duration.
    */
   @Override
   public void onAttachPanel()
   {
      updateSeekBarValues();
   }

   /**
    * Switches the bar to the buttons for a video clip: action, volume and stabilize are shown and
    * Ken Burns is hidden. Indicators refresh every time, but the layout changes only when the
    * action button was hidden.
    */
   @Override
   public void showActionButtons()
   {
      View axButton = bottomBar.findViewById(R.id.mainPanelAxButton);
      View kenBurnsButton = bottomBar.findViewById(R.id.mainPanelKenBurnButton);
      View volumeButton = bottomBar.findViewById(R.id.mainPanelVolumeButton);
      View stabilizeButton = bottomBar.findViewById(R.id.mainPanelStabilizeButton);
      updateEditIndicators();
      if(axButton.getVisibility() != View.VISIBLE){
         // Leaves the colorboard edit menu first if it is showing, otherwise its buttons would
         // stay mixed with these.
         resetButtonVisibility();
         
         kenBurnsButton.setVisibility(View.GONE);
         axButton.setVisibility(View.VISIBLE);
         axButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_up));
         volumeButton.setVisibility(View.VISIBLE);
         stabilizeButton.setVisibility(View.VISIBLE);
         volumeButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_up));
      }
   }

   /**
    * The mirror case for a clip that gets Ken Burns: action, volume and stabilize are hidden and
    * only the Ken Burns button is shown and animated.
    */
   @Override
   public void showKenBurnsButton()
   {
      View axButton = bottomBar.findViewById(R.id.mainPanelAxButton);
      View kenBurnsButton = bottomBar.findViewById(R.id.mainPanelKenBurnButton);
      View volumeButton = bottomBar.findViewById(R.id.mainPanelVolumeButton);
      View stabilizeButton = bottomBar.findViewById(R.id.mainPanelStabilizeButton);
      updateEditIndicators();
      if(kenBurnsButton.getVisibility() != View.VISIBLE){
         resetButtonVisibility();

         axButton.setVisibility(View.GONE);
         volumeButton.setVisibility(View.GONE);
         stabilizeButton.setVisibility(View.GONE);
         kenBurnsButton.setVisibility(View.VISIBLE);
         kenBurnsButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_up));
      }
   }

   /**
    * Hands a model to the bound slot's onClickPost. This does nothing when no slot is bound.
    */
   public void notifyTransitionChanged(ClipEffect model)
   {
      // Read into a local once, so a concurrent clear of currentTransition cannot null it between
      // the check and the call.
      final ClipTransitionManager.TransitionActions panel = currentTransition;
      if(panel == null) return;
      panel.onClickPost(model, getContentView());
   }

   /**
    * Reads duration and position from the host, rebuilds both seek listeners, and rescales the
    * movie bar.
    */
   private void updateSeekBarValues()
   {
      totalDuration = host.getDuration();
      long time = host.getPosition();
      curPositionText.setText(formatTime(time));
      totalDurationText.setText(formatTime(totalDuration));
      // Must come before setOnSeekBarChangeListener, since it creates the seekBarListener attached
      // next.
      setupSeekBars();
      movieSeekBar.setOnSeekBarChangeListener(seekBarListener);
      // One step per 100 ms of movie, but never fewer than 1000 steps. Example: 30 s gives
      // max(300, 1000) = 1000 steps, and 5 min gives 3000 steps of 100 ms.
      int seekBarMax = (int)Math.max(totalDuration / 100000, 1000);
      movieSeekBar.setMax(seekBarMax);
      // A zero duration makes this float division NaN or infinite. Math.round turns NaN into 0,
      // and infinity into Integer.MAX_VALUE, which SeekBar clamps to its max.
      movieSeekBar.setProgress(Math.round(1.0f * time / totalDuration * seekBarMax));
   }

   /**
    * Builds the playback-to-bar tracker and the bar-to-host seek listener. Both are bound to the
    * current movie bar and duration.
    */
   private void setupSeekBars()
   {
      // Mirrors every playback, seek and buffer update onto the external duration bar that
      // bindSeekBar attached, if there is one.
      progressTracker = new SeekBarProgress(movieSeekBar)
      {
         @Override
         public void onProgress(long time, long progress)
         {
            super.onProgress(time, progress);
            refreshProgress();
         }

         @Override
         public void onSeek(long time, long progress)
         {
            super.onSeek(time, progress);
            refreshProgress();
         }

         @Override
         public void onBuffer(long time, long progress)
         {
            super.onBuffer(time, progress);
            refreshProgress();
         }

         // progress here is the field kept by SeekBarProgress.
         private void refreshProgress()
         {
            if(durationSeekBar != null){
               durationSeekBar.setProgress(progress);
            }
         }
      };

      // Shared by the movie bar and any bar passed to bindSeekBar, so dragging either one seeks
      // and updates the same labels.
      seekBarListener = new ProgressSeekListener(host, totalDuration)
      {
         @SuppressLint("SetTextI18n")
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
         {
            super.onProgressChanged(seekBar, progress, fromUser);
            // this.progress is the position in µs that the base class derives from the bar step.
            curPositionText.setText(formatTime(this.progress));
            // The bar follows the playhead, moved by the user or by playback, and the clip under
            // it is the one the tools edit. A step of the bar is coarser than the playhead, so
            // where the bar stands on the playhead's step, the playhead itself picks the clip.
            long playhead = host.getPosition();
            // Example: 60 s at 1000 steps gives a step of 60 ms. A playhead 10 ms from the bar's
            // time passes (10 000 * 1000 <= 60 000 000), so the playhead's own time selects the
            // clip.
            selectClipAt(Math.abs(playhead - this.progress) * seekBar.getMax() <= totalDuration ? playhead : this.progress);
            // The external label shows "position/total", the same pair bindSeekBar sets on
            // binding.
            if(durationText != null){
               durationText.setText(formatTime(this.progress) + "/" + formatTime(totalDuration));


            }
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar)
         {
            super.onStartTrackingTouch(seekBar);
            // A user drag keeps the auto-hidden controls shown. Releasing re-arms the hide timer.
            if(seekController != null)
            seekController.show();
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar)
         {
            super.onStopTrackingTouch(seekBar);
            if(seekController != null)
            seekController.show().scheduleAutoHide();
         }
      };
   }

   /**
    * Clicks every direct child of the bar whose id matches, running the normal click path with its
    * logging. This does nothing before onViewCreated.
    */
   public void clickButtonById(int id)
   {
      if(bottomBar == null) return;
      for(int n = 0; n < bottomBar.getChildCount(); n++){
         View parent = bottomBar.getChildAt(n);
         if(parent.getId() == id){
            parent.performClick();
         }
      }
   }

   /** Selects the main track's clip under time (µs): the last one that begins at or before it. */
   private void selectClipAt(long time)
   {
      // Clip indices are in host terms; onIndexChanged fires only when the index actually changes.
      if(host == null) return;
      // time + 1 lets a clip that begins exactly at time count, and - 1 turns a count into an
      // index. When no clip counts, Math.max gives index 0.
      int index = Math.max(0, TimelineEditor.countClipsBefore(host.getVideoSize(), 0, time + 1) - 1);
      if(index != host.getSelectedIndex()) host.onIndexChanged(index);
   }

   /**
    * Stores the horizontal scroll of the button bar in the host's model store under the key
    * "MainPanel".
    */
   private void saveScrollPosition()
   {
      int x = panelScrollView.getScrollX();
      ScrollPosition position = new ScrollPosition(0, x);
      host.setModel(position, "MainPanel");
   }

   /**
    * On the next frame, either centres the button flagged as new or restores the saved scroll. The
    * flagged button wins when both exist.
    */
   private void scrollToSelected()
   {
      final ScrollPosition position = host.getModel("MainPanel");
      if(scrollTargetIndex >= 0){
         panelScrollView.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Offset centres a t70dp-wide button. Example: with a 1080 px screen and t70dp =
               // 210 px, the offset is 435, so a child at left 1500 scrolls to 1065.
               int offset = (int)(App.getDisplayInfo().getScreenWidth() - App.getAppResources().getDimension(R.dimen.t70dp)) / 2;
               View child = ((LinearLayout)panelScrollView.getChildAt(0)).getChildAt(scrollTargetIndex);
               if(child != null){
                  int x = child.getLeft() - offset;
                  panelScrollView.smoothScrollTo(x, 0);
                  // Cleared only when the child exists, so a missing child leaves the target for a
                  // later call.
                  scrollTargetIndex = -1;
               }
            }
         });
      }
      else if(position != null){
         // position is captured as final for the posted runnable; the scroll happens after layout
         // so the saved x can be reached.
         panelScrollView.post(new Runnable()
         {
            @Override
            public void run()
            {
               panelScrollView.smoothScrollTo(position.getScrollX(), 0);
            }
         });
      }
      else{
         panelScrollView.post(() -> {});
      }
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      super.onCreateOptionsMenu(menu, inflater);
      // Kept so startPlayback and stopPlayback can swap Apply and Produce, and stopPlayback can
      // pass applyItem back into this method.
      applyItem = menu.findItem(R.id.editorMenuApply);

      produceItem = menu.findItem(R.id.editorMenuProduce);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      super.onOptionsItemSelected(item);
      switch(item.getItemId()){
         case R.id.editorMenuApply:
            // Both items share isDoubleClick, so Apply followed by Produce within 700 ms drops the
            // second one.
            if(isDoubleClick())
               return true;

            // Apply acts only while the picker is visible; otherwise the click is consumed with no
            // effect.
            if(isReady()){
               // The lite purchase dialog appears only when remote config enables it and
               // canShowLitePurchase holds. Its listener then closes the picker on reject or on
               // purchase.
               if(RemoteConfig.getBoolean(RemoteConfigKey.SHOW_IAPLITE_PAGE)
                       && canShowLitePurchase()){
                  InAppPurchaseLiteDialog dialog = new InAppPurchaseLiteDialog();
                  Bundle bundle = new Bundle();
                  bundle.putString("EXTRA_CONTENT", getResources().getString(R.string.try_premium_transition));
                  bundle.putBoolean("HIDE_FEATURE_VIEW", true);
                  bundle.putInt("EXTRA_LAUNCH_IAP_REASON", 24);
                  dialog.setArguments(bundle);
                  // The host runs the purchase flow; liteDialogListener decides what happens to
                  // the picker afterwards.
                  dialog.setPurchaseFlow(host);
                  dialog.setListener(liteDialogListener);
                  dialog.show(getFragmentManager(), "InAppPurchaseLiteDialog");
               }
               else{
                  // Without the dialog, Apply closes the picker at once with the picks as they
                  // stand.
                  closeTransitionPanel();
               }
            }
            return true;

         case R.id.editorMenuProduce:
            if(isDoubleClick())
               return true;
            // Produce goes straight to the host.
            host.produce();
            return true;

         default:
            return false;
      }
   }

   /**
    * Binds a transition slot to the picker and shows it. If the picker is already open, only the
    * selection and duration state are rebound and the model is pushed to the slot. Otherwise the
    * button bar is swapped for the picker and a new undo stack is started.
    */
   @Override
   public void startPlayback(long time, ClipEffect model, PlaybackCallbacks listener, boolean preview)
   {
      // Suppresses category tracking while the list scrolls to the preselected item.
      isTransitionOpen = true;
      previousTransition = currentTransition;
      currentTransition = listener;
      selectedTransition = model;
      host.showPurchaseDialog(dialogListener);
      // Placeholder history entry for this slot; picks overwrite it and closeTransitionPanel reads
      // it.
      selectedHistory.add(TransitionItem.createNone());
      updateListVisibility(false);
      transitionController.selectItem(model, preview);

      // A null model ("None") uses the app's default transition duration. currentTime takes the
      // same value so later rebinding keeps it.
      long duration = currentTime = model == null
              ? new AppSettings().getTransitionDuration() : model.getDurationUs();
      // time is passed as the maximum duration. Example: time 2 000 000 and duration 3 000 000
      // show 2.0 s, since the panel clamps to the maximum.
      durationPanel.bindTransition(time, duration, model);
      durationArea.setEnabled(canApplyTransition(model));
      
      // The category tab is synced after a 250 ms delay, once the list has had time to move to the
      // selected item.
      transitionPanel.postOnAnimationDelayed(this::refreshCategory, 250L);
      
      // Reopening while already visible skips the toolbar swap and the undo reset.
      if(transitionPanel.getVisibility() == View.VISIBLE){
         notifyTransitionChanged(selectedTransition);
         return;
      }

      // Disabling the bar is what isEditingEnabled reads, so every caller sees the picker mode
      // from here on.
      produceItem.setVisible(false);
      applyItem.setVisible(true);
      bottomBar.setEnabled(false);
      bottomBar.setVisibility(View.INVISIBLE);
      seekContainer.setVisibility(View.INVISIBLE);
      transitionPanel.setVisibility(View.VISIBLE);
      transitionPanel.bringToFront();
      transitionPanel.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_up));
      // Shows the duration controls that setupDurationPanel hid.
      host.getViewSource().setVisibility(View.VISIBLE);
      host.getViewSource().startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_up));

      transitionController.scrollToCenterStart();

      // A fresh stack, so undo cannot step back into edits made in an earlier opening.
      panelTracker = new CommandKeeper("MainPanel", this);

      Map<FlurryAgentUtils.ParamKey, String> params = new HashMap<>();
      params.put(ParamName.PANEL_NAME, "transition_panel");
      FlurryAgentUtils.logEvent2(EventName.PANEL_CLICK, params);
      Analytics.sendScreenView("transition_panel", getClass(), getContext());
   }

   /** A transition slot is being shown in the transition panel. */
   @Override
   public boolean isPlaying()
   {
      return currentTransition != null;
   }

   /**
    * The single test for picker mode used across this class; it is false before onViewCreated.
    */
   @Override
   public boolean isReady()
   {
      if(transitionPanel == null) return false;
      return (transitionPanel.getVisibility() == View.VISIBLE);
   }
   
   /**
    * Attaches an external seek bar, label and auto-hide controller that mirror the movie bar.
    * Passing nulls detaches them from later updates.
    */
   public void bindSeekBar(SeekBar seekBar, TextView durationText, AutoHideController seekController)
   {
      this.durationSeekBar = seekBar;
      this.durationText = durationText;
      this.seekController = seekController;
      
      if(seekBar != null){
         // Copies the movie bar's scale and position, so both bars map steps to the same times.
         seekBar.setMax(movieSeekBar.getMax());
         durationSeekBar.setProgress(movieSeekBar.getProgress());
         // Uses the listener instance current at binding time. updateSeekBarValues later attaches
         // a new instance only to the movie bar.
         durationSeekBar.setOnSeekBarChangeListener(seekBarListener);
      }
      if(this.durationText != null){
         // Built from the movie labels' text, so it matches their current format.
         this.durationText.setText(curPositionText.getText() + "/" + totalDurationText.getText());
      }
   }
   
   /**
    * Closes the picker and restores the button bar. It returns early only when the picker is GONE.
    */
   @Override
   public void stopPlayback()
   {
      if(transitionPanel.getVisibility() == View.GONE) return;
      
      // Runs the Apply path first: the double-click guard, the possible lite dialog, or
      // closeTransitionPanel.
      onOptionsItemSelected(applyItem);
      ready = false;
      updateListVisibility(false);
      // Clears the per-slot pick history, so the next startPlayback starts from its own
      // placeholder.
      selectedHistory.clear();

      produceItem.setVisible(true);
      applyItem.setVisible(false);
      bottomBar.setEnabled(true);
      bottomBar.setVisibility(View.VISIBLE);
      seekContainer.setVisibility(View.VISIBLE);
      // The picker is hidden before its slide-out animation starts.
      transitionPanel.setVisibility(View.GONE);
      transitionPanel.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_down));
      
      // A separate animation instance for the duration controls, so their hide can wait for its
      // end.
      Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.move_down);
      anim.setAnimationListener(new Animation.AnimationListener()
      {
         @Override
         public void onAnimationStart(Animation animation)
         {
         
         }
   
         @Override
         public void onAnimationEnd(Animation animation)
         {
            // Hidden only after the slide finishes, so the view stays visible while it moves down.
            host.getViewSource().setVisibility(View.GONE);
         }
   
         @Override
         public void onAnimationRepeat(Animation animation)
         {
         
         }
      });
      
      host.getViewSource().startAnimation(anim);
   }
   
   /**
    * Commits the picks and hands control back to the host. Afterwards no slot is bound, so
    * isPlaying is false.
    */
   private void closeTransitionPanel()
   {
      // Passes the pick history to the list before the thumbnails refresh, so the refresh uses it.
      transitionController.setTransitions(selectedHistory);
      transitionController.refreshThumbnailList();
      // Stops this panel from receiving the picker callbacks, then has the host attach this layout
      // again.
      host.setPanelListener(this, false);
      host.attachLayout(this);
      currentTransition = null;
   }
   
   /**
    * Highlights the tab for the list's current transition; startPlayback runs it after a delay.
    */
   private void refreshCategory()
   {
      categoryController.selectCategory(transitionController.currentTransitionName());
   }
   
   /**
    * In recent mode only the recent list is visible. Otherwise the main and None lists are.
    * INVISIBLE keeps each list's layout space.
    */
   private void updateListVisibility(boolean isRecentMode)
   {
      RecyclerView parent = transitionsList;
      // Returns before onViewCreated has found the lists.
      if((parent == null) || (recentList == null) || (noneList == null)) return;
      parent.setVisibility(isRecentMode ? View.INVISIBLE : View.VISIBLE);
      recentList.setVisibility(isRecentMode ? View.VISIBLE : View.INVISIBLE);
      noneList.setVisibility(isRecentMode ? View.INVISIBLE : View.VISIBLE);
   }
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      // After the activity with this request code returns, the list is refreshed,
      // selectedTransition is reselected and the category is synced.
      if(requestCode == 20001){
         if(transitionController != null) {
            transitionController.refreshMainList();
            transitionController.selectItem(selectedTransition, false);
            categoryController.selectCategory(transitionController.currentTransitionName());
         }
      }
   }

   /**
    * Outcome of the lite purchase dialog opened from Apply. In both cases the premium label is
    * updated and the picker is closed.
    */
   private final InAppPurchaseLiteDialog.RejectListener liteDialogListener = new InAppPurchaseLiteDialog.RejectListener()
   {
      @Override
      public void onRejected()
      {
         // With no label view, both branches return before closing the picker.
         if(premiumUsedText == null) return;
         premiumUsedText.setVisibility(View.VISIBLE);

         if(transitionController == null) return;
         // Rejecting keeps the premium picks, so the "premium content used" label is shown and the
         // picker closes anyway.
         closeTransitionPanel();
      }

      // After a purchase the label is hidden, the list is refreshed to drop its locks, and the
      // picker closes.
      @Override
      public void onComplete()
      {
         if(premiumUsedText == null) return;
         premiumUsedText.setVisibility(View.INVISIBLE);

         if(transitionController == null) return;
         transitionController.refreshMainList();
         FlurryAgentUtils.logIapPurchasePage(25);
         closeTransitionPanel();
      }
   };

   /**
    * Given to the host on every startPlayback. A completed purchase refreshes both lists while the
    * picker stays open.
    */
   private final InAppPurchaseDialog.PurchaseCallback dialogListener = new InAppPurchaseDialog.PurchaseCallback()
   {
      @Override
      public void onComplete()
      {
         FlurryAgentUtils.logIapPurchasePage(25);
         // The purchase is logged even when the picker's controller no longer exists.
         if(transitionController == null) return;

         transitionController.refreshMainList();
         transitionController.refreshThumbnailList();
      }
   };

   /**
    * Shows the "premium content used" label when the user is not subscribed and the project uses
    * any premium flag. It does nothing without a host or project.
    */
   private void refreshPremiumBadge()
   {
      if(host == null) return;
      // getCanvasSize returns the project whose flags are checked here.
      Project movieProject = host.getCanvasSize();
      if(movieProject == null) return;
      // Flags are recomputed from the project before they are read, so they follow the latest
      // change.
      PremiumFeatures.refreshPremiumFlags(movieProject);
      if(premiumUsedText == null) return;
      premiumUsedText.setVisibility(!PurchaseManager.isSubscribed() && PremiumFeatures.isAnyFlagSet() ? View.VISIBLE : View.GONE);
   }

   /**
    * True when the user is not subscribed and PremiumFeatures.isFlag4Set reports true.
    */
   private boolean canShowLitePurchase()
   {
      return !PurchaseManager.isSubscribed() && PremiumFeatures.isFlag4Set();
   }

   /**
    * Keeps the category tab in step with the transition under the screen centre while the user
    * scrolls the main list.
    */
   private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
   {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
         super.onScrollStateChanged(recyclerView, newState);

         // Programmatic scrolling after a tab tap has settled, so centre tracking resumes.
         if(isCategorySwitching && newState == RecyclerView.SCROLL_STATE_IDLE){
            isCategorySwitching = false;
         }

         // Both idle and the start of a user drag end the post-pick suppression, so a drag
         // straight after a pick is tracked.
         if(isTransitionOpen && newState == RecyclerView.SCROLL_STATE_IDLE){
            isTransitionOpen = false;
         }

         if(isTransitionOpen && newState == RecyclerView.SCROLL_STATE_DRAGGING){
            isTransitionOpen = false;
         }
      }

      // Skipped while either flag is set. Otherwise every visible item is tested against the
      // centre view's screen rect.
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy)
      {
         super.onScrolled(recyclerView, dx, dy);
         // selects the category of the item under the screen center
         if(isCategorySwitching || isTransitionOpen) return;
         // The rect of the centreVertical view marks the screen centre; it is stored in
         // visibleRect for the loop.
         RectF centerRect = getScreenRect(centerView);
         visibleRect = centerRect;
         LinearLayoutManager llm = (LinearLayoutManager)recyclerView.getLayoutManager();
         int start = llm.findFirstVisibleItemPosition(), end = llm.findLastVisibleItemPosition();
         // Each item overlapping the centre selects its category; when several overlap, the last
         // one wins.
         for(int n = start; n <= end; n++){
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(n);
            if(holder == null) continue;
            RectF rect = getScreenRect(holder.itemView);
            // RectF.intersect narrows rect, not visibleRect, so the centre rect stays intact for
            // the next item.
            if(rect.intersect(visibleRect)) {
               String name = transitionController.transitionNameAt(n);
               // Uses the adapter position n, so the category comes from the data and not from the
               // view.
               categoryController.selectCategory(name);
            }
         }
      }

      // Screen-space bounds: on-screen position plus hit-rect size. A null view gives an empty
      // rect, which overlaps nothing.
      private RectF getScreenRect(View view)
      {
         if(view == null) return new RectF();
         Rect rect = new Rect();
         int[] location = new int[2];
         // Only the size of the hit rect is used; its origin is replaced by the on-screen
         // location.
         view.getHitRect(rect);
         view.getLocationOnScreen(location);
         return new RectF(
                 location[0],
                 location[1],
                 location[0] + rect.width(),
                 location[1] + rect.height());

      }
   };

   /**
    * The duration controls are visible exactly when the button bar is disabled, which means picker
    * mode.
    */
   public void updateTransitionButtonState()
   {
      host.getViewSource().setVisibility(isEditingEnabled() ? View.GONE : View.VISIBLE);

   }

   /**
    * Shows a small marker on each tool button whose edit is present on the selected clip, unit or
    * project. Markers use INVISIBLE so the button layout does not shift.
    */
   public void updateEditIndicators()
   {
      if(host == null) return;
      // The project and its ClipQuery are bound once, from the first non-null project. Until then
      // the method returns without touching the markers.
      if(project == null){
         project = host.getCanvasSize();
         if(project == null) return;
         clipQuery = new ClipQuery(project);
      }
      // Clip-level markers read this clip, and unit-level markers (trim, volume) read the selected
      // unit.
      MediaClip clip = host.getCurrentTrackState();
      TimelineUnit selectedUnit = host.getSelectedUnit(false);

      // Every button looked up here has to exist in the layout, or the chained findViewById fails
      // on null.
      bottomBar
              .findViewById(R.id.mainPanelStabilizeButton)
              .findViewById(R.id.mainPanelEditIndicator)
              .setVisibility(clipQuery.hasStabilization(clip) ? View.VISIBLE : View.INVISIBLE);

      bottomBar
              .findViewById(R.id.mainPanelTrimButton)
              .findViewById(R.id.mainPanelEditIndicator)
              .setVisibility(clipQuery.hasRoiUnit(selectedUnit) ? View.VISIBLE : View.INVISIBLE);

      bottomBar
              .findViewById(R.id.mainPanelInstafillButton)
              .findViewById(R.id.mainPanelEditIndicator)
              .setVisibility(clipQuery.hasInstaFillOrRoi(clip) ? View.VISIBLE : View.INVISIBLE);

      bottomBar
              .findViewById(R.id.mainPanelAxButton)
              .findViewById(R.id.mainPanelEditIndicator)
              .setVisibility(clipQuery.hasTimeShift(clip) ? View.VISIBLE : View.INVISIBLE);

      bottomBar
              .findViewById(R.id.mainPanelSkinSmoothButton)
              .findViewById(R.id.mainPanelEditIndicator)
              .setVisibility(clipQuery.hasFaceEffect(clip) ? View.VISIBLE : View.INVISIBLE);
      bottomBar
              .findViewById(R.id.mainPanelTitleButton)
              .findViewById(R.id.mainPanelEditIndicator)
              .setVisibility(clipQuery.hasSecondaryTrackClips() ? View.VISIBLE : View.INVISIBLE);
      bottomBar
              .findViewById(R.id.mainPanelStickerButton)
              .findViewById(R.id.mainPanelEditIndicator)
              .setVisibility(clipQuery.hasPrimaryTrackClips() ? View.VISIBLE : View.INVISIBLE);
      bottomBar
              .findViewById(R.id.mainPanelAudioTrackButton)
              .findViewById(R.id.mainPanelEditIndicator)
              .setVisibility(clipQuery.hasTrackTypeTwo() ? View.VISIBLE : View.INVISIBLE);
      bottomBar
              .findViewById(R.id.mainPanelVolumeButton)
              .findViewById(R.id.mainPanelEditIndicator)
              .setVisibility(clipQuery.hasNonEmptyUnit(selectedUnit) ? View.VISIBLE : View.INVISIBLE);
      bottomBar
              .findViewById(R.id.mainPanelAudioMixerButton)
              .findViewById(R.id.mainPanelEditIndicator)
              .setVisibility(clipQuery.hasCustomVolume() ? View.VISIBLE : View.INVISIBLE);
      bottomBar
              .findViewById(R.id.mainPanelSoundButton)
              .findViewById(R.id.mainPanelEditIndicator)
              .setVisibility(clipQuery.hasTrackTypeFour() ? View.VISIBLE : View.INVISIBLE);
      bottomBar
              .findViewById(R.id.mainPanelVideoEffectButton)
              .findViewById(R.id.mainPanelEditIndicator)
              .setVisibility(clipQuery.hasVideoFx(clip) ? View.VISIBLE : View.INVISIBLE);
      bottomBar
              .findViewById(R.id.mainPanelColorFilterButton)
              .findViewById(R.id.mainPanelEditIndicator)
              .setVisibility(clipQuery.hasFx(clip) ? View.VISIBLE : View.INVISIBLE);
      bottomBar
              .findViewById(R.id.mainPanelAdjustmentButton)
              .findViewById(R.id.mainPanelEditIndicator)
              .setVisibility(clipQuery.hasColorChanges(clip) ? View.VISIBLE : View.INVISIBLE);
      bottomBar
              .findViewById(R.id.mainPanelKenBurnButton)
              .findViewById(R.id.mainPanelEditIndicator)
              .setVisibility(clipQuery.hasRoiTransform(clip) ? View.VISIBLE : View.INVISIBLE);
   }

   /**
    * Always restores the title button's label. Only when the colorboard edit menu is showing does
    * it bring every button back and hide the two colorboard buttons.
    */
   public void resetButtonVisibility()
   {
      View colorSizeButton = bottomBar.findViewById(R.id.mainPanelCBEditButton);
      View colorSelectorButton = bottomBar.findViewById(R.id.mainPanelColorSelectorButton);
      // Relabelled before the early return, so the label resets even when the edit menu is not
      // showing.
      TextView designButton = (TextView)bottomBar.findViewById(R.id.mainPanelTitleButton).findViewById(R.id.mainPanelButtonText);
      designButton.setText(R.string.panel_main_btn_title_design);
      // The CB edit button is visible only in the edit menu, so it serves as the menu's marker.
      if(colorSizeButton.getVisibility() != View.VISIBLE) return;

      for(int n = 0; n < bottomBar.getChildCount(); n++){
         View button = bottomBar.getChildAt(n);
         // The isAlwaysVisibleButton ids come back only for internal users; every other button is
         // shown.
         if(isAlwaysVisibleButton(button.getId())){
            button.setVisibility(DevFlags.isInternalUser() ? View.VISIBLE : View.GONE);
         }
         else {
            button.setVisibility(View.VISIBLE);
         }
      }

      // Hidden last, after the loop made them visible along with the rest.
      colorSizeButton.setVisibility(View.GONE);
      colorSelectorButton.setVisibility(View.GONE);
   }

   /**
    * Replaces the bar with the colorboard edit menu: CB edit, colour selector, and the title
    * button relabelled as Edit. Everything else is hidden.
    */
   @Override
   public void showEditMenu()
   {
      View colorSizeButton = bottomBar.findViewById(R.id.mainPanelCBEditButton);
      View colorSelectorButton = bottomBar.findViewById(R.id.mainPanelColorSelectorButton);
      View colorboardDesignButton = bottomBar.findViewById(R.id.mainPanelTitleButton);
      View stabilizeButton = bottomBar.findViewById(R.id.mainPanelStabilizeButton);
      TextView designButton = (TextView)bottomBar.findViewById(R.id.mainPanelTitleButton).findViewById(R.id.mainPanelButtonText);
      designButton.setText(R.string.editor_menu_edit);
      updateEditIndicators();

      Locale.getDefault().getLanguage();
      // Animates the selector only when it appears, not when the menu is shown again.
      if(colorSelectorButton.getVisibility() != View.VISIBLE){
         colorSelectorButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_up));
      }

      // Hides every button first, then shows the three menu buttons below.
      for(int n = 0; n < bottomBar.getChildCount(); n++){
         bottomBar.getChildAt(n).setVisibility(View.GONE);
      }

      colorSizeButton.setVisibility(View.VISIBLE);
      colorSelectorButton.setVisibility(View.VISIBLE);
      colorboardDesignButton.setVisibility(View.VISIBLE);
      stabilizeButton.setVisibility(View.GONE);
   }

   /**
    * Duration controls for the bound slot. The bar step is 100 ms, step 0 means 0.1 s, and the top
    * step is the slot's maximum duration.
    */
   private class TransitionDurationPanel
   {
      private TextView valueText;
      private SeekBar seekBar;
      private View settingArea;
      private ClipEffect transition;
      private long maxDuration;
      private final long oneMillisecondUs;
      private final long oneSecondUs;

      /**
       * Unit constants are set before init because init wires the listeners that convert
       * durations.
       */
      TransitionDurationPanel(View view)
      {
         oneMillisecondUs = 1000L;
         oneSecondUs = 1000000L;
         init(view);
      }

      /**
       * Example: 1 500 000 µs gives "1.5".
       */
      private String formatSeconds(long duration)
      {
         return format2("%.1f", duration * 1.0 / 1E06);
      }

      private void showDuration(long duration)
      {
         valueText.setText(formatSeconds(duration));
      }

      /**
       * Binds a model to the controls. It shows the setting area only when the model is
       * applicable, clamps the duration to the maximum, positions the bar, and writes the clamped
       * duration back into the model.
       */
      void bindTransition(long maxDuration, long duration, ClipEffect model)
      {
         this.maxDuration = maxDuration;
         transition = model;
         // A null or non-applicable model hides the setting area and leaves the bar and text as
         // they were.
         settingArea.setVisibility(model != null && canApplyTransition(model) ? View.VISIBLE : View.INVISIBLE);
         ClipEffect current = transition;
         if(current != null && valueText != null && seekBar != null){
            // A negative duration, such as the initial currentTime of -1, means the model's own
            // duration is used.
            if(duration < 0L){
               duration = current.getDurationUs();
            }
            // min(duration, maxDuration). Example: a 3 s transition in a 2 s slot is shown and
            // stored as 2.0 s.
            long value = maxDuration;
            if(duration <= value){
               value = duration;
            }
            valueText.setText(formatSeconds(value));
            // Example: a 2 000 000 µs maximum gives steps 0..19, and a 1 000 000 µs value sits at
            // step 9, which toDuration maps back to (9 + 1) * 100 000.
            seekBar.setMax((int)(this.maxDuration / 100000L - 1L));
            seekBar.setProgress((int)(value / 100000L - 1L));
            // The clamped length is written into the bound model, so the slot's model never
            // exceeds the maximum.
            transition.setDurationUs(value);
         }
      }

      /**
       * Finds the controls in the host view and wires the bar. Only a finished drag changes the
       * model; intermediate moves just update the label.
       */
      private void init(View view)
      {
         // Looked up through the fragment, not in the view passed in, unlike the other two
         // controls.
         settingArea = findViewById2(R.id.settingDialogTxArea);
         valueText = (TextView)view.findViewById(R.id.settingDialogTxDurationText);
         (seekBar = (SeekBar)view.findViewById(R.id.settingDialogTxDurationSeekBar))
                 .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
               // Live label only; the transition is not changed until the touch ends.
               showDuration(toDuration(progress));
            }

            // On release, records the new length as an undoable command when a host is attached,
            // then previews it on the bound slot.
            @Override
            public void onStopTrackingTouch(SeekBar bar)
            {
               // Ignored once the picker has closed.
               if(!isReady()) return;
               ready = true;
               // Stored in currentTime, so a later pick in updateTransitionState keeps this
               // length.
               currentTime = toDuration(bar.getProgress());
               if(host != null){
                  // Snapshots on both sides of the change give the command its undo and redo
                  // values.
                  ClipEffect before = transition.copy();
                  transition.setDurationUs(currentTime);
                  ClipEffect after = transition.copy();
                  // Same slot on both sides. applyTrack previews the restored length and names the
                  // duration in the hint.
                  host.onSelectEffect(new TransitionCommand(after, before, currentTransition, currentTransition){
                     @Override public void applyTrack(ClipEffect model, PlaybackCallbacks controller, boolean isUndoAction)
                     {
                        if(controller == null || host == null) return;

                        controller.refreshState();
                        controller.onClickPre(model, getContentView());
                        if(isReady()){
                           // Previews the slot's segment, such as segment 4 for slot 2, while the
                           // picker is open.
                           host.previewAt(controller.getIndex() * 2);
                        }
                        if(isUndoAction){
                           showHint(getString(R.string.undo_string) + ":" + getString(R.string.duration));
                        }
                        else{
                           showHint(getString(R.string.redo_string) + ":" + getString(R.string.duration));
                        }
                     }
                  });
                  // The next pick's undo value carries the new length.
                  selectedTransition = after;
               }
               // Sets the length again, so the preview below also gets it when there is no host.
               transition.setDurationUs(currentTime);
               // Previews a copy on the slot, the same way a pick does.
               currentTransition.onClickPre(transition.copy(), getContentView());
            }

            // Inverse of the mapping in bindTransition. Example: progress 0 gives 100 000 µs (0.1
            // s), and progress 14 gives 1.5 s.
            private long toDuration(int progress)
            {
               return (progress + 1) * 100000L;
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar)
            {
            }
         });
      }
   }
}
