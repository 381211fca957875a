/*
 * A precondition helper that throws IllegalStateException with the given message when a state is
 * false.
 */
package checks;

public final class Checks {
    private Checks() {
    }

    public static void checkState(boolean state, String message) {
        if (!state) {
            throw new IllegalStateException(message);
        }
    }
}
