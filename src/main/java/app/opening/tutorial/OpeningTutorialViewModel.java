/*
 * Builds the tutorial pages: all four items when fullList is true, otherwise only the first two.
 * Each item gets its own MutableLiveData in itemStates, in the same order as sortedItems, so
 * pageCount, getItem and getLiveItem share one page index.
 */
package app.opening.tutorial;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.opening.tutorial.item.FirstTutorialItem;
import app.opening.tutorial.item.SecondTutorialItem;
import app.opening.tutorial.item.ThirdTutorialItem;
import app.opening.tutorial.item.FourthTutorialItem;

import java.util.ArrayList;
import java.util.List;

public final class OpeningTutorialViewModel extends ViewModel {

    public List<OpeningTutorialItem> items;

    public List<MutableLiveData<OpeningTutorialItem>> itemStates = new ArrayList<>();

    public List<? extends OpeningTutorialItem> sortedItems;

    public final boolean fullList;

    public OpeningTutorialViewModel(boolean fullList) {
        this.fullList = fullList;
        items = new ArrayList<>();

        if (fullList) {
            items.add(new FirstTutorialItem());
            items.add(new SecondTutorialItem());
            items.add(new ThirdTutorialItem());
            items.add(new FourthTutorialItem());
        } else {
            items.add(new FirstTutorialItem());
            items.add(new SecondTutorialItem());
        }
        // Same list object as items; no reordering happens.
        sortedItems = items;

        for (OpeningTutorialItem singleItem : sortedItems) {
            MutableLiveData<OpeningTutorialItem> singleState = new MutableLiveData<>();
            // LiveData.setValue must run on the main thread, so this view model has to be created
            // there.
            singleState.setValue(singleItem);
            // With fullList true, SecondTutorialItem shows no button and FourthTutorialItem shows
            // one. With fullList false, SecondTutorialItem, now the last page, shows it.
            singleItem.setSelected(fullList);
            itemStates.add(singleState);
        }
    }

    public final int pageCount() {
        return itemStates.size();
    }

    public final OpeningTutorialItem getItem(int i) {
        return sortedItems.get(i);
    }

    public final MutableLiveData<OpeningTutorialItem> getLiveItem(int i) {
        return itemStates.get(i);
    }
}
