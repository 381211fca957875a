/*
 * Wraps a list ViewGroup, exposing its top and bottom padding and child lookup by index, plus a
 * height field that callers set.
 */
package recycler;

import android.view.View;
import android.view.ViewGroup;

public class ListLayoutManager {
    public final ViewGroup list;
    public int height;

    public ListLayoutManager(ViewGroup list) {
        this.list = list;
    }

    public int getTopPadding() {
        return list.getPaddingTop();
    }

    public int getBottomPadding() {
        return list.getPaddingBottom();
    }

    public View getChildAt(int index) {
        return list.getChildAt(index);
    }
}
