/*
 * Lets ViewModelProvider build OpeningTutorialViewModel with the fullList flag its constructor
 * needs.
 */
package app.opening.tutorial;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public final class OpeningTutorialViewModelFactory implements ViewModelProvider.Factory {
    public final boolean fullList;

    public OpeningTutorialViewModelFactory(boolean fullList) {
        this.fullList = fullList;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom also accepts supertypes such as ViewModel itself; any other class
        // throws.
        if (modelClass.isAssignableFrom(OpeningTutorialViewModel.class)) {
            //noinspection unchecked
            return (T) new OpeningTutorialViewModel(fullList);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
