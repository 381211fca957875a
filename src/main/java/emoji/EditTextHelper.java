/*
 * Pairs an EditText with an int mode; both are fixed at construction.
 */
package emoji;

import android.widget.EditText;

public final class EditTextHelper {
    public final EditText editText;
    public final int mode;

    public EditTextHelper(EditText editText, int mode) {
        this.editText = editText;
        this.mode = mode;
    }
}
