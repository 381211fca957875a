/*
 * An immutable holder of one value of any type.
 */
package app.fenreno;

public final class ComponentEntry {
    public final Object value;

    public ComponentEntry(Object value) {
        this.value = value;
    }
}
