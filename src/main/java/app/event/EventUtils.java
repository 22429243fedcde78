/*
 * Collapses an event code into a two-value status with a single comparison and keeps no state.
 */
package app.event;

public class EventUtils {

    /**
     * Status of an event code: 1, the ads-SDK-ready code MaxSdkInitListener posts, is status 0
     * (ready); any other code is 1.
     */
    public static int getStatus(int code) {
        return code == 1 ? 0 : 1;
    }
}
