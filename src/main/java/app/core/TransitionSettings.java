package app.core;

/**
 * Settings of the transition library. Every transition is open to a user with premium access;
 * without it, only the transitions that are unlocked one by one are.
 */
public final class TransitionSettings {

    private TransitionSettings() {
    }

    public static boolean isAllUnlocked() {
        return PurchaseManager.hasAccess();
    }
}
