/*
 * Receives a result code together with its data of any type.
 */
package profiles;

public interface DiagnosticsListener {
    void setResultCode(int code, Object data);
}
