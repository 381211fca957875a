/*
 * A callback that takes one string result.
 */
package permissions;

public interface ResultCallback {
    void onResult(String result);
}
