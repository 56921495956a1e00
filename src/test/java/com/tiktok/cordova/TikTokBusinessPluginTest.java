/*
 * Robolectric tests of the Cordova TikTokBusinessPlugin as the real app start loads it. Each test
 * boots MainActivity through AppStart, takes the CordovaWebView from the content view, and calls
 * the plugin's execute with raw JSON argument strings. The TikTok SDK on the classpath keeps what
 * the plugin handed on in public static fields, so assertions read those fields. startApp must run
 * before exec, because exec needs webView.
 */
package com.tiktok.cordova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.tiktok.TikTokBusinessSdk;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import seldelia.net.app.AppStart;
import seldelia.net.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class TikTokBusinessPluginTest {
    private CordovaWebView webView;

    /** Keeps the last PluginResult an action answers. */
    private static class Recorder extends CallbackContext {
        /**
         * Only the latest answer is kept; a second sendPluginResult overwrites the first, and the
         * field stays null if the action never answers.
         */
        PluginResult result;

        Recorder(CordovaWebView webView) {
            // The callback id is fixed, and the web view is never used to send because
            // sendPluginResult is overridden below.
            super("TikTokBusinessPlugin1", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    }

    /**
     * These fields are static, so without this reset a value set by an earlier test could carry
     * into the next one.
     */
    @Before
    public void resetSdk() {
        TikTokBusinessSdk.initializedWith = null;
        TikTokBusinessSdk.tracking = false;
        TikTokBusinessSdk.identity = null;
        TikTokBusinessSdk.lastEvent = null;
        TikTokBusinessSdk.deferredDeeplink = null;
        TikTokBusinessSdk.deferredDeeplinkError = null;
    }

    private void startApp() {
        MainActivity activity = AppStart.start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This assumes the engine's view is the first child of the content view; its
        // CordovaWebView gives the PluginManager that holds the loaded plugins.
        webView = ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
    }

    /** Runs the action on the plugin Cordova loaded, as its PluginManager does; gives what it answered. */
    private PluginResult exec(String action, String rawArgs) throws Exception {
        CordovaPlugin plugin = webView.getPluginManager().getPlugin("TikTokBusinessPlugin");
        Recorder callback = new Recorder(webView);
        // execute returns false for an action it does not handle, which fails here; for that case
        // see the last test, which calls execute directly.
        assertTrue(plugin.execute(action, rawArgs, callback));
        return callback.result;
    }

    private static void assertAnswer(PluginResult.Status status, String message, PluginResult result) {
        // getStatus gives the status as an int, so the enum is compared by its ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    @Test
    public void startInitialisesTheSdkFromTheManifestAndStartsTracking() {
        startApp();
        // The expected appId is the package name and the ttAppId comes from the manifest
        // meta-data; tracking is expected to be on after the init callback succeeds.
        assertEquals("seldelia.net.app", TikTokBusinessSdk.initializedWith.appId);
        assertEquals("tt-app-id", TikTokBusinessSdk.initializedWith.ttAppId);
        assertTrue(TikTokBusinessSdk.tracking);
    }

    @Test
    public void startWithoutTtAppIdSkipsInit() {
        // This removes the com.tiktok.TT_APP_ID meta-data from Robolectric's package info before
        // the start, so the plugin finds no id and must neither initialise nor track.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("seldelia.net.app").applicationInfo.metaData.remove("com.tiktok.TT_APP_ID");
        startApp();
        assertNull(TikTokBusinessSdk.initializedWith);
        assertFalse(TikTokBusinessSdk.tracking);
    }

    @Test
    public void logoutThenStartTrack() throws Exception {
        startApp();
        assertEquals(PluginResult.Status.OK.ordinal(), exec("logout", "[]").getStatus());
        assertFalse(TikTokBusinessSdk.tracking);
        assertEquals(PluginResult.Status.OK.ordinal(), exec("startTrack", "[]").getStatus());
        assertTrue(TikTokBusinessSdk.tracking);
    }

    @Test
    public void identifyHandsOnTheUserFieldsOrNulls() throws Exception {
        startApp();
        // identify takes four strings in the order externalId, user name, phone number, email;
        // here the absent user name and the JSON null phone number both arrive as null.
        exec("identify", "[{\"externalId\":\"u1\",\"phoneNumber\":null,\"email\":\"a@b.c\"}]");
        assertArrayEquals(new String[] {"u1", null, null, "a@b.c"}, TikTokBusinessSdk.identity);
        // With no argument at all, the action still answers OK and identifies with four nulls,
        // replacing the earlier identity.
        assertEquals(PluginResult.Status.OK.ordinal(), exec("identify", "[]").getStatus());
        assertArrayEquals(new String[4], TikTokBusinessSdk.identity);
    }

    @Test
    public void trackEventMapsAppNamesAndSendsPropertiesAsStrings() throws Exception {
        startApp();
        // The app name seldelia_app_rating_set is expected to become the standard RATE event;
        // eventId is taken out as the event id, and stars is not sent as a property.
        exec("trackEvent", "[\"seldelia_app_rating_set\",{\"eventId\":\"e1\",\"stars\":5}]");
        assertEquals("RATE", TikTokBusinessSdk.lastEvent.eventName);
        assertEquals("e1", TikTokBusinessSdk.lastEvent.eventId);
        assertTrue(TikTokBusinessSdk.lastEvent.properties.isEmpty());

        assertEquals(PluginResult.Status.OK.ordinal(),
                exec("trackEvent", "[\"purchase\",{\"eventId\":null,\"value\":9.99,\"item\":{\"sku\":\"a\"}}]").getStatus());
        assertEquals("purchase", TikTokBusinessSdk.lastEvent.eventName);
        assertNull(TikTokBusinessSdk.lastEvent.eventId);
        assertEquals(Map.of("value", "9.99", "item", "{\"sku\":\"a\"}"), TikTokBusinessSdk.lastEvent.properties);
    }

    @Test
    public void fetchDeferredDeeplinkAnswersLinkOrError() throws Exception {
        startApp();
        // With neither a link nor an error set, the answer is an error with a fixed message; a set
        // error is prefixed. In the last call both are set, and the link wins.
        assertAnswer(PluginResult.Status.ERROR, "Deferred deep link not available", exec("fetchDeferredDeeplink", "[]"));
        TikTokBusinessSdk.deferredDeeplinkError = "no network";
        assertAnswer(PluginResult.Status.ERROR, "Deferred deep link error: no network", exec("fetchDeferredDeeplink", "[]"));
        TikTokBusinessSdk.deferredDeeplink = "seldelia://offer/7";
        assertAnswer(PluginResult.Status.OK, "seldelia://offer/7", exec("fetchDeferredDeeplink", "[]"));
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        startApp();
        // An unknown action must make execute return false rather than answer.
        assertFalse(webView.getPluginManager().getPlugin("TikTokBusinessPlugin").execute("share", "[]", new Recorder(webView)));
    }
}
