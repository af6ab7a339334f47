/*
 * Pairs a browser's package name with the view-id suffix of its address-bar field, which is used
 * to find the current page URL.
 */
package com.garmenix.hackenaiapp.accessibilityservice;

public class Browser {
    private String packageName;
    private String uriViewId;

    public Browser(String packageName, String uriViewId) {
        this.packageName = packageName;
        this.uriViewId = uriViewId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUriViewId() {
        return uriViewId;
    }
}
