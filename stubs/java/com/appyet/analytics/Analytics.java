package com.appyet.analytics;

import java.util.ArrayList;
import java.util.List;

import app.constants.AnalyticsScreen;

/**
 * Stand-in for the analytics service (stubs/): it sends nothing and only records the screen names.
 */
public class Analytics {

    public final List<String> screens = new ArrayList<>();

    public synchronized void trackScreen(AnalyticsScreen screen) {
        screens.add(screen.name());
    }

    public synchronized void logScreen(String screen) {
        screens.add(screen);
    }
}
