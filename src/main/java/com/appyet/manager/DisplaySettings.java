package com.appyet.manager;

import com.appyet.metadata.MetadataSetting;

public class DisplaySettings {

    private final MetadataSetting setting;

    public DisplaySettings(MetadataSetting setting) {
        this.setting = setting;
    }

    /** 1: search from the options menu; 2: the app bar's search text. */
    public int getSearchBarMode() {
        return setting.SearchBarMode;
    }
}
