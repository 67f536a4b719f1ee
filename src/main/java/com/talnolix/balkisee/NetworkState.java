/*
 * Answers connectivity questions from the ConnectivityManager's active network, which is fetched
 * anew on every call so the answer reflects the moment of asking. No network, or one that is not
 * yet connected, gives false from every method.
 */
package com.talnolix.balkisee;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the state of the active network. It takes its Context from AppContext.
 */
final class NetworkState
{
    static boolean isAvailable()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    static boolean isWifiConnected()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    static boolean isMobileConnected()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    private static NetworkInfo getActiveNetworkInfo()
    {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no active network, which every caller checks before use.
        return connectivityManager.getActiveNetworkInfo();
    }
}
