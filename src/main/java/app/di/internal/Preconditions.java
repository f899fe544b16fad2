package app.di.internal;

import java.util.Objects;

/**
 * Null checks used by the providers in this package.
 *
 */
public final class Preconditions {
  public static <T> T requireNonNull(T obj) {
    return Objects.requireNonNull(obj);
  }

  public static <T> T requireNonNullWithMessage(T obj, String errorMessage) {
    return Objects.requireNonNull(obj, errorMessage);
  }

  /**
   * Throws IllegalStateException, not NullPointerException. For classes without a canonical name
   * the message reads "null must be set".
   */
  public static <T> void requireSet(T obj, Class<T> clazz) {
    if (null == obj) {
      throw new IllegalStateException(clazz.getCanonicalName() + " must be set");
    }
  }
}
