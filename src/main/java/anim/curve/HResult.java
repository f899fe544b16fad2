package anim.curve;

public enum HResult {
    S_OK(0),
    S_FALSE(1),
    E_FAIL(0x80004005),
    E_NOTIMPL(0x80004001),
    E_INVALIDARG(0x80070057),
    E_NOT_VALID_STATE(0x8007139F);

    public final int value;

    // Constructor
    HResult(int value) {
        this.value = value;
    }

    // Getter for raw HRESULT value
    public final int getValue() {
        return value;
    }

    // Utility: check if success (high bit clear, inclusive of S_FALSE)
    public static boolean isSucceeded(HResult hr) {
        return (hr.getValue() >= 0);
    }

    // Utility: check if failure (high bit set)
    public static boolean failed(HResult hr) {
        return (hr.getValue() < 0);
    }
}
