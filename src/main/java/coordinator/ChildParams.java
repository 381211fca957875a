/*
 * Margin layout params that also carry a child's behavior object, untyped.
 */
package coordinator;

import android.view.ViewGroup;

public class ChildParams extends ViewGroup.MarginLayoutParams {
    public Object behavior;

    public ChildParams(int width, int height) {
        super(width, height);
    }
}
