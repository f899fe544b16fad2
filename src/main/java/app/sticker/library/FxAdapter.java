/*
 * Lists downloadable effect items with one item layout, building on SelectableListAdapter for item
 * access and selection state. Each bind fills a holder with the item's name, a Glide-loaded
 * thumbnail and a try marker, and shows the mask when the base class reports the row as selected.
 * A click runs the base handling and then selects the clicked row.
 */
package app.sticker.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import app.cache.Downloadable;
import app.recycler.SelectableListAdapter;
import com.bumptech.glide.Glide;

public class FxAdapter<T extends Downloadable> extends SelectableListAdapter<T, FxAdapter<T>.FxHolder, FxAdapter.FxListener<T>>
{
    @Override public FxHolder onCreateViewHolder( ViewGroup parent, int pos )
    {
        super.onCreateViewHolder( parent, pos );
        // Always inflates view_library_item_fx, whatever the view type.
        View view = inflateView( parent, R.layout.view_library_item_fx );
        return new FxHolder( view );
    }
    
    @Override
    public void onBindViewHolder( FxHolder holder, int position )
    {
        // Base binding runs before the item's fields are applied, and the mask follows isSelected
        // for this position.
        super.onBindViewHolder( holder, position );
        T fx = getItem( position );
        holder.bindFx( fx );
        holder.setMaskVisibility( isSelected( position ) );
    }
    
    @Override
    public void onViewAttachedToWindow( FxHolder holder )
    {
        super.onViewAttachedToWindow( holder );
        // The selected state lets a marquee name scroll while the row is on screen; it is cleared
        // when the row is detached.
        holder.nameView.setSelected( true );
    }
    
    @Override
    public void onViewDetachedFromWindow( FxHolder holder )
    {
        super.onViewDetachedFromWindow( holder );
        holder.nameView.setSelected( false );
    }
    
    @Override
    public void onItemPreClick( T option, FxHolder holder )
    {
        holder.getAdapterPosition( );
    }
    
    @Override
    public void onItemClicked( T option, FxHolder holder )
    {
        super.onItemClicked( option, holder );
        // Selection uses the holder's current adapter position rather than the position seen at
        // bind time.
        select( holder.getAdapterPosition( ) );
    }
    
    /**
     * Narrows the base listener to this adapter's holder type without adding any methods.
     */
    public interface FxListener<T extends Downloadable> extends SelectListener<T, FxAdapter<T>.FxHolder>
    {
    
    }
    
    public class FxHolder extends RecyclerView.ViewHolder
    {
        private TextView  nameView;
        public  View      maskView;
        public  ImageView thumbnailView;
        public  T         item;
        public  View      dividerView;
        public  View      adjustView;
        
        public View tryView;
        
        public FxHolder( View itemView )
        {
            super( itemView );
            nameView = itemView.findViewById( R.id.fxName );
            maskView = itemView.findViewById( R.id.fxMask );
            thumbnailView = itemView.findViewById( R.id.fxThumbnail );
            dividerView = itemView.findViewById( R.id.fxDivider );
            adjustView = itemView.findViewById( R.id.fxAdjust );
            tryView = itemView.findViewById( R.id.fxTry );
        }
        
        private void setMaskVisibility( boolean isSelected )
        {
            maskView.setVisibility( isSelected? View.VISIBLE: View.GONE );
        }
        
        public void bindFx( T fx )
        {
            this.item = fx;
            nameView.setText( fx.name( ) );
            // Glide loads getTitle(), and getIndex() is the placeholder shown until that image
            // arrives, so getIndex() must give a drawable resource id or a Drawable.
            Glide.with( thumbnailView.getContext( ) )
                    .load( fx.getTitle() )
                    .placeholder( fx.getIndex( ) )
                    .centerInside()
                    .into( thumbnailView );
            // The try view shows only when isAvailable() is true.
            tryView.setVisibility( fx.isAvailable() ? View.VISIBLE : View.GONE );
        }
    }
}
