/*
 * The private constructor leaves EMPTY as the only instance.
 */
package camera;

/** An image's tag set; frames here carry the empty one. */
public final class Tags {
    public static final Tags EMPTY = new Tags();

    private Tags() {
    }
}
