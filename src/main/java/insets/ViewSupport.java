package insets;

import android.view.View;

import java.lang.reflect.Field;

public final class ViewSupport {
    /** The view's attach info field, found by reflection; null where the platform has none. */
    public static final Field reflectedField = find("mAttachInfo");

    private ViewSupport() {
    }

    private static Field find(String name) {
        try {
            Field field = View.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
