/*
 * Lists subscription purchases from the Play Billing library, each row showing a type icon, a
 * renew icon, the first product id and the purchase time. Taps on the type icon go to the listener
 * with the purchase, holder and row position. Unlike the in-app list, it keeps no checkboxes or
 * selection set of its own.
 */
package app.sticker.library;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.en.creative.video.editing.R;

import app.recycler.SelectableListAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SubsPurchaseAdapter extends SelectableListAdapter<Purchase, SubsPurchaseAdapter.SubsPurchaseHolder, SubsPurchaseAdapter.SubsPurchaseListener>
{
    /**
     * Uses the same two-line, US-digit format as the in-app list, in the default time zone, for
     * epoch-millisecond purchase times.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd\nHH:mm:ss", Locale.US );
    
    
    @Override public SubsPurchaseHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        View view = LayoutInflater.from( parent.getContext( ) ).inflate( R.layout.list_iap_detail_subs, parent, false );
        return new SubsPurchaseHolder( view );
    }
    
    @Override
    public void onBindViewHolder( SubsPurchaseHolder holder, int position )
    {
        super.onBindViewHolder( holder, position );
        Purchase item = getItem( position );
        
        int icon = R.drawable.baseline_autorenew_white;
        
        // renew is always false here, so renewIcon is 0 and the renew image is left empty.
        boolean renew = false;
        
        int renewIcon = renew ? R.drawable.btn_editor_apply : 0;
        
        holder.typeIcon.setImageResource( icon );
        holder.renewIcon.setImageResource( renewIcon );
        
        // Each purchase needs at least one SKU; only the first is shown.
        holder.productIdView.setText( item.getSkus( ).get(0) );
        
        holder.purchaseTimeView.setText( dateFormat.format( new Date( item.getPurchaseTime( ) ) ) );
        
        // position is captured when the row is bound.
        holder.typeIcon.setOnClickListener( view -> onItemClick( item, holder, position, view ) );
    }
    
    private void onItemClick( Purchase item, SubsPurchaseHolder holder, int position, View view )
    {
        // onItemClick is inherited from SelectListener or above, since SubsPurchaseListener
        // declares no methods.
        if ( listener != null ) ((SubsPurchaseListener) listener).onItemClick( item, holder, position );
    }
    
    public interface SubsPurchaseListener extends SelectableListAdapter.SelectListener<Purchase, SubsPurchaseHolder>
    {
    }
    
    public static class SubsPurchaseHolder extends RecyclerView.ViewHolder
    {
        public ImageView typeIcon;
        public ImageView renewIcon;
        public TextView  productIdView;
        public TextView  purchaseTimeView;
        
        public SubsPurchaseHolder( View view )
        {
            super( view );
            typeIcon = view.findViewById( R.id.iap_subs_item_type );
            renewIcon = view.findViewById( R.id.iap_subs_item_renew );
            productIdView = view.findViewById( R.id.iap_subs_item_productId );
            purchaseTimeView = view.findViewById( R.id.iap_subs_item_purchaseTime );
        }
    }
}
