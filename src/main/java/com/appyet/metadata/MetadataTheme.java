/*
 * Theme settings; colours are hex strings for Color.parseColor.
 */
package com.appyet.metadata;

public class MetadataTheme {
    public boolean IsDarkTheme;
    public String ActionBarBgColor = "#1565C0";
    public String FloatActionButtonBgColor = "#FF5722";
}
