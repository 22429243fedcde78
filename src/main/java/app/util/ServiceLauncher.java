/*
 * Sends commands to the VPN service as broadcasts limited to this app's package. HotVpnService's
 * receiver reads the same "key" extra and acts only on 4.
 */
package app.util;

import android.content.Context;
import android.content.Intent;

public class ServiceLauncher {

    /**
     * Broadcasts a command to the VPN service: the int extra "key" is the command (4 = stop) and
     * "content" its text. The package is set so the service's not-exported receiver gets it.
     */
    public static void sendCommand(Context context, String action, int what, String content) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        // The receiver reads this extra with a default of 0, which it ignores.
        intent.putExtra("key", what);
        intent.putExtra("content", content);
        context.sendBroadcast(intent);
    }
}
