package com.valtaria.iu;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * The application. Its instance is the context of the databases and of the texts; it also gives
 * WorkManager its configuration, which the manifest does not.
 */
public class MyApplication extends Application implements Configuration.Provider {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
