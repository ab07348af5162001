/*
 * Maps the active network to one of three int codes and keeps, in one static field, the last code
 * the app recorded.
 */
package norsavio.hym3.community.netwrok;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Current network type, and the last type the app acted on (shared by the whole process).
 */
public class NetworkUtil {
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    /**
     * Static, so every caller in the process reads the value last set; it starts as
     * TYPE_NOT_CONNECTED.
     */
    private static int lastConnectivityType = TYPE_NOT_CONNECTED;

    /**
     * No active network, a network not yet connected, or any type besides Wi-Fi and mobile
     * (Ethernet, for one) all give TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return TYPE_WIFI;
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return TYPE_MOBILE;
            }
        }
        return TYPE_NOT_CONNECTED;
    }

    public static int getLastConnectivityType() {
        return lastConnectivityType;
    }

    public static void setLastConnectivityType(int type) {
        lastConnectivityType = type;
    }
}
