package app.pool;

import android.util.Log;

import c.i.m.e_2;
import c.i.m.g_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that wrap an e_2 so every item is reset and has its released flag updated as it
 * enters or leaves.
 */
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

    public static final Resetter<Object>
            emptyResetter = new Resetter<Object>() {
        @Override
        public void reset(Object item) {
        }
    };

    public static <T extends Poolable> e_2<T> createPool(e_2<T> pool,
                                                         Factory<T> factory) {
        // Uses the shared no-op resetter, so items keep their state apart from the released flag.
        return createResettingPool(pool, factory, Pools.<T>noopResetter());
    }

    public static <T> e_2<T> createResettingPool(e_2<T> pool,
                                                 Factory<T> factory,
                                                 Resetter<T> resetter) {
        return new ResettingPool<>(pool, factory, resetter);
    }

    public static <T> Resetter<T> noopResetter() {
        // One shared instance serves every T, because reset never touches its argument.
        return (Resetter<T>) emptyResetter;
    }

    public static <T extends Poolable> e_2<T> createSizedPool(int sizeOfPool,
                                                              Factory<T> factory) {
        return createPool(new g_2<T>(sizeOfPool), factory);
    }

    public static <T> e_2<List<T>> createDefaultListPool() {
        // Default capacity is 20 lists.
        return createListPool(20);
    }

    public static <T> e_2<List<T>> createListPool(int sizeOfPool) {
        return createResettingPool(new g_2<List<T>>(sizeOfPool),
                new Factory<List<T>>() {
                    @Override
                    public List<T> create() {
                        return new ArrayList<>();
                    }
                },
                new Resetter<List<T>>() {
                    @Override
                    public void reset(List<T> item) {
                        // Lists are emptied when handed back, so the next caller always starts
                        // from an empty list.
                        item.clear();
                    }
                });
    }

    public static final class ResettingPool<T> implements e_2<T> {

        public final e_2<T> pool;
        public final Factory<T> factory;
        public final Resetter<T> resetter;

        public ResettingPool(e_2<T> pool,
                             Factory<T> factory,
                             Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T b() {
            T result = pool.b();
            // A null from pool.b() means a fresh item comes from the factory; this is logged only
            // when VERBOSE is enabled for the "FactoryPools" tag.
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            // Clearing the flag here lets assertNotReleased pass for both reused and newly created
            // items.
            if (result instanceof Poolable) {
                ((Poolable) result).getReleasable().setReleased(false);
            }
            return (T) result;
        }

        @Override
        public boolean a(T instance) {
            if (instance instanceof Poolable) {
                Poolable poolable = (Poolable) instance;
                // The flag is set before the resetter runs and before the item goes back into the
                // wrapped pool.
                poolable.getReleasable().setReleased(true);
            }
            resetter.reset(instance);
            return pool.a(instance);
        }
    }

}
