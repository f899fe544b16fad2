/*
 * Shows the user's in-app purchases and subscriptions in two lists, with controls to select, sort
 * and consume the in-app ones. onViewCreated binds the lists and buttons, then calls
 * reloadPurchases, which asks PurchaseManager for results. The result callback refills the shared
 * inAppPurchases and subsPurchases lists, writes the counts and query time, resets the sort
 * buttons to date-descending and re-sorts. Sorting reorders inAppPurchases in place and passes
 * that same list to the in-app adapter. The selected state of the two sort header buttons is the
 * only record of the current sort direction.
 */
package com.en.creative.video.editing.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.core.PurchaseManager;
import app.dialog.AlertDialogs;
import app.dialog.BaseDialogFragment;
import app.editor.main.dialog.DateAscComparator;
import app.editor.main.dialog.DateDscComparator;
import app.editor.main.dialog.SkuAscComparator;
import app.editor.main.dialog.SkuDscComparator;
import app.editor.main.dialog.SubsPurchaseComparator;
import app.dialog.WaitingDialog;
import app.sticker.library.InappPurchaseAdapter;
import app.sticker.library.SubsPurchaseAdapter;
import app.image.Stopwatch;
import app.recycler.RecyclerBinder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * @desc Build the detail dialog for in-app billing data
 */
public class IAPDetailDialog extends BaseDialogFragment {

    /**
     * sort order
     */
    public enum SortOrder {
        /**
         * Each sort button toggles between the Asc and Dsc value of its own pair; getComparator
         * sends DateDsc and any unmatched value to the same default branch.
         */
        SkuAsc, SkuDsc, DateAsc, DateDsc
    }

    /**
     * Enabled or disabled by onSelectionChanged in setupLists, matching whether the in-app adapter
     * has a selection.
     */
    public TextView consumeButton;

    public TextView queryTimeView; // time spent on querying results

    // lists and pagers
    public RecyclerBinder<InappPurchaseAdapter> inAppList;
    /**
     * Cleared and refilled by the reload callback and reordered in place by sortPurchases, which
     * passes this list to the in-app adapter.
     */
    public List<Purchase> inAppPurchases = new ArrayList<>();

    public RecyclerBinder<SubsPurchaseAdapter> subsList;
    /**
     * Refilled on each reload and sorted only by SubsPurchaseComparator; neither sort button
     * touches this list.
     */
    public List<Purchase> subsPurchases = new ArrayList<>();

    //  sorting elements
    public TextView skuSortButton;
    /**
     * A selected sort button means descending order, an unselected one ascending.
     */
    public TextView dateSortButton;

    //
    // UI behaviors
    //

    /**
     * @desc Refreshing purchase results
     */
    private void onReloadClick(View view) {
        // Runs a fresh query; when results arrive, the sort buttons are reset to date-descending.
        reloadPurchases();
    }

    // consumes and updates the results
    private void onConsumed(WaitingDialog wait, InappPurchaseAdapter adapter) {
        // The waiting dialog is dismissed first; the selection is then cleared before the lists
        // are queried again.
        wait.dismiss();
        App.showLongToast("消耗完成");
        adapter.clearSelection();
        reloadPurchases();
    }

    /**
     * @desc Consume Purchase
     */
    private void consumePurchase(InappPurchaseAdapter adapter) {
        // The waiting dialog opened here is closed in onConsumed, which is reached through the
        // callback passed to consumePurchases.
        WaitingDialog wait = new WaitingDialog.Builder(getContext()).show2();
        consumePurchases(adapter.getSelectedPurchases(), () -> {
            onConsumed(wait, adapter);
        });
    }

    /**
     * @desc Consume button click, invoke process
     */
    private void onConsumeClick(View view) {
        InappPurchaseAdapter adapter = inAppList.adapter;
        // The message counts the selection at click time; consumePurchase reads the adapter's
        // selection again when the user confirms.
        int numPurchases = adapter.getSelectedPurchases().size();
        String message;
        StringBuilder sb = new StringBuilder();
        sb.append(format2("%s Skus\n", numPurchases));
        for(int i = 0; i < numPurchases; ++i) {

        }
        message = "確定要消耗?\n\n" + sb.toString();

        // Consumption starts only from the positive action; cancelling leaves the selection as it
        // is.
        AlertDialogs.MessageDialogBuilder builder = new AlertDialogs.MessageDialogBuilder(getActivity(), message);
        builder.setNegativeText(getString(R.string.cancel))
                .setPositiveText(getString(R.string.ok))
                .setPositiveAction(() -> {
                    // consume purchases
                    consumePurchase(adapter);
                }).showOnUiThread();
    }

    /**
     * @desc Select all entries
     */
    private void onSelectAllClick(View view) {
        InappPurchaseAdapter adapter = inAppList.adapter;
        adapter.selectAll();
    }

    /**
     * @desc Switch select all/cancel all selection
     */
    private void onToggleSelectClick(View view) {
        inAppList.adapter.toggleSelection();
    }

    /**
     * @desc Deselect all
     */
    private void onClearSelectClick(View view) {
        inAppList.adapter.clearSelection();
    }

    /**
     * @desc Handles sorting of SKU entries
     */
    private void onSkuSortClick(View view) {
        // The flag is flipped first and then read, so the first click on an unselected button
        // sorts SkuDsc and the next one SkuAsc.
        boolean selected = !view.isSelected();
        view.setSelected(selected);

        // sort
        SortOrder order = selected ? SortOrder.SkuDsc : SortOrder.SkuAsc;
        sortPurchases(order);
    }

    /**
     * @desc Handles entries sorted by date
     */
    private void onDateSortClick(View view) {
        // Same toggle as the SKU header: selected means DateDsc.
        boolean selected = !view.isSelected();
        view.setSelected(selected);

        // sort
        SortOrder order = selected ? SortOrder.DateDsc : SortOrder.DateAsc;
        sortPurchases(order);
    }

    //
    // Utilities
    //

    /**
     * @desc Consume purchases; the response handler is created but not handed on, so onFinish is not run
     */
    public final void consumePurchases(List<Purchase> purchases, Runnable onFinish) {
        // An empty list returns before PurchaseManager is reached.
        if( purchases.isEmpty() ) return ;
        PurchaseManager.getInstance();
        new Object() {
            public void onResponse(List<String> purchases, List<com.android.billingclient.api.BillingResult> results) {
                for(int i = 0; i < purchases.size(); ++i) { // log
                    String purchase = purchases.get(i);
                    com.android.billingclient.api.BillingResult result = results.get(i);
                    logErrorFormatted("#%d : %s, %s", i, purchase, result.getDebugMessage());
                }
                if( onFinish != null ) {
                    onFinish.run();
                }
            }
        };
    }

    //
    // view binding
    //

    /**
     * @desc Generates the sorter based on the specified sort order
     */
    public final Comparator<Purchase> getComparator(SortOrder order) {
        // Each call builds a new comparator bound to this dialog.
        switch (order) {
            case SkuAsc:
                return new SkuAscComparator(IAPDetailDialog.this);
            case SkuDsc:
                return new SkuDscComparator(IAPDetailDialog.this);
            case DateAsc:
                return new DateAscComparator(IAPDetailDialog.this);
            case DateDsc:
            default: // default
                return new DateDscComparator(IAPDetailDialog.this);
        }
    }

    /**
     * @desc Binding click listeners
     */
    public final void bindClickListeners() {
        // consume button
        consumeButton = (TextView) findViewById2(R.id.iap_inapp_consume);
        consumeButton.setOnClickListener(v -> {
            onConsumeClick(v);
        });

        // select all, cancel selection, toggle selection
        findViewById2(R.id.iap_inapp_selAll).setOnClickListener(v -> {
            onSelectAllClick(v);
        });
        findViewById2(R.id.iap_inapp_selToggle).setOnClickListener(v -> {
            onToggleSelectClick(v);
        });
        findViewById2(R.id.iap_inapp_selClear).setOnClickListener(v -> {
            onClearSelectClick(v);
        });

        // sort
        skuSortButton = (TextView) findViewById2(R.id.iap_inapp_title_sku);
        // A header click sorts by its own criterion alone; applySortOrders, run after each reload,
        // applies both headers in turn.
        skuSortButton.setOnClickListener(v -> onSkuSortClick(v));
        dateSortButton = (TextView) findViewById2(R.id.iap_inapp_title_date);
        dateSortButton.setOnClickListener(v -> onDateSortClick(v));

        // reload button
        findViewById2(R.id.iap_inapp_reload).setOnClickListener(v -> onReloadClick(v));
    }

    /**
     * @desc Binds the purchase lists to their adapters
     */
    public final void setupLists() {
        // bind inapp list
        inAppList = new RecyclerBinder<>((RecyclerView) findViewById2(R.id.iap_inapp_list), true);
        // onSelectionChanged reads consumeButton, which bindClickListeners assigns after this
        // method runs; the listener is only invoked later, on selection changes.
        InappPurchaseAdapter inAppAdapter = new InappPurchaseAdapter();
        inAppAdapter.setListener(new InappPurchaseAdapter.InappPurchaseListener() {
            @Override
            public void onItemClicked(Purchase item, InappPurchaseAdapter.InappPurchaseHolder holder, int position) {
                // The type icon has no action in this list; rows are selected by their box.
            }

            @Override
            public void onSelectionChanged() {
                consumeButton.setEnabled(inAppAdapter.hasSelection());
            }
        });
        inAppList.setAdapter(inAppAdapter);
        // bind subs list
        subsList = new RecyclerBinder<>((RecyclerView) findViewById2(R.id.iap_subs_list), true);
        SubsPurchaseAdapter subsAdapter = new SubsPurchaseAdapter();
        // The subscription list is display-only: its listener overrides nothing.
        subsAdapter.setListener(new SubsPurchaseAdapter.SubsPurchaseListener() {
        });
        subsList.setAdapter(subsAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        queryTimeView = (TextView) findViewById2(R.id.iap_query_time);

        // Both setupLists and bindClickListeners must run before the reload callback, which reads
        // the subs list adapter and both sort buttons.
        setupLists();

        // bind click listeners
        bindClickListeners();

        // refresh
        reloadPurchases();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_iap_detail;
    }

    // sorting purchases
    public final void sortPurchases(SortOrder order) {
        // Works on the inAppPurchases field itself, so the sort changes that list's order for
        // every later reader.
        List<Purchase> purchases = inAppPurchases;
        Comparator<Purchase> comparator = getComparator(order);
        // Collections.sort is stable, so purchases the comparator ranks equal keep their previous
        // relative order.
        Collections.sort(purchases, comparator);

        // update
        InappPurchaseAdapter adapter = inAppList.adapter;
        adapter.setItems(purchases);
        adapter.notifyDataSetChanged();
    }

    /**
     * @desc Reload the purchases
     */
    public final void reloadPurchases() {
        // Used only for the report's update time; Locale.US keeps the formatted digits independent
        // of the device locale.
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        // stopwatch
        Stopwatch.Timer stopwatch = new Stopwatch().new Timer();
        // Started before the query, so the elapsed time covers the wait for PurchaseManager's
        // results.
        stopwatch.start();

        PurchaseManager manager = PurchaseManager.getInstance();
        manager.handleResult(new PurchaseManager.ResultCallback() {
            @Override
            public void onResult(List inapp, List subs) {
                // Converted to seconds with three decimals in the report; for example 1250 ms is
                // shown as 1.250.
                long ellapsedMillis = stopwatch.elapsedMillis();
                // update query time view
                String report = format2("已查詢購買項目 : 共 %s 項, 花 %.3f 秒\n更新日期 : %s",
                        inapp.size() + subs.size(), 0.001 * ellapsedMillis, dateFmt.format(new Date()));
                queryTimeView.setText(report);
                logError(report);

                // update purchase
                List<Purchase> inAppPurchases = getInAppPurchases(IAPDetailDialog.this);
                List<Purchase> subsPurchases = getSubsPurchases(IAPDetailDialog.this);
                inAppPurchases.clear();
                subsPurchases.clear();
                inAppPurchases.addAll(inapp);
                subsPurchases.addAll(subs);
                // sort subs purchases
                Collections.sort(subsPurchases, new SubsPurchaseComparator(IAPDetailDialog.this));
                // update view
                TextView subsCountView = (TextView) findViewById2(R.id.iap_subs_count);
                // The subscription count is taken after the refill, so it matches the items given
                // to the adapter.
                subsCountView.setText(format2("%s 項訂閱", subsPurchases.size()));
                SubsPurchaseAdapter subsAdapter = (SubsPurchaseAdapter) getSubsList(IAPDetailDialog.this).adapter;
                subsAdapter.setItems(subsPurchases);
                subsAdapter.notifyDataSetChanged();
                TextView inAppCountView = (TextView) findViewById2(R.id.iap_inapp_count);
                inAppCountView.setText(format2("%s 項購買", inAppPurchases.size()));
                // reset the sort order to date descending
                getSkuSortButton(IAPDetailDialog.this).setSelected(false);
                // The date button is set selected and the SKU button cleared before re-sorting, so
                // after every reload the in-app list ends in date-descending order.
                getDateSortButton(IAPDetailDialog.this).setSelected(true);
                refreshSortOrders(IAPDetailDialog.this);
            }
        });
    }

    /**
     * @desc Sorts the purchases by the SKU and the date buttons' states
     */
    public final void applySortOrders() {
        // sort purchases
        boolean selected = skuSortButton.isSelected();
        // First pass sorts by SKU in the direction of its button and redraws the list.
        SortOrder order = selected ? SortOrder.SkuDsc : SortOrder.SkuAsc;
        sortPurchases(order);

        // Second pass sorts by date; because the sort is stable, this pass decides the final
        // order, and the SKU order survives only among purchases whose dates rank equal.
        selected = dateSortButton.isSelected();
        order = selected ? SortOrder.DateDsc : SortOrder.DateAsc;
        sortPurchases(order);
    }

    /**
     * Static accessors to the dialog's fields; the reload callback reaches the lists and buttons
     * through these.
     */
    static TextView getConsumeButton(IAPDetailDialog iapDetailDialog) {
        return iapDetailDialog.consumeButton;
    }

    static TextView getQueryTimeView(IAPDetailDialog iapDetailDialog) {
        return iapDetailDialog.queryTimeView;
    }

    static List<Purchase> getInAppPurchases(IAPDetailDialog iapDetailDialog) {
        return iapDetailDialog.inAppPurchases;
    }

    static List<Purchase> getSubsPurchases(IAPDetailDialog iapDetailDialog) {
        return iapDetailDialog.subsPurchases;
    }

    static void refreshSortOrders(IAPDetailDialog iapDetailDialog) {
        // Sorts inAppPurchases twice and redraws the in-app list after each pass.
        iapDetailDialog.applySortOrders();
    }

    static RecyclerBinder<SubsPurchaseAdapter> getSubsList(IAPDetailDialog iapDetailDialog) {
        return iapDetailDialog.subsList;
    }

    static TextView getSkuSortButton(IAPDetailDialog iapDetailDialog) {
        return iapDetailDialog.skuSortButton;
    }

    static TextView getDateSortButton(IAPDetailDialog iapDetailDialog) {
        return iapDetailDialog.dateSortButton;
    }

}
