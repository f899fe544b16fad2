/*
 * Provider that returns the instance given at construction; of rejects null with a
 * NullPointerException, while NULL_INSTANCE is built directly and holds null.
 */
package app.di.internal;

/** A {@link javax.inject.Provider} implementation that represents an instance. */
public final class InstanceFactory<T> implements ScopedFactory<T> {

  public static final InstanceFactory<Object> NULL_INSTANCE = new InstanceFactory<>(null);

  public final T instance;

  public InstanceFactory(T instance) {
    this.instance = instance;
  }

  @Override
  public T get() {
    return instance;
  }

  public static <T> ScopedFactory<T> of(T instance) {
    return new InstanceFactory<>(
        Preconditions.requireNonNullWithMessage(instance, "instance cannot be null"));
  }
}
