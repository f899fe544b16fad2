/*
 * Shows color presets in a RecyclerView in one of two modes and reports taps to a
 * ColorPresetListener. In library mode row 0 is an animated download button and row n shows
 * presets[n - 1]. In simple mode, entered through setDownloadPresets, row n shows presets[n] and
 * there is no button. selectedPosition is kept in row terms, so setPresets adds one to the list
 * index it receives while setDownloadPresets stores its value as given. Badges come from a
 * download marker file for the button and, for presets, from a key set gathered at construction
 * (when init is true) or from each preset's isNew flag.
 */
package app.sticker.library;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import app.res.drawable.StorageDirs;
import app.effect.model.ColorPreset;
import app.editor.actioneffect.NewFeatureTracker;
import app.image.FileUtils;
import app.recycler.RecyclerProvider;
import com.bumptech.glide.Glide;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;

public class ColorPresetAdapter extends RecyclerView.Adapter<ColorPresetAdapter.ColorPresetHolder>
{
    /**
     * Marker file in the color preset directory. It is created on the first download tap, and
     * while it is missing the download button shows its new badge.
     */
    public static final File downloadMarkerFile = new File( StorageDirs.getColorPresetDir( ), ".nDL" );
    
    /**
     * Hands out the RecyclerView that first created a holder. It returns null before that, and
     * also after the view is collected, since only a weak reference is kept.
     */
    public  final RecyclerProvider    recyclerViewProvider;
    private       List<ColorPreset>   presets;
    private       ColorPresetListener listener;
    /**
     * Row index of the selected item, not a list index. A value of -1, or 0 in library mode, means
     * no preset row is masked.
     */
    private       int                 selectedPosition;
    
    /**
     * False means library mode, with the download button at row 0. Only setDownloadPresets sets it
     * to true, and setLibraryPresets resets it.
     */
    boolean simpleMode = false;
    
    private WeakReference<RecyclerView> recyclerViewRef;
    
    /**
     * Keys of presets whose order equals the COLOR feature version. A key is removed when its
     * preset is tapped, which hides that preset's badge on the next bind.
     */
    private final HashSet<String> colorPresetNames = new HashSet<>( );
    
    public ColorPresetAdapter( List<ColorPreset> presets, int selectedPosition, ColorPresetListener listener, boolean init )
    {
        // This -1 stays only if setPresets returns early, which happens when presets is null,
        // because this.presets is still null here. clear is false, so the constructor sends no
        // change notification.
        this.selectedPosition = -1;
        
        recyclerViewProvider = new RecyclerProvider( )
        {
            @Override
            public RecyclerView getRecyclerView( )
            {
                return recyclerViewRef == null? null: recyclerViewRef.get( );
            }
        };
        
        setPresets( presets, selectedPosition, false );
        this.listener = listener;
        collectColorPresetNames( init );
    }
    
    /**
     * Moves the mask from the old row to pos by rebinding just those two rows. Rows below the
     * first preset row are skipped: -1 in either mode, and row 0 in library mode. For example, in
     * library mode going from 0 to 4 rebinds only row 4.
     */
    public void updateSelection( int pos )
    {
        // Unmask old item
        int oldSelectedPos = selectedPosition;
        // In library mode position 0 is the download button and is not refreshed here.
        if ( oldSelectedPos >= ( simpleMode? 0: 1 ) ) notifyItemChanged(oldSelectedPos );
        
        // Mask new item selected
        selectedPosition = pos;
        if ( pos >= ( simpleMode? 0: 1 ) ) notifyItemChanged(pos );
    }
    
    
    @Override
    public int getItemCount( )
    {
        // Library mode adds one row for the download button, so 5 presets give 6 rows there and 5
        // rows in simple mode.
        if ( simpleMode ) return presets.size( );
        else return presets.size( ) + 1;
    }
    
    @Override
    public int getItemViewType( int position )
    {
        // View type 0 is used only for row 0 in library mode; onCreateViewHolder uses it to pick
        // the download layout.
        if ( simpleMode ) return 1;
        
        return position == 0? 0: 1;
    }
    
    private boolean isColorPresetUsed( ColorPreset preset )
    {
        return colorPresetNames.contains( preset.getKey( ) );
    }
    
    @Override
    public void onBindViewHolder( ColorPresetHolder holder, int position )
    {
        if ( position < 0 ) return;
        
        if ( simpleMode )
        {
            holder.bindPreset( presets.get( position ) );
            holder.setMaskVisibility( (position == selectedPosition) );
            return;
        }
        
        // case 0: download button
        if ( position == 0 )
        {
            final ColorPresetHolder holderFinal = holder;
            // Re-enables a button that a previous tap disabled. This click listener replaces the
            // one set in the holder constructor, so the download row never reports a preset click.
            holderFinal.itemView.setEnabled( true );
            holderFinal.itemView.setOnClickListener( new View.OnClickListener( )
            {
                @Override
                public void onClick( View button )
                {
                    // Creating the marker hides the button's new badge from the next bind on.
                    FileUtils.ensureFile( downloadMarkerFile );
    
                    // disable button to prevent duplicated action
                    if ( listener != null )
                    {
                        // The button is disabled only when a listener will act on the tap, and it
                        // stays disabled until the row is bound again.
                        button.setEnabled( false );
                        listener.onDownloadClick( );
                    }
                }
            } );
            
            // support animation
            AnimationDrawable ad = (AnimationDrawable)holderFinal.thumbnailView.getDrawable( );
            // The download layout's thumbnail must hold an AnimationDrawable, or this cast throws
            // ClassCastException.
            ad.start( );
            holder.newBadgeView.setVisibility( downloadMarkerFile.exists( )? View.GONE: View.VISIBLE );
        }
        else
        {
            ColorPresetHolder presetHolder = holder;
            // Row n in library mode shows presets[n - 1]. The mask compares row indexes, which
            // matches the +1 stored by setPresets.
            presetHolder.bindPreset( presets.get( position - 1 ) );
            presetHolder.setMaskVisibility( (position == selectedPosition) );
        }
    }
    
    @Override public ColorPresetHolder onCreateViewHolder( ViewGroup parent, int pos )
    {
        // The parent seen at the first creation is remembered for recyclerViewProvider.
        if ( recyclerViewRef == null && parent instanceof RecyclerView )
            recyclerViewRef = new WeakReference<>( (RecyclerView)parent );
        
        // pos is the view type from getItemViewType, not a row index.
        final int itemViewLayoutId = pos == 0? R.layout.view_library_item_color_preset_download: R.layout.view_library_item_color_preset;
        View view = LayoutInflater.from( parent.getContext( ) ).inflate( itemViewLayoutId, parent, false );
        return new ColorPresetHolder( view );
    }
    
    @Override
    public void onViewAttachedToWindow( ColorPresetHolder holder )
    {
        super.onViewAttachedToWindow( holder );
        // The selected state lets a marquee-ellipsized name scroll. Both layouts must contain
        // colorPresetName, since this runs for every holder, including the download button.
        holder.nameView.setSelected( true );
    }
    
    @Override
    public void onViewDetachedFromWindow( ColorPresetHolder holder )
    {
        super.onViewDetachedFromWindow( holder );
        holder.nameView.setSelected( false );
    }
    
    private void collectColorPresetNames( boolean init )
    {
        // Runs only when the constructor's init flag is set. A preset qualifies when its order
        // equals COLOR.getVersion(), and duplicate keys collapse into one entry.
        if ( !init ) return;
        
        for ( ColorPreset preset : presets )
            if ( preset.getOrder( ) == NewFeatureTracker.NewFeatureId.COLOR.getVersion( ) )
                colorPresetNames.add( preset.getKey( ) );
    }
    
    public void setLibraryPresets( List<ColorPreset> presets, int selectedPosition )
    {
        // Leaving simple mode always rebuilds, even with the same list instance.
        if ( simpleMode ) this.presets = null;
        this.simpleMode = false;
        // clear is true, so the list is fully redrawn and the selection becomes selectedPosition +
        // 1.
        setPresets( presets, selectedPosition, true );
    }
    
    public void setPresets( List<ColorPreset> presets, int selectedPositionParam, boolean clear )
    {
        // Passing the same list instance does nothing: neither the selection nor the view is
        // updated, even if selectedPositionParam differs.
        if ( this.presets == presets )
        {
            return;
        }
        
        this.presets = presets;
        // Shifts past the download button: list index 2 becomes row 3, and -1 becomes row 0, which
        // masks nothing.
        this.selectedPosition = selectedPositionParam + 1;
        
        if ( clear ) notifyDataSetChanged( );
    }
    
    public void setDownloadPresets( List<ColorPreset> presets, int pos )
    {
        // A list that is already shown returns without switching to simple mode or changing the
        // selection.
        if ( this.presets == presets ) return;
        
        simpleMode = true;
        this.presets = presets;
        // No shift is applied here, because simple mode has no button row.
        this.selectedPosition = pos;
        
        notifyDataSetChanged( );
    }
    
    /**
     * Declared as an inner class, not a static one, so its click handler can update the adapter's
     * selectedPosition, listener and key set.
     */
    public class ColorPresetHolder extends RecyclerView.ViewHolder
    {
        private ImageView  thumbnailView;
        private TextView   nameView;
        private ColorPreset preset;
        private View        maskView;
        public  View        newBadgeView;
        
        public ColorPresetHolder( View itemView )
        {
            super( itemView );
            nameView = itemView.findViewById( R.id.colorPresetName );
            thumbnailView = itemView.findViewById( R.id.colorPresetThumbnail );
            maskView = itemView.findViewById( R.id.colorPresetMask );
            newBadgeView = itemView.findViewById( R.id.colorPresetNew );
    
            itemView.setOnClickListener( new View.OnClickListener( )
            {
                @Override
                public void onClick( View v )
                {
                    // Rebinds the old row, takes this row's adapter position as the new selection,
                    // and rebinds that row. The listener receives the row index, which in library
                    // mode is one more than the preset's list index.
                    notifyItemChanged(selectedPosition );
                    selectedPosition = getAdapterPosition( );
                    notifyItemChanged(selectedPosition );
    
                    if ( listener != null ) listener.onPresetClick( selectedPosition, preset );
    
                    // A non-zero getPosition() marks a preset drawn from a resource id. Its badge
                    // state lives in colorPresetNames, while other presets keep their badge state
                    // in their own isNew flag.
                    boolean hasThumbnailResource = preset.getPosition( ) != 0;
                    if ( hasThumbnailResource )
                    {
                        if ( isColorPresetUsed( preset ) )
                            colorPresetNames.remove( preset.getKey( ) );
                    }
                    else
                        preset.setNew( false );
    
                }
            } );
        }
        
        private void setMaskVisibility( boolean visible )
        {
            maskView.setVisibility( visible? View.VISIBLE: View.GONE );
        }
        
        public void bindPreset( ColorPreset preset )
        {
            this.preset = preset;
            
            nameView.setText( preset.getKey( ) );
    
            // A positive id is loaded as a drawable resource; otherwise Glide loads whatever
            // getFolder() returns. The placeholder shows while the image loads.
            final int id = preset.getPosition( );
            Glide.with( itemView.getContext( ) )
                    .load( id > 0? id: preset.getFolder( ) )
                    .placeholder( R.drawable.icon_editor_main_color_p )
                    .centerInside()
                    .into( thumbnailView );
            thumbnailView.setContentDescription( "[AID]ColorPresetThumbnail_" + getLayoutPosition( ) );
    
            // Resource presets show the badge only while the COLOR feature is pinned and the key
            // is still in colorPresetNames. Other presets follow isNew, which the click handler
            // clears.
            if ( id > 0 )
            {
                if ( NewFeatureTracker.NewFeatureId.COLOR.isPinned( ) && isColorPresetUsed( preset ) )
                    newBadgeView.setVisibility( View.VISIBLE );
                else
                    newBadgeView.setVisibility( View.GONE );
            }
            else
            {
                boolean showNew = preset.isNew( );
                newBadgeView.setVisibility( showNew? View.VISIBLE: View.GONE );
            }
        }
    }
    
    /**
     * Receives preset taps, with their row index and preset, and the download button tap.
     */
    public interface ColorPresetListener
    {
        void onPresetClick( int position, ColorPreset preset );
        void onDownloadClick( );
    }
}
