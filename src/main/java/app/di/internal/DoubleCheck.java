package app.di.internal;

import javax.inject.Provider;

/** {@link Provider} implementation that memoizes the result of another {@link Provider}. */
public final class DoubleCheck<T> implements Provider<T> {

  /**
   * A sentinel, not null, so a provider that returns null is still cached.
   */
  public static final Object UNINITIALIZED = new Object();

  public volatile Provider<T> delegate;
  /**
   * volatile makes a value set under the lock visible to readers that skip the lock.
   */
  public volatile Object value = UNINITIALIZED;

  public DoubleCheck(Provider<T> delegate) {
    this.delegate = delegate;
  }

  @Override
  @SuppressWarnings("unchecked")
  public T get() {
    Object result = value;
    // The second check inside the lock stops two threads from both calling the delegate.
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = value;
        if (result == UNINITIALIZED) {
          result = delegate.get();
          /* A re-entrant call to .get() may already have set the value; it must be the same
           * instance as the one just produced. */
          this.value = checkNonRecursive(this.value, result);
          // Dropping the delegate lets it be garbage collected; it is never called again.
          this.delegate = null;
        }
      }
    }
    return (T) result;
  }

  /**
   * Returns a {@link Provider} that caches the value from the given delegate
   * provider.
   */
  public static <P extends Provider<T>, T> Provider<T> of(P delegate) {
    Preconditions.requireNonNull(delegate);
    // Wrapping an existing DoubleCheck again would only add a second lock.
    return (delegate instanceof DoubleCheck) ? delegate : new DoubleCheck<>(delegate);
  }

  /**
   * Checks that the argument is not already instantiated (i.e. isn't {@code UNINITIALIZED})
   * with a different instance and returns the new one, otherwise throws an
   * {@code IllegalStateException}.
   */
  public static Object checkNonRecursive(Object previous, Object newObject) {
    // Passes when nothing was stored yet or the same instance is produced again; any other value
    // throws.
    if (previous != UNINITIALIZED && previous != newObject) {
      throw new IllegalStateException(
          "Scoped provider was invoked recursively returning "
              + "different results: "
              + previous
              + " & "
              + newObject
              + ". This is likely due to a circular dependency.");
    }
    return newObject;
  }
}
