/*
 * Wraps androidx pools so that an empty pool is filled from a Factory and each item is reset when
 * it is handed back. createPool, createSizedPool and createListPool all end in
 * createResettingPool, which puts a ResettingPool in front of a backing pool. On acquire, the
 * wrapper takes an item from the backing pool or creates a new one, then marks Poolable items as
 * not released. On release, it marks them released, runs the Resetter, and only then returns the
 * item to the backing pool.
 */
package app.pool;

import android.util.Log;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SynchronizedPool;

import java.util.ArrayList;
import java.util.List;

public final class Pools {
    public interface Poolable {
        Releasable getReleasable();
    }

    public interface Factory<T> {
        T create();
    }

    public interface Resetter<T> {
        void reset(T item);
    }

    /**
     * This is the shared do-nothing resetter. noopResetter casts it to any element type, which
     * works because reset never reads its argument.
     */
    public static final Resetter<Object>
            emptyResetter = new Resetter<Object>() {
        @Override
        public void reset(Object item) {
        }
    };

    /**
     * Poolable items need no reset step, because acquire and release still flip their released
     * flag.
     */
    public static <T extends Poolable> Pool<T> createPool(Pool<T> pool,
                                                         Factory<T> factory) {
        return createResettingPool(pool, factory, Pools.<T>noopResetter());
    }

    public static <T> Pool<T> createResettingPool(Pool<T> pool,
                                                 Factory<T> factory,
                                                 Resetter<T> resetter) {
        return new ResettingPool<>(pool, factory, resetter);
    }

    public static <T> Resetter<T> noopResetter() {
        return (Resetter<T>) emptyResetter;
    }

    /**
     * The SynchronizedPool makes acquire and release on the backing pool lock-guarded, and
     * sizeOfPool caps how many idle items it keeps.
     */
    public static <T extends Poolable> Pool<T> createSizedPool(int sizeOfPool,
                                                              Factory<T> factory) {
        return createPool(new SynchronizedPool<T>(sizeOfPool), factory);
    }

    public static <T> Pool<List<T>> createDefaultListPool() {
        // Delegates with room for 20 idle lists.
        return createListPool(20);
    }

    public static <T> Pool<List<T>> createListPool(int sizeOfPool) {
        // Each list is cleared on release, so a reused list always comes back empty, just like a
        // newly created ArrayList.
        return createResettingPool(new SynchronizedPool<List<T>>(sizeOfPool),
                new Factory<List<T>>() {
                    @Override
                    public List<T> create() {
                        return new ArrayList<>();
                    }
                },
                new Resetter<List<T>>() {
                    @Override
                    public void reset(List<T> item) {
                        item.clear();
                    }
                });
    }

    public static final class ResettingPool<T> implements Pool<T> {

        public final Pool<T> pool;
        public final Factory<T> factory;
        public final Resetter<T> resetter;

        public ResettingPool(Pool<T> pool,
                             Factory<T> factory,
                             Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            T result = pool.acquire();
            // A null from pool.acquire() means a fresh item comes from the factory; this is logged only
            // when VERBOSE is enabled for the "FactoryPools" tag.
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            // Clearing the flag lets assertNotReleased pass while the caller holds the item.
            if (result instanceof Poolable) {
                ((Poolable) result).getReleasable().setReleased(false);
            }
            return result;
        }

        @Override
        public boolean release(T instance) {
            if (instance instanceof Poolable) {
                Poolable poolable = (Poolable) instance;
                poolable.getReleasable().setReleased(true);
            }
            // The reset runs before the item goes back. If the backing pool is already full, its
            // release returns false and the reset item is simply dropped.
            resetter.reset(instance);
            return pool.release(instance);
        }
    }

}
