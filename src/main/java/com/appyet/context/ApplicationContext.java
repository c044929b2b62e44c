package com.appyet.context;

import android.app.Application;

public class ApplicationContext extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
