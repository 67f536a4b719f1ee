package com.talnolix.balkisee;

import android.app.Application;
import android.content.Context;

/**
 * The application class. It keeps the application context for the classes that have no Context of
 * their own, such as NetworkState and AudioCacheMap.
 */
public class AppContext extends Application
{
    private static Context context;

    static Context get()
    {
        return context;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
    }
}
