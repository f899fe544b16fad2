package lib.common.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for posted notifications: each call gives a new one, so notifications stack instead of
 * replacing each other. They start above the fixed ids the app uses (5203 and the like).
 */
public final class NotificationIds {

    private static final AtomicInteger next = new AtomicInteger(10000);

    private NotificationIds() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
