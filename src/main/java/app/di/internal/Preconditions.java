/*
 * Wrappers over Objects.requireNonNull that throw NullPointerException and return the reference,
 * plus requireSet, which returns nothing and throws IllegalStateException naming the class, such
 * as "java.lang.String must be set".
 */
package app.di.internal;

import java.util.Objects;

/**
 * Null checks used by the providers in this package.
 *
 */
public final class Preconditions {
  public static <T> T requireNonNull(T reference) {
    return Objects.requireNonNull(reference);
  }

  public static <T> T requireNonNullWithMessage(T reference, String errorMessage) {
    return Objects.requireNonNull(reference, errorMessage);
  }

  public static <T> void requireSet(T reference, Class<T> clazz) {
    if (null == reference) {
      throw new IllegalStateException(clazz.getCanonicalName() + " must be set");
    }
  }
}
