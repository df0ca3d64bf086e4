// Stand-in for net.dean.jraw.ApiException: an error the site answered, with its code (e.g. "BAD_CAPTCHA") as reason.
package net.dean.jraw;

public class ApiException extends Exception {
    private final String reason;

    public ApiException(String reason, String explanation) {
        // The explanation is kept only in the message; there is no getExplanation.
        super(reason + ": " + explanation);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
