/* Stand-in for the InMobi SDK (com.inmobi.ads, not served here): only the members the app calls. */
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    private final String message;

    public InMobiAdRequestStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
