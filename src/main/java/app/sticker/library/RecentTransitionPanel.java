/*
 * Keeps a short list of recently used transitions in a comma-separated string preference and shows
 * them newest first. saveRecent merges the names of the latest selections into the stored list,
 * moving repeated names to the end. It keeps only the newest six. loadRecent, which
 * reloadTransitions calls, maps the stored names back to transition items and unlocks those that
 * are available. If all transitions are unlocked, it unlocks all of them.
 */
package app.sticker.library;

import androidx.recyclerview.widget.RecyclerView;

import app.audio.recorder.AppPreferences;
import app.core.TransitionSettings;
import app.effect.model.TransitionItem;
import app.effect.model.TransitionRegistry;
import app.prefs.PrefStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Panel that shows recently used transitions.
 */
public class RecentTransitionPanel extends TransitionAdapter {

  /**
   * Caps both the number of names stored and the number of selections read on each save.
   */
  private int maxRecent = 6;

  public void saveRecent(List<TransitionItem> selectedTransitions) {
    RecentStore recentStore = new RecentStore();
    String savedString = recentStore.recentNames.getValue();

    LinkedHashSet<String> savedSet = new LinkedHashSet<>();
    // An ordered set keeps the stored order and drops repeated names.
    for (String s : savedString.split(",")) {
      savedSet.add(s);
    }

    LinkedHashSet<String> currentSet = new LinkedHashSet<>();

    // Only the last maxRecent selections are read, so with 8 selections i runs from 2 to 7;
    // skipped items still count toward that window.
    for (int i = Math.max(selectedTransitions.size() - maxRecent, 0); i < selectedTransitions.size(); i++) {
      TransitionItem transition = selectedTransitions.get(i);
      // The None item and items without a transition have no name to store, so they are skipped.
      if (transition.isNone() || transition.getAsset() == null) {
        continue;
      }

      final String name = transition.getAsset().getName();
      // an existing name is moved to the end
      if (!currentSet.add(name)) {
        currentSet.remove(name);
        currentSet.add(name);
      }
    }

    // Names already saved move to the end, so the order runs oldest to newest: saved a,b,c plus
    // b,d gives a,c,b,d.
    for (String s : currentSet) {
      if (!savedSet.add(s)) {
        savedSet.remove(s);
        savedSet.add(s);
      }
    }

    List<String> mergedList = new ArrayList<>(savedSet);

    String finalString = "";
    // Keeps only the newest maxRecent names and joins them with commas and no trailing comma, so a
    // through g gives b,c,d,e,f,g.
    for (int i = Math.max(mergedList.size() - maxRecent, 0); i < mergedList.size(); i++) {
      if (i != mergedList.size() - 1) {
        finalString += mergedList.get(i) + ",";
      } else {
        finalString += mergedList.get(i);
      }
    }

    recentStore.recentNames.setValue(finalString);
  }

  @Override
  public void reloadTransitions(boolean notify) {
    loadRecent();

    if (notify) {
      notifyDataSetChanged();
    }
  }

  public void loadRecent() {
    RecentStore store = new RecentStore();
    String savedString = store.recentNames.getValue();

    List<TransitionItem> loadedItems = new ArrayList<>();

    if (savedString.length() > 0) {
      String[] names = savedString.split(",");
      TransitionItem[] allTransitions = TransitionAdapter.createTransitions();

      // Each name maps to the first matching item in a new transition list; names with no match
      // are dropped and the stored order is kept.
      for (String name : names) {
        for (TransitionItem transition : allTransitions) {
          if (transition.isNone() || transition.getAsset() == null) {
            continue;
          }

          if (transition.getAsset().getName().equals(name)) {
            loadedItems.add(transition);
            break;
          }
        }
      }
    }

    // newest first
    Collections.reverse(loadedItems);

    // Replaces the inherited transitions array.
    transitions = loadedItems.toArray(new TransitionItem[loadedItems.size()]);

    Set<String> s = TransitionRegistry.getAvailableIds();
    boolean enableAll = TransitionSettings.isAllUnlocked();
    // An item stays as createTransitions left it unless its key is available or everything is
    // unlocked.
    for (TransitionItem t : transitions) {
      if (s.contains(t.getKey())) {
        t.setLocked(false);
      }

      if (enableAll) {
        t.setLocked(false);
      }
    }
  }

  private class RecentStore extends AppPreferences {
    private PrefStore.StringPref recentNames = new PrefStore.StringPref("KEY_TRANSITION_RECENT");
  }

  public RecentTransitionPanel(int type, OnTransitionSelectedListener listener, RecyclerView recyclerView) {
    super(type, listener, recyclerView);
  }
}
