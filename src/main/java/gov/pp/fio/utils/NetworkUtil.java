/*
 * Reads the active network from ConnectivityManager and answers three questions about it. Each
 * method fetches the network again, so every result reflects the connection at the moment of the
 * call. A missing connectivity service and no active network both give null, which every method
 * treats as no network: the two checks return false and getNetworkClass returns "Unknown".
 */
package gov.pp.fio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * What the active network is: connected at all, Wi-Fi, and for a mobile network its class
 * ("2G", "3G", "4G"; "Unknown" for anything else).
 */
public class NetworkUtil {

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service there is nothing to ask, so null stands for no network here as well.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getNetworkClass(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Wi-Fi and other non-mobile types also return "Unknown" rather than a speed class.
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "Unknown";
        }
        // The subtype sorts mobile radio technologies into classes, e.g. HSPAP gives "3G" and LTE
        // gives "4G"; any subtype not listed falls to "Unknown".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "Unknown";
        }
    }
}
