package profiles;

public interface DiagnosticsListener {
    void setResultCode2(int code, Object data);
}
