/*
 * Abstract base that gives subclasses a name and a timeout in milliseconds that is fixed at
 * construction; the one-argument constructor uses 5000000.
 */
package app.cache;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class TimedItem {
    public static final Companion Companion = new Companion(null);
    public String name;

    public final long timeoutMillis;
    public TimedItem(String name) {
        this(name, 5000000L);
    }

    /**
     * The name must be non-null here or Intrinsics throws NullPointerException, but setName later
     * accepts any value.
     */
    public TimedItem(String name, long timeoutMillis){
        super();
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.timeoutMillis = timeoutMillis;
    }

    public final String getName() {
        return name;
    }

    public final long getTimeout() {
        return timeoutMillis;
    }

    public final void setName(String newName) {
        name = newName;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
