/*
 * notNull throws a NullPointerException carrying the given message when the reference is null.
 */
package app.util;

/** Argument checks. */
public final class Checks {
  /** Throws a {@link NullPointerException} with the message when the reference is null. */
  public static void notNull(Object reference, String message) {
    if (reference == null) {
      throw new NullPointerException(message);
    }
  }
}
