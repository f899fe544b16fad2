/*
 * Wraps a SavedStateRegistry for one owner and drives restoring and saving its state. Restoring is
 * allowed only while the owner's lifecycle is still INITIALIZED, and the call hooks a Recreator to
 * that lifecycle. Saving passes straight to the registry.
 */
package app.savedstate;

import android.os.Bundle;

import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;

import androidx.lifecycle.Lifecycle;

public final class SavedStateController {
    public final SavedStateRegistry savedStateRegistry;
    public final SavedStateRegistryOwner owner;

    public SavedStateController(SavedStateRegistryOwner owner) {
        this.owner = owner;
        this.savedStateRegistry = new SavedStateRegistry();
    }

    public static SavedStateController create(SavedStateRegistryOwner owner) {
        return new SavedStateController(owner);
    }

    public SavedStateRegistry getRegistry() {
        return savedStateRegistry;
    }

    public void performRestore(Bundle savedState) {
        Lifecycle lifecycle = owner.getLifecycle();
        // Any other lifecycle state throws, so call this before the owner leaves its
        // initialization stage.
        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        // The Recreator observer is attached before the registry restores.
        lifecycle.addObserver(new Recreator(owner));
        savedStateRegistry.performRestore(lifecycle, savedState);
    }

    public void performSave(Bundle outBundle) {
        savedStateRegistry.performSave(outBundle);
    }
}
