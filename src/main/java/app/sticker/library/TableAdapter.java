/*
 * Shows one table row per EffectHeader, with eight text columns and a checkbox bound to the
 * header's used flag. Binding writes the effect's position, x, y, width, height, rotation and
 * opacity into columns 1 to 7, while column 0 keeps the text it already holds. A checkbox click
 * stores the new state into the header before the listener's onCheckChanged is called, so
 * listeners read the updated flag.
 */
package app.sticker.library;

import java.util.Locale;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import d.c.a.y.presets.model.EffectHeader;
import app.timeline.PiPEffect;
import d.e.a.logging.Logger2;
import app.recycler.SelectableListAdapter;

public class TableAdapter extends SelectableListAdapter<EffectHeader, TableAdapter.TableHeaderHolder, TableAdapter.TableListener>
{
    @Override public TableHeaderHolder onCreateViewHolder( ViewGroup parent, int i )
    {
        return new TableHeaderHolder( inflateView( parent, R.layout.layout_table_headers ) );
    }

    @Override public void onBindViewHolder( TableHeaderHolder holder, int pos )
    {
        super.onBindViewHolder( holder, pos );

        EffectHeader header = getItem( pos );

        // Visibility and checked state are set on every bind because holders are reused.
        holder.checkBox.setVisibility( View.VISIBLE );
        holder.checkBox.setChecked( header.used );
        holder.checkBox.setOnClickListener( v -> onItemCheckChanged( header, holder, pos, v ) );

        holder.bindValues( header.effect );
    }

    private void onItemCheckChanged( EffectHeader option, TableHeaderHolder holder, int pos, View view )
    {
        // The header itself is changed, so the state survives a rebind of the row.
        option.used = holder.checkBox.isChecked( );

        if ( listener != null ) listener.onCheckChanged( option, holder, pos );
    }

    public static class TableHeaderHolder extends RecyclerView.ViewHolder implements Logger2
    {
        public TextView[] headerViews;
        public CheckBox checkBox;

        public TableHeaderHolder( View itemView )
        {
            super( itemView );
            checkBox = itemView.findViewById( R.id.check1 );

            // Ids of the eight columns, in this order; the layout must contain all of them as well
            // as check1.
            int[] headers = {
                    R.id.header1, R.id.header2, R.id.header3, R.id.header4,
                    R.id.header5, R.id.header6, R.id.header7, R.id.header8
            };

            headerViews = new TextView[headers.length];
            for ( int i = 0; i < headers.length; i++ )
            {
                headerViews[i] = itemView.findViewById( headers[i] );
            }
        }

        public void bindValues( PiPEffect effect )
        {
            // A null effect clears the numeric columns a recycled row already showed.
            if ( effect == null )
            {
                // Starts at 1, so column 0 keeps its text.
                for ( int i = 1; i < headerViews.length; i++ )
                {
                    headerViews[i].setText( "" );
                }
                return;
            }
            // Column 0 is read back and rewritten unchanged. The other values use five decimals
            // with a US dot, so an x of 0.25 gives 0.25000, which means those getters must return
            // float or double. Rotation uses plain string conversion instead.
            String[] values = new String[8];
            values[0] = headerViews[0].getText().toString();
            values[1] = String.format( Locale.US, "%.5f", effect.getPosition() );
            values[2] = String.format( Locale.US, "%.5f", effect.getX() );
            values[3] = String.format( Locale.US, "%.5f", effect.getY() );
            values[4] = String.format( Locale.US, "%.5f", effect.getWidth() );
            values[5] = String.format( Locale.US, "%.5f", effect.getHeight() );
            values[6] = effect.getRotation() + "" ;
            values[7] = String.format( Locale.US, "%.5f", effect.getOpacity() );

            for ( int i = 0; i < headerViews.length; i++ )
            {
                headerViews[i].setText( values[i] );
            }
        }
    }

    public interface TableListener extends SelectListener<EffectHeader, TableHeaderHolder>
    {
        /**
         * Called after option.used has been set to the checkbox state, with the row position
         * captured at bind time.
         */
        void onCheckChanged( EffectHeader option, TableHeaderHolder holder, int pos );
    }
}
