/*
 * Stand-in for the hybrid-app engine: the base class of a module, with the members the module calls.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    public UZModule(UZWebView webView) {
    }

    /**
     * What the app's settings hold for a module's feature: here the system property feature.name,
     * null when unset.
     */
    public String getFeatureValue(String feature, String name) {
        return System.getProperty(feature + "." + name);
    }

    /**
     * Called by the engine when the page that holds the module closes.
     */
    protected void onClean() {
    }
}
