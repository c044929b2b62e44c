/*
 * Top-level container of the settings data; each part starts empty or at its defaults, so settings
 * that leave a part out still give a usable object.
 */
package com.appyet.metadata;

import java.util.ArrayList;
import java.util.List;

/** The app's settings data, read from assets/settings.json. */
public class Metadata {
    public MetadataSetting MetadataSetting = new MetadataSetting();
    public MetadataTheme MetadataTheme = new MetadataTheme();
    public List<MetadataModule> MetadataModules = new ArrayList<>();
    public List<MetadataModuleFeed> MetadataModuleFeeds = new ArrayList<>();
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls = new ArrayList<>();
}
