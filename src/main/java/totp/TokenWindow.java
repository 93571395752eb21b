package totp;

/**
 * A one-time passcode and the end of the time window it is valid in.
 */
public class TokenWindow {
    private final String value;
    private final long end;

    public TokenWindow(String value, long end) {
        this.value = value;
        this.end = end;
    }

    public String getValue() {
        return value;
    }

    /**
     * End of the window, in milliseconds since the epoch.
     */
    public long getEnd() {
        return end;
    }
}
