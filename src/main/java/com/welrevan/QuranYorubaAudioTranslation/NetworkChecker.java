package com.welrevan.QuranYorubaAudioTranslation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Answers whether the network and the external storage can be used right now.
 */
public final class NetworkChecker
{
    /**
     * Held statically for the life of the process; setContext is given the application context.
     */
    private static Context context;

    private NetworkChecker()
    {
    }

    /**
     * The application context that isConnected asks the ConnectivityManager through.
     */
    static void setContext(Context applicationContext)
    {
        context = applicationContext;
    }

    /**
     * False until a context is set, and whenever there is no connected active network.
     */
    public static boolean isConnected()
    {
        if (context == null)
        {
            return false;
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isStorageAvailable()
    {
        // Only read-write mounting counts; MEDIA_MOUNTED_READ_ONLY gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
