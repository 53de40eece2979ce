/*
 * Starts MainActivity under Robolectric and checks that its Cordova web view has loaded the start
 * page and registered the photo editor plugin.
 */
package com.brivivo.bigy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivivo.plugin.DSPhotoEditorPlugin;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsFromConfigAndLoadsThePlugin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // View id 100 is the SystemWebView; its CordovaWebView reports the loaded URL and holds
        // the plugin manager.
        CordovaWebView webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
        assertEquals("https://localhost/index.html", webView.getUrl());
        assertTrue(webView.getPluginManager().getPlugin("DSPhotoEditorPlugin") instanceof DSPhotoEditorPlugin);
    }
}
