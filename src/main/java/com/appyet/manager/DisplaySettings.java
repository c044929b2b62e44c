package com.appyet.manager;

import com.appyet.metadata.MetadataSetting;

public class DisplaySettings {

    private final MetadataSetting setting;

    public DisplaySettings(MetadataSetting setting) {
        this.setting = setting;
    }

    /** 2 puts the search text in the app bar; other values search from the options menu. */
    public int getSearchBarMode() {
        return setting.SearchBarMode;
    }
}
