package app.editor.actioneffect;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.RegionFocusImageView;

import app.res.drawable.DevFlags;
import app.timeline.MediaClip;
import app.timeline.RoiEffect;
import app.movie.controller.AspectRatio;
import app.movie.controller.ControllerUtils;
import app.movie.controller.EditorFragment;
import app.movie.controller.HelpScreen;
import app.movie.controller.PanelController;
import app.movie.controller.SeekListener;
import app.editing.data.DataForRoi;
import ui.editor.playback.SwitcherControl;
import app.undo.Command;
import app.undo.CommandKeeper;
import app.undo.KenBurnsCommand;
import app.zoom.ZoomCallbackHelper;
import app.zoom.ZoomTouchListener;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

public class KenBurnsPanel extends EditorFragment implements PanelCallbacks {
    
    /**
     * fullFrame is the shared unit rect. When both regions equal it, the clip counts as having no
     * effect, and updateEditSession clears the effect. startRect and endRect start as copies of
     * it.
     */
    private final RectF fullFrame = ZoomTouchListener.UNIT_RECT;
    private RectF startRect = new RectF(fullFrame);
    private RectF endRect = new RectF(fullFrame);
    
    private boolean startSelected;
    private View[] startViews;
    private View[] endViews;
    private RegionFocusImageView startFocus;
    private RegionFocusImageView endFocus;
    private ViewSwitcher playSwitcher;
    private View randomButton;
    
    private MediaClip clip;
    private DataForRoi dataForRoi;
    private KenBurnsHost host;
    private CommandKeeper commandKeeper;
    
    /**
     * Réinitialise l'effet actuellement sélectionné.
     */
    private final View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            
            ready = true;
            // This must run before the setFocusRegion calls. The command copies the focus views'
            // current regions as its undo state, so it has to capture them before they are
            // overwritten.
            applyFocusRegionsWithUndo(fullFrame, fullFrame);
            host.getTimeline().zoomToRect(fullFrame);
            setFocusRegion(true, fullFrame);
            setFocusRegion(false, fullFrame);
            // Both regions equal fullFrame at this point, so this sets dataForRoi.roiEffect to
            // null.
            updateEditSession();
        }
    };
    
    /**
     * Génère une transition aléatoire.
     */
    private final View.OnClickListener randomListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // No undo command is recorded for this change. The effect is stored directly instead
            // of going through updateEditSession.
            ready = true;
            
            final RoiEffect trans = computeCurrentTransform();
            setFocusRegion(true, trans.getBeginRoi().toRectF());
            setFocusRegion(false, trans.getEndRoi().toRectF());
            // The limit is raised before the zoomToRect call below.
            host.getTimeline().setMaxZoomLimit(20);
            host.getTimeline().zoomToRect(startSelected ? startRect : endRect);
            dataForRoi.roiEffect = trans;
        }
    };
    
    /**
     * Appelé à chaque changement de disposition.
     */
    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(
                final View v,
                final int left, final int top, final int right, final int bottom,
                final int oldLeft, final int oldTop, final int oldRight, final int oldBottom ) {
            final Point size = new Point(right - left, bottom - top);
            final Point oldSize = new Point(oldRight - oldLeft, oldBottom - oldTop);
            // Only the first change from zero size to a non-zero size adjusts the frame. Later
            // resizes are ignored, and only the view that changed is adjusted.
            if( !oldSize.equals(size.x, size.y) ) {
                // La taille de la vue a changé.
                if( oldSize.equals(0, 0) && !size.equals(0, 0) ) {
                    // Initialisation.
                    applyFrameAspect(size.x, size.y, v);
                }
            }
        }
    };
    
    /**
     * Appelé quand l'utilisateur modifie la région.
     */
    private final ZoomTouchListener.ZoomCallback regionListener = new ZoomTouchListener.ZoomCallback() {
        // This holds the viewport when the gesture began. onPanEnd uses it as the undo state.
        private RectF panStartRect;
        
        @Override
        public void onViewportChanged( final RectF rect ) {
            setFocusRegion( startSelected, rect);
        }
        
        @Override
        public void onPanStart( final RectF rect ) {
            panStartRect = rect;
        }
        
        @Override
        public void onPanEnd( final RectF rect ) {
            // This marks that there is an edit to apply. It then records one command from the rect
            // at pan start to the final rect.
            ready = true;
            setFocusRegion( startSelected, rect);
            updateEditSession();
            applyRegionChangeWithUndo( startSelected, panStartRect, rect);
        }
        
        @Override
        public boolean isZoomEnabled() {
            return ZoomCallbackHelper.canDispatch(this);
        }
    };
    
    /**
     * Appelé quand l'utilisateur tap sur une zone.
     */
    private final View.OnClickListener areaListener = new View.OnClickListener() {
        @Override
        public void onClick( final View v ) {
            // Any other view bound here counts as the end area.
            final boolean isStart = v.getId() == R.id.kenburnsStartArea;
            setStartSelected(isStart);
        }
    };
    
    /**
     * Applique l'effet courant au plan à l'affichage du panneau,
     * et rétablit le suivi des régions lorsqu'il est masqué.
     */
    private final PanelController panelListener = new PanelController() {
        
        @Override
        public void onStart() {
            ControllerUtils.onDetach(this);
        }
        
        @Override
        public void onStop() {
            ControllerUtils.onAttach(this);
        }
        
        @Override
        public void onShow() {
            // The edited effect is applied to the clip, which is then sought to its start. Region
            // tracking stays detached while the panel is shown.
            final RoiEffect roiEffect = host.toClipRoi(dataForRoi.roiEffect);
            clip.setRoi(roiEffect);
            host.seekTrack(clip, /* millis */ 0);
            host.setZoomCallback(null);
        }
        
        @Override
        public void onHide() {
            host.setZoomCallback(regionListener);
        }
    };
    
    /**
     * Réapplique la sélection courante à chaque changement de progression.
     */
    private final SeekListener sliderListener = new SeekListener() {
        @Override
        public void onProgressChanged( final float value, final boolean byUser, final boolean create ) {
            // Reapplying the current side zooms the timeline back to that side's region.
            setStartSelected(startSelected);
        }
    };
    
    @Override
    public void onPause() {
        super.onPause();
        // While paused, the shared reset button is hidden and its listener removed.
        setResetButton(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setResetButton(true);
    }


    /**
     * Libère la référence à l'hôte lorsque la vue est détruite.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // applyRegionChangeWithUndo, apply and cancel return early once host is null.
        host = null;
    }


    /**
     * Appelé à chaque sélection dans le menu du haut.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);
        // Any item other than Apply is left unhandled by returning false.
        if( item.getItemId() != R.id.editorMenuApply ) {
            return false;
        }
        
        // Reset, random and pan end set ready. When it is false, the clip is left unchanged and
        // the host shows its loading state instead.
        if( ready ) {
            final RoiEffect roiEffect = host.toClipRoi(dataForRoi.roiEffect);
            clip.setRoi(roiEffect);
            // The applied steps go on the main panel's history once this panel has closed; those of
            // a panel left with Back go with it.
            final List<Command> applied = new ArrayList<>(commandKeeper.commands.subList(0, commandKeeper.currentIndex + 1));
            final KenBurnsHost editor = host;
            host.applyTrack(clip);
            handler.post(() -> {
                for( Command command : applied ) {
                    editor.onSelectEffect(command);
                }
            });
        } else {
            host.showLoading();
        }
        
        return true;
    }


    /**
     * Crée un effet à partir du plan courant et du rapport d'aspect de sortie.
     */
    private RoiEffect computeCurrentTransform() {
        final MediaClip track = host.getCurrentTrack();
        final AspectRatio ratio = host.getAspectRatio();
        // The value of track.getTitle() is passed as the path, together with the output aspect
        // ratio.
        return RoiEffect.createFromPath(track.getTitle(), (float)ratio.getRatio());
    }

    ///////////////////////////////// Interface permettant la gestion des annulations ///////////////////////////////
    
    public void applyRegionChangeWithUndo(final boolean isStart, final RectF undo, final RectF redo) {
        // This does nothing before onViewCreated creates commandKeeper, and nothing after
        // onDestroyView clears host.
        if( host == null || commandKeeper == null) {
            return;
        }
        
        // Each step reselects the side it changed, so undoing a pan on one side also switches the
        // selection to that side.
        final KenBurnsCommand command = new KenBurnsCommand(undo, redo, isStart) {
            
            @Override
            public void redo() {
                applyRect(isStart, redo);
                showStepHint(R.string.redo_string);
            }
            
            @Override
            public void undo() {
                applyRect(isStart, undo);
                showStepHint(R.string.undo_string);
            }
            
            private void applyRect(final boolean isStart, final RectF rect) {
                setFocusRegion(isStart, rect);
                updateEditSession();
                setStartSelected(isStart);
            }
            
            
        };
        
        // The command is kept in the panel's own history rather than run here: the caller has
        // already set the regions to the redo state, and Apply hands the steps to the editor.
        host.onEffectChanged(command, commandKeeper);
    }
    
    @Override
    public CommandKeeper getCommandKeeper() {
        return commandKeeper;
    }
    
    @Override
    public void apply() {
        if(host != null && commandKeeper != null) {
            commandKeeper.redo();
        }
    }
    
    @Override
    public void cancel() {
        if(host != null && commandKeeper != null) {
            commandKeeper.undo();
        }
    }
    
    
    /**
     * Permet d'apporter des modifications à la zone de départ et d'arrivée en une seule fois.
     * => éviter une annulation sur une seule zone.
     * => besoin de modifier les régions de départ et de fin simultanément et de mettre à jour l'UI.
     */
    private void applyFocusRegionsWithUndo(final RectF redoStart, final RectF redoEnd) {
        if( host == null || commandKeeper == null || startFocus == null || endFocus == null) {
            return;
        }

        // These are copies, so the undo state stays fixed even if the focus views' rects change
        // later.
        final RectF undoStart = new RectF(startFocus.getFocusRegion());
        final RectF undoEnd = new RectF(endFocus.getFocusRegion());
        // The side selected now is restored after undo or redo. Each applyRect call below
        // reselects the side it touched, which would otherwise leave the end selected.
        final boolean isStart = startSelected;
        
        final KenBurnsCommand command = new KenBurnsCommand(undoStart, undoEnd, redoStart, redoEnd) {
            
            @Override
            public void redo() {
                applyRect(true, redoStart);
                applyRect(false, redoEnd);
                
                if(isStart) {
                    // The click goes through areaListener, which calls setStartSelected.
                    startViews[0].performClick();
                } else {
                    endViews[0].performClick();
                }
                showStepHint(R.string.redo_string);
            }
            
            @Override
            public void undo() {
                applyRect(true, undoStart);
                applyRect(false, undoEnd);
                if(isStart) {
                    startViews[0].performClick();
                } else {
                    endViews[0].performClick();
                }
                showStepHint(R.string.undo_string);
            }
            
            private void applyRect(final boolean isStart, final RectF rect) {
                setFocusRegion(isStart, rect);
                updateEditSession();
                setStartSelected(isStart);
            }
            
        };
        
        host.onEffectChanged(command, commandKeeper);
    }

    ///////////////////////////////// Interface de \see EditorFragment //////////////////////////////////////////////
    @Override
    public PanelController getPanelController() {
        return panelListener;
    }

    /**
     * Charge l'image de prévisualisation dans la vue.
     */
    private void loadPreview( final ImageView view ) {
        final MediaClip track = host.getCurrentTrack();
        final String path = track.getTitle();
        ((RequestBuilder) Glide.with(view.getContext())
                .load(path)
                .fitCenter())
                .into(view)
        ;
    }

    /**
     * Attribue le même {@link View.OnClickListener} aux deux zones tactiles.
     */
    private void bindAreaClicks( final View ... areaViews ) {
        for( final View view : areaViews ) {
            view.setOnClickListener(areaListener);
        }
    }

    /**
     * Définit la zone à sélectionner dans {@link RegionFocusImageView}.
     *
     * @param isStart   Sélectionne le début ou la fin de l'effet.
     * @param region    Rectangle associé à la région en unités géométriques.
     *
     * @see RectF
     */
    private void setFocusRegion( final boolean isStart, final RectF region ) {
        // The region is kept by reference, not copied, so callers must not change it afterwards.
        // startFocus and endFocus must already have been found by findViews.
        if( isStart ) {
            startRect = region;
            startFocus.setFocusRegion(region);
        }
        else {
            endRect = region;
            endFocus.setFocusRegion(region);
        }
    }
    
    /**
     * Règle une ou plusieurs vues pour le bon ratio par rapport à la cible.
     */
    private void applyFrameAspect( final int width, final int height, final View ... frames ) {
        // Example with a 1000x500 frame and a target of 16/9 (about 1.778). The surface ratio is
        // 2.0, which is wider than the target, so weightW = 500 * 1.778 / 1000, about 0.889, and
        // weightH stays 1. With a 400x400 frame, weightH = 400 / 1.778 / 400, about 0.5625.
        final AspectRatio ratio = host.getAspectRatio();
        final float targetRatio = (float)ratio.getRatio();
        float weightW = 1;
        float weightH = 1;
        
        // A non-positive size, such as the -1 that findViews passes before layout, leaves both
        // weights at 1.
        if( width > 0 && height > 0 ) {
            final float surfaceRatio = 1f * width / height;
            final boolean hWider = surfaceRatio > targetRatio;
            if( hWider ) {
                weightW = height * targetRatio / width;
            } else {
                weightH = width / targetRatio / height;
            }
        }
        
        for( final View frame : frames ) {
            final ViewGroup.LayoutParams params = frame.getLayoutParams();
            // Frames whose layout params are of any other type are left unchanged.
            if( params instanceof androidx.percentlayout.widget.PercentLayoutHelper.PercentLayoutParams ) {
                final androidx.percentlayout.widget.PercentLayoutHelper.PercentLayoutInfo info = ((androidx.percentlayout.widget.PercentLayoutHelper.PercentLayoutParams) params).getPercentLayoutInfo();
                info.widthPercent = weightW;
                info.heightPercent = weightH;
                frame.requestLayout();
            }
        }
        
    }

    /**
     * Détecte si aucune modification n'a été apportée à l'effet.
     * Le cas échéant, la valeur de {@link DataForRoi} est réinitialisée.
     */
    private void updateEditSession() {
        // RectF.equals compares coordinates, so a region moved back to the full frame also counts
        // as unedited.
        if( fullFrame.equals(startRect) && fullFrame.equals(endRect) ) {
            dataForRoi.roiEffect = null;
        }
        else {
            final RoiEffect.NormalizedRect start = new RoiEffect.NormalizedRect(startRect);
            final RoiEffect.NormalizedRect end = new RoiEffect.NormalizedRect(endRect);
            dataForRoi.roiEffect = new RoiEffect( 2, start, end);
        }
        // Once the panel is closed with Apply, undo and redo from the editor's toolbar put the
        // region on the clip itself.
        if( host == null ) {
            clip.setRoi(dataForRoi.roiEffect);
        }
    }

    /**
     * Modifie l'affichage du bouton Reset.
     */
    private void setResetButton( final boolean enabled ) {
        // The host's panel view is used as the button. setImageResource(0) clears its image when
        // the button is disabled.
        final ImageView button = (ImageView)host.getPanelView();
        button.setVisibility(enabled ? View.VISIBLE : View.GONE);
        button.setImageResource(enabled ? R.drawable.btn_reset : 0);
        button.setOnClickListener(enabled ? resetListener : null);
    }

    /**
     * Récupère les vues de l'interface graphique.
     */
    private void findViews() {
        final View startArea = findViewById2(R.id.kenburnsStartArea);
        final View endArea = findViewById2(R.id.kenburnsEndArea);
        bindAreaClicks( startArea, endArea);
        final View startFrame = findViewById2(R.id.kenburnsStartFrame);
        final View endFrame = findViewById2(R.id.kenburnsEndFrame);
        startFrame.addOnLayoutChangeListener(layoutListener);
        endFrame.addOnLayoutChangeListener(layoutListener);
        // The weights start at 1 here. layoutListener applies the real ratio once the frames get a
        // size.
        applyFrameAspect(-1, -1, startFrame, endFrame);
        final ImageView startImage = (ImageView) findViewById2(R.id.kenburnsStartImage);
        final ImageView endImage = (ImageView) findViewById2(R.id.kenburnsEndImage);
        loadPreview(startImage);
        loadPreview(endImage);
        startFocus = (RegionFocusImageView) findViewById2(R.id.kenburnsStartFocus);
        endFocus = (RegionFocusImageView) findViewById2(R.id.kenburnsEndFocus);
        startViews = new View[] { startArea, startFocus };
        endViews = new View[] { endArea, endFocus };
        // Region tracking starts here. panelListener detaches it while the panel is shown and
        // restores it on hide.
        host.setZoomCallback(regionListener);
    }

    /**
     * Initialise le panneau une fois la vue créée.
     */
    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState ) {
        super.onViewCreated(view, savedInstanceState);
        
        // host is set in onAttach, which runs before this.
        host.getTimeline().setMode(1);
        // This must run before anything that uses startFocus, endFocus or the selection arrays.
        findViews();
        setResetButton(true);
        setupPlayButton();
        
        clip = host.getCurrentTrack();
        dataForRoi = host.getDataForRoi();
        final RoiEffect roiEffect = dataForRoi.roiEffect;
        if( roiEffect != null ) {
            setFocusRegion( /* isStart */ true,  roiEffect.getBeginRoi().toRectF());
            setFocusRegion( /* isStart */ false, dataForRoi.roiEffect.getEndRoi().toRectF());
        }
        // The start side is selected by default, which also zooms the timeline to its region.
        setStartSelected( /* isStart */ true);
        host.setOverlay(HelpScreen.PAN_AND_ZOOM);
        
        // commandKeeper is created last, so the undo paths do nothing during the setup above.
        commandKeeper = new CommandKeeper("KenBurnsPanel", this);
    }

    /**
     * Initialise le bouton de lecture.
     */
    private void setupPlayButton() {
        final View source = host.getViewSource();
        final SwitcherControl playButton = new SwitcherControl(
                playSwitcher = source.findViewById(R.id.kenburnsPlay),
                host.getPlayerControls(),
                0,
                1
        );
        host.setControls(playButton);
        randomButton = source.findViewById(R.id.kenburnsRandom);
        randomButton.setOnClickListener(randomListener);
        updateVisibility();
    }


    /**
     * Affiche ou cache les contrôles de lecture selon {@link DevFlags}.
     */
    private void updateVisibility() {
        // The play switcher, the random button and the host's source view are shown only to
        // internal users.
        final int visibility = DevFlags.isInternalUser() ? View.VISIBLE : View.GONE;
        playSwitcher.setVisibility(visibility);
        randomButton.setVisibility(visibility);
        host.getViewSource().setVisibility(visibility);
    }

    /**
     * Sélectionne la vue de départ ou d'arrivée.
     */
    private void setStartSelected(final boolean selected) {
        // findViews must have filled startViews and endViews before this is called.
        startSelected = selected;
        for( final View view : startViews ) {
            view.setSelected(startSelected);
        }
        for( final View view : endViews ) {
            view.setSelected(! startSelected);
        }
        // A closed panel has no timeline to zoom: undo and redo from the editor's toolbar may still
        // step through its regions.
        if( host != null ) {
            host.getTimeline().zoomToRect(startSelected ? startRect : endRect);
        }
    }

    /**
     * Tells which step undo or redo took. A closed panel shows no hint: it has no context left to
     * read its strings from.
     */
    private void showStepHint( final int stepRes ) {
        if( isAdded() ) {
            showHint( getString(stepRes) + ": " + getString(R.string.undo_redo_change_roi));
        }
    }

    @Override
    public Class<? extends EditorFragment.EditorController> getControllerClass() {
        return KenBurnsHost.class;
    }

    /**
     * Hôte fournissant au panneau les données de l'effet.
     */
    public interface KenBurnsHost extends EditorFragment.EditorController, EditorFragment.ActionListener {

        /**
         * Fournit les métadonnées associées à l'éditeur.
         */
        DataForRoi getDataForRoi();

        /**
         * Convertit l'effet pour l'appliquer au plan.
         */
        RoiEffect toClipRoi( RoiEffect effect );
        
        /**
         * Fournit le rapport d'aspect associé au média de sortie.
         */
        AspectRatio getAspectRatio();
    }

    @Override
    public SeekListener getResizeListener() {
        return sliderListener;
    }

    @Override
    public boolean isEditingEnabled() {
        // Besides always returning false, this detaches the host's controls and region listener.
        host.setControls(null);
        host.setZoomCallback(null);
        return false;
    }

    @Override
    public int getLayoutId() {
        return   R.layout.fragment_editor_kenburns_panel;
    }
    
    @Override
    public int getTitleRes() {
        return   R.string.panel_kenburns_toolbar_title;
    }
    
    @Override
    public int getPanelIndex() {
        return   R.layout.editor_kenburns_subpanel;
    }
    
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        host = (KenBurnsHost) getController();
    }
}
