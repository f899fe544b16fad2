/*
 * Shows a debug panel inside a given parent view: a RecyclerView of key/value rows built from
 * counters saved as JSON in a string preference, followed by two rows about the CPU architecture.
 * increment reads the whole counter map, changes one value, writes the JSON back and updates the
 * matching row. The rows list is shared with the adapter, so refreshItems and updateItem change it
 * in place and then notify the adapter. Logging calls are forwarded to Logs with the panel as the
 * logger.
 */
package d.c.a.e0.debug;

import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;
import app.recycler.RecyclerBinder;

import com.en.creative.video.editing.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DebugInfoPanel implements Logger2 {
    public ViewGroup panelView;
    public ViewGroup parent;
    /**
     * Same list object as the adapter's items; it is cleared and refilled, never replaced.
     */
    public List<DebugItem> items = new ArrayList<>();
    public RecyclerBinder<DebugItemAdapter> binder;
    /**
     * Preference store holding the counter JSON.
     */
    public DebugStore store = new DebugStore();

    public static final Gson GSON = new Gson();

    public static DebugInfoPanel instance;

    /**
     * The panel is inflated and added to the parent as part of construction.
     */
    public DebugInfoPanel(ViewGroup viewGroup) {
        this.parent = viewGroup;
        inflateView();
    }

    public final void inflateView() {
        // Inflated without attaching, then added explicitly on the next line.
        this.panelView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.debug_rd_info_main, parent, false);
        this.parent.addView(panelView);
        setupViews(panelView);
    }

    /**
     * Showing the panel reloads the rows from storage.
     */
    public void setVisible(boolean visible) {
        panelView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            refreshItems();
        }
    }

    public final void setupViews(View inflated) {
        // The reload button rebuilds the rows from storage.
        inflated.findViewById(R.id.rd_reload).setOnClickListener(v -> {
            onReloadClick(v);
        });
        binder = new RecyclerBinder<>((RecyclerView) inflated.findViewById(R.id.rd_content), true);
        DebugItemAdapter adapter = new DebugItemAdapter();
        // Shares the list (setItems would copy it), so refreshItems and updateItem reach the rows.
        adapter.items = items;
        this.binder.setAdapter(adapter);
        // Runs only after binder is assigned, because refreshItems calls binder.adapter.
        refreshItems();
    }

    /**
     *
     * @param key key to update
     * @param amount how much to add to the stored value
     */
    public void increment(String key, int amount) {
        // Null or empty keys are ignored.
        if (TextUtils.isEmpty(key))
            return;

        // Each call loads the full map from the preference. Example: stored "3" and amount 2 store
        // "5".
        StatsData storedData = loadStats();
        int storedNum = 0;
        Map<String, String> values = storedData.getValues();
        try {
            String storedStr = values.get(key);
            if (storedStr == null) {
                // A key seen for the first time starts from the amount.
                storedNum = amount;
                values.put(key, storedNum + "");
            } else {
                storedNum = Integer.parseInt(storedStr);
                storedNum += amount;
                values.put(key, storedNum + "");
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            // An unparsable stored value is reset to "0".
            values.put(key, "0");
        }

        // storedNum stays 0 after a parse failure, so the log and the row show 0 then.
        logInfoFormatted("now %s = %s", key, storedNum);
        // Writes the whole map back as JSON, replacing the previous value.
        store.getAdIdRequests().setValue(GSON.toJson(storedData));

        // Only rows already shown are updated in place; a new key appears once refreshItems runs.
        updateItem(key, "" + storedNum);
    }

    public final StatsData loadStats() {
        String storedJson = store.getAdIdRequests().getValue();
        // Gson returns null for a null or empty string, so a fresh StatsData is used then.
        StatsData storedMap = GSON.fromJson(storedJson, StatsData.class);
        if (storedMap == null) {
            storedMap = new StatsData();
        }
        return storedMap;
    }

    public final void updateItem(String key, String value) {
        for (int i = 0; i < items.size(); i++) {
            DebugItem item = items.get(i);
            // The first row whose key matches is updated and only that position is redrawn.
            if (key != null && key.equals(item.getKey())) {
                item.setValue(value);
                binder.adapter.notifyItemChanged(i);
                return;
            }
        }

        // No matching row: the whole list is redrawn without changing its content.
        binder.adapter.notifyDataSetChanged();
    }

    private void onReloadClick(View v) {
        refreshItems();
    }

    public final void refreshItems() {
        items.clear();
        items.addAll(buildItems());
        // The architecture rows always follow the counter rows.
        items.add(new DebugItem("System[os.arch] = ", System.getProperty("os.arch")));
        items.add(new DebugItem("android.os.Process#is64Bit() = ", is64Bit() + ""));
        binder.adapter.notifyDataSetChanged();
        logInfoFormatted("items = %s", items);
    }

    public final List<DebugItem> buildItems() {
        StatsData storedMap = loadStats();
        List<String> sortedKeys = new ArrayList<>(storedMap.getValues().keySet());
        // Counter rows appear in String natural order of their keys.
        Collections.sort(sortedKeys);

        List<DebugItem> items = new ArrayList<>();
        for (String key : sortedKeys) {
            items.add(new DebugItem(key, storedMap.getValues().get(key)));
        }
        return items;
    }

    public static boolean is64Bit() {
        String os_arch = System.getProperty("os.arch");
        boolean is64bit;
        // On API 23 and up the process is asked directly; on older versions os.arch containing
        // "64", such as "aarch64", counts as 64-bit.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            is64bit = android.os.Process.is64Bit();
        } else {
            is64bit = os_arch != null && os_arch.contains("64");
        }
        return is64bit;
    }

    /**
     * Each Logger2 method forwards to the matching Logs helper, passing this panel as the logger.
     */
    @Override
    public String formatTime(String pattern, long time) {
        return Logs.formatTime(this, pattern, time);
    }

    @Override
    public void logInfo(String message) {
        Logs.logInfo(this, message);
    }

    @Override
    public void logErrorFormatted(String format, Object... args) {
        Logs.logErrorFormatted(this, format, args);
    }

    @Override
    public void logError(String message) {
        Logs.logError(this, message);
    }

    @Override
    public String getLogTag() {
        return Logs.getLogTag(this);
    }

    @Override
    public void logDebug(String message) {
        Logs.logDebug(this, message);
    }

    @Override
    public void logWarnWithThrowable(String message, Throwable throwable) {
        Logs.logWarnWithThrowable(this, message, throwable);
    }

    @Override
    public void logInfoFormatted(String format, Object... args) {
        Logs.logInfoFormatted(this, format, args);
    }

    @Override
    public String formatMessage(String format, Object... args) {
        return Logs.formatMessage(this, format, args);
    }

    @Override
    public void logDebugFormatted(String format, Object... args) {
        Logs.logDebugFormatted(this, format, args);
    }

    @Override
    public void logWarn(String message) {
        Logs.logWarn(this, message);
    }

    @Override
    public void logWarnFormatted(String format, Object... args) {
        Logs.logWarnFormatted(this, format, args);
    }

    @Override
    public void logErrorWithThrowable(String message, Throwable throwable) {
        Logs.logErrorWithThrowable(this, message, throwable);
    }

    @Override
    public String formatDate(String pattern, Date date) {
        return Logs.formatDate(this, pattern, date);
    }
}
