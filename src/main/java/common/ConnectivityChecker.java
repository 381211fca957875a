/*
 * Maps a network's transports to short names.
 */
package common;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

public final class ConnectivityChecker {
    /**
     * TRANSPORTS and NAMES are parallel arrays, where index i of one names index i of the other,
     * so both must change together.
     */
    private static final int[] TRANSPORTS = {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR,
            NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_BLUETOOTH};
    private static final String[] NAMES = {"wifi", "mobile", "ethernet", "vpn", "bluetooth"};

    public final ConnectivityManager connectivityManager;

    public ConnectivityChecker(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    /** Names each known transport of the network; null capabilities or none known give ["none"]. */
    public static List<String> getCapabilities(NetworkCapabilities capabilities) {
        List<String> names = new ArrayList<>();
        // The null check in the loop condition sends null capabilities straight to the fallback.
        for (int i = 0; capabilities != null && i < TRANSPORTS.length; i++) {
            if (capabilities.hasTransport(TRANSPORTS[i])) {
                names.add(NAMES[i]);
            }
        }
        // Example: Wi-Fi carrying a VPN yields ["wifi", "vpn"], ordered by the arrays rather than
        // by the network.
        if (names.isEmpty()) {
            names.add("none");
        }
        return names;
    }
}
