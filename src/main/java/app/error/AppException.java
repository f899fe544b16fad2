/*
 * Checked exception that carries only a message, passed on to Exception.
 */
package app.error;

public class AppException extends Exception {
  public AppException(String message) {
    super(message);
  }
}
