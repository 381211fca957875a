/*
 * Reports the children, the scroll range and each view's top and bottom offsets.
 */
package recycler;

import android.view.View;

public interface BoundsCallback {
    int getCount();

    View getChildAt(int index);

    int getScrollRange();

    int getTopOffset(View view);

    int getBottomOffset(View view);
}
