package app.di.internal;

import javax.inject.Provider;

/**
 * Marker interface for providers that act as factories.
 */
public interface ScopedFactory<T> extends Provider<T> {}
