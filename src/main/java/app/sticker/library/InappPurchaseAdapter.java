/*
 * Lists in-app purchases from the Play Billing library, each row showing its first product id and
 * purchase time, with a checkbox for multi-selection. Checked rows are tracked as positions in a
 * sorted set kept by this adapter, and every change to that set reports onSelectionChanged to the
 * listener. Tapping the type icon reports the purchase through the listener's three-argument
 * onItemClicked, while the onItemClicked override toggles the row's checkbox. getSelectedPurchases
 * maps the stored positions back to items in ascending order.
 */
package app.sticker.library;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.en.creative.video.editing.R;

import app.recycler.SelectableListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class InappPurchaseAdapter extends SelectableListAdapter<Purchase, InappPurchaseAdapter.InappPurchaseHolder, InappPurchaseAdapter.InappPurchaseListener>
{
    /**
     * Formats a two-line date and time with US digits in the device's default time zone; purchase
     * times are epoch milliseconds.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd\nHH:mm:ss", Locale.US );
    /**
     * Holds the row positions of checked rows, not the purchases themselves. The TreeSet keeps
     * them in ascending order, so results come out in list order.
     */
    private Set<Integer> selectedPositions2 = new TreeSet<>( );
    
    @Override
    public InappPurchaseHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        View view = LayoutInflater.from( parent.getContext( ) ).inflate( R.layout.list_iap_detail_inapp, parent, false );
        return new InappPurchaseHolder( view );
    }
    
    @Override
    public void onBindViewHolder( InappPurchaseHolder holder, int position )
    {
        super.onBindViewHolder( holder, position );
        Purchase item = getItem( position );
        
        int icon = R.drawable.baseline_money_white;
        
        holder.typeIcon.setImageResource( icon );
        
        // Each purchase must have at least one SKU; only the first one is shown.
        holder.productIdView.setText( item.getSkus( ).get(0) );
        
        holder.purchaseTimeView.setText( dateFormat.format( new Date( item.getPurchaseTime( ) ) ) );
        // Recycled checkboxes are reset from the set on every bind.
        holder.checkBox.setChecked( selectedPositions2.contains( position ) );
        
        // position is captured at bind time. Both listeners are replaced on each bind, so a
        // recycled holder never keeps an earlier row's handlers.
        holder.checkBox.setOnClickListener( view -> onCheckChanged( holder, position, view ) );
        holder.typeIcon.setOnClickListener( view -> onItemClick( item, holder, position, view ) );
    }
    
    private void onCheckChanged( InappPurchaseHolder holder, int position, View view )
    {
        // Runs after the click has toggled the box, so isChecked() already gives the new state. On
        // a Set, remove(position) boxes the int to Integer and removes that value, not an index.
        if ( holder.checkBox.isChecked( ) )
            selectedPositions2.add( position );
        else
            selectedPositions2.remove( position );
        
        notifySelectionChanged( );
    }
    
    private void onItemClick( Purchase item, InappPurchaseHolder holder, int position, View view )
    {
        if ( listener != null ) ((InappPurchaseListener) listener).onItemClicked( item, holder, position );
    }
    
    private void notifySelectionChanged( )
    {
        if ( listener != null ) ((InappPurchaseListener) listener).onSelectionChanged( );
    }
    
    /**
     * Positions for which getItem returns null are skipped.
     */
    public List<Purchase> getSelectedPurchases( )
    {
        List<Purchase> selected = new ArrayList<>( );
        for ( int pos : selectedPositions2 )
        {
            Purchase purchase = getItem( pos );
            if ( purchase != null ) selected.add( purchase );
        }
        return selected;
    }
    
    public boolean hasSelection( )
    {
        return !selectedPositions2.isEmpty( );
    }
    
    @Override
    public void onItemClicked( Purchase model, InappPurchaseHolder holder )
    {
        // toggle() flips the box, and callOnClick() runs its listener without toggling again. A
        // row click therefore changes the check exactly once and updates the set.
        holder.checkBox.toggle( );
        holder.checkBox.callOnClick( );
    }
    
    public void selectAll( )
    {
        // Adds every row index from 0 to count - 1, keeping entries already present. The listener
        // is then told, and all rows rebind to show their boxes.
        for ( int i = 0; i < getItemCount( ); ++i )
        {
            selectedPositions2.add( i );
        }
        notifySelectionChanged( );
        notifyDataSetChanged( );
    }
    
    public void clearSelection( )
    {
        selectedPositions2.clear( );
        notifySelectionChanged( );
        notifyDataSetChanged( );
    }
    
    public void toggleSelection( )
    {
        // Inverts each row: with 4 rows and {0, 2} checked, the set becomes {1, 3}.
        for ( int i = 0; i < getItemCount( ); i++ )
        {
            if ( selectedPositions2.contains( i ) )
                selectedPositions2.remove( i );
            else
                selectedPositions2.add( i );
        }
        notifySelectionChanged( );
        notifyDataSetChanged( );
    }
    
    public interface InappPurchaseListener extends SelectableListAdapter.SelectListener<Purchase, InappPurchaseHolder>
    {
        /**
         * Carries the row position along with the purchase. onSelectionChanged follows every
         * change to the checked set.
         */
        void onItemClicked( Purchase item, InappPurchaseHolder holder, int position );
        void onSelectionChanged( );
    }
    
    public static class InappPurchaseHolder extends RecyclerView.ViewHolder
    {
        public ImageView typeIcon;
        public CheckBox  checkBox;
        public TextView  productIdView;
        public TextView  purchaseTimeView;
        
        public InappPurchaseHolder( View view )
        {
            super( view );
            typeIcon = view.findViewById( R.id.iap_inapp_item_type );

            checkBox = view.findViewById( R.id.iap_inapp_choose );
            productIdView = view.findViewById( R.id.iap_inapp_item_productId );
            purchaseTimeView = view.findViewById( R.id.iap_inapp_item_purchaseTime );
        }
    }
}
