/*
 * Tracks whether a pooled item has been handed back to its pool. ResettingPool sets the flag, and
 * assertNotReleased throws IllegalStateException once the flag is set.
 */
package app.pool;

public abstract class Releasable {
    public static Releasable create() {
        return new SimpleReleasable();
    }

    public abstract void setReleased(boolean released);

    public abstract void assertNotReleased();

    public static class SimpleReleasable extends Releasable {
        /**
         * Volatile, so a flag set on one thread is seen by a check on another.
         */
        public volatile boolean released;

        @Override
        public void setReleased(boolean released) {
            this.released = released;
        }

        @Override
        public void assertNotReleased() {
            if (released) {
                throw new IllegalStateException("Already released");
            }
        }
    }
}
