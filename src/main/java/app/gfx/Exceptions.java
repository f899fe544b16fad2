/*
 * Throws any Throwable, checked ones included, without a throws clause, because the cast to T is
 * erased.
 */
package app.gfx;

public final class Exceptions {
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> void sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

    public static void throwUnchecked(Throwable ex) {
        Exceptions.<RuntimeException>sneakyThrow(ex);
    }
}
