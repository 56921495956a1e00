/*
 * Bridges Cordova JavaScript calls to the TikTok Business SDK on Android. When Cordova initializes
 * the plugin, it reads the app's manifest meta-data, builds an SDK config and initializes the SDK
 * on the UI thread, starting tracking after success if auto-start is on. After that, execute
 * routes each JavaScript action to a private method. That method reads its arguments on the
 * calling thread, posts the SDK call to the UI thread, and answers through that action's callback
 * with success or an error message. Actions are not queued behind initialization, so they reach
 * the SDK whenever they arrive.
 */
package com.tiktok.cordova;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tiktok.TikTokBusinessSdk;
import com.tiktok.TikTokBusinessSdk.FetchDeferredDeeplinkCompletion;
import com.tiktok.TikTokBusinessSdk.LogLevel;
import com.tiktok.TikTokBusinessSdk.TTConfig;
import com.tiktok.TikTokBusinessSdk.TTInitCallback;
import com.tiktok.appevents.ErrorData;
import com.tiktok.appevents.base.EventName;
import com.tiktok.appevents.base.TTBaseEvent;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TikTokBusinessPlugin extends CordovaPlugin {

    private static final String TAG = "TikTokBusinessPlugin";

    /**
     * Runs once when Cordova creates the plugin. Every exit before the posted runnable only logs,
     * so JavaScript gets no signal that setup was skipped.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initialising ...");
        
        // Get the host activity
        final Activity activity = cordova.getActivity();
        // Without an activity there is no package name, package manager or UI thread, so setup
        // stops here and nothing is initialized.
        if (activity == null) {
            Log.e(TAG, "Activity was null during plugin initialization");
            return;
        }
        
        // Get package name from activity
        final String appId = activity.getPackageName();

        // Read TikTok configuration from AndroidManifest.xml meta-data
        String tempTtAppId = null;
        // These defaults apply whenever meta-data is absent or cannot be read: no access token,
        // auto-start on, in-app purchase tracking on, enhanced data on, debug off.
        String tempAccessToken = null;
        boolean tempAutoStart = true;
        boolean tempEnableAutoIapTrack = true;
        boolean tempEnableEnhancedData = true;
        boolean tempDebug = false;
        
        try {
            ApplicationInfo ai = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // A manifest with no meta-data block leaves every default in place, including a null
            // TT_APP_ID, which later stops setup at the validation check.
            if (ai.metaData != null) {
                // Read TT_APP_ID
                tempTtAppId = ai.metaData.getString("com.tiktok.TT_APP_ID");
                
                // Read TT_ACCESS_TOKEN - can be null
                tempAccessToken = ai.metaData.getString("com.tiktok.TT_ACCESS_TOKEN", null);
                
                // Read TT_AUTO_START with default value
                tempAutoStart = ai.metaData.getBoolean("com.tiktok.TT_AUTO_START", true);
                
                // Read TT_ENABLE_AUTO_IAP_TRACK with default value
                tempEnableAutoIapTrack = ai.metaData.getBoolean("com.tiktok.TT_ENABLE_AUTO_IAP_TRACK", true);
                
                // Read TT_ENABLE_ENHANCED_DATA with default value
                tempEnableEnhancedData = ai.metaData.getBoolean("com.tiktok.TT_ENABLE_ENHANCED_DATA", true);
                
                // Read TT_DEBUG with default value
                tempDebug = ai.metaData.getBoolean("com.tiktok.TT_DEBUG", false);
            }
        } catch (Exception e) {
            // Any failure while reading keeps the values already read plus the defaults for the
            // rest, and initialization continues from those.
            Log.e(TAG, "Error reading TikTok config from manifest", e);
        }
        
        // Store in final variables for use in the anonymous class
        final String ttAppId = tempTtAppId;
        final String accessToken = tempAccessToken;
        final boolean autoStart = tempAutoStart;
        final boolean enableAutoIapTrack = tempEnableAutoIapTrack;
        final boolean enableEnhancedData = tempEnableEnhancedData;
        final boolean debug = tempDebug;
        
        // Validate required parameters
        if (appId == null || appId.isEmpty() || ttAppId == null || ttAppId.isEmpty()) {
            // TT_APP_ID is the only manifest value that can cause this early return, because the
            // package name is normally present.
            Log.w(TAG, "Both appId and ttAppId are required for TikTok SDK initialization");
            return;
        }
        
        // Initialize SDK on plugin initialization, on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TTConfig config;
                    // Use access token constructor only if accessToken is not null/empty
                    // Otherwise use default constructor
                    if (accessToken != null && !accessToken.isEmpty()) {
                        // An empty-string token is treated the same as a missing one and selects
                        // the token-less constructor.
                        config = new TTConfig(activity.getApplicationContext(), accessToken);
                    } else {
                        config = new TTConfig(activity.getApplicationContext());
                    }
                    
                    // The app id given to the SDK is always the Android package name; it is not
                    // read from the manifest.
                    config.setAppId(appId);
                    config.setTTAppId(ttAppId);
                    
                    if (enableAutoIapTrack) {
                        config.enableAutoIapTrack();
                    }
                    
                    // The manifest flag is positive, but the config call disables, so only an
                    // explicit false changes the SDK default.
                    if (!enableEnhancedData) {
                        config.disableAutoEnhancedDataPostbackEvent();
                    }
                    
                    // Debug mode and DEBUG log level are switched on together by the one TT_DEBUG
                    // flag.
                    if (debug) {
                        config.openDebugMode();
                        config.setLogLevel(LogLevel.DEBUG);
                    }
                    
                    TikTokBusinessSdk.initializeSdk(config, new TTInitCallback() {
                        @Override
                        public void success() {
                            // With TT_AUTO_START false, tracking begins only when JavaScript calls
                            // the startTrack action.
                            if (autoStart) {
                                TikTokBusinessSdk.startTrack();
                            }
                            Log.i(TAG, "TikTok SDK initialized successfully on plugin init");
                        }

                        @Override
                        public void fail(int code, String msg) {
                            // The failure code is dropped; only the message reaches the log.
                            Log.e(TAG, "TikTok SDK initialization failed on plugin init: " + msg);
                        }
                    });
                } catch (Throwable t) {
                    // Throwable is caught so that a config or SDK error cannot crash the UI thread
                    // during startup.
                    Log.e(TAG, "TikTok SDK initialization error on plugin init", t);
                }
            }
        });
    }

    /**
     * Returns true for the five known actions before their async work finishes, since results
     * arrive later through callbackContext. Returning false makes Cordova treat the action as
     * unrecognised.
     */
    @Override
    public boolean execute(String action, final JSONArray data, final CallbackContext callbackContext) {
        if ("startTrack".equals(action)) {
            startTrack(callbackContext);
        } else if ("identify".equals(action)) {
            try {
                // optJSONObject gives null for a missing or non-object argument, and identify then
                // sends null for all four fields.
                JSONObject userData = data.optJSONObject(0);
                identify(userData, callbackContext);
            } catch (JSONException e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
            }
        } else if ("logout".equals(action)) {
            logout(callbackContext);
        } else if ("trackEvent".equals(action)) {
            try {
                // A missing or null first argument gives a null event name, which is passed on unchanged.
                String eventName = data.isNull(0) ? null : data.optString(0, null);
                // A second argument that is missing or not an object yields null properties, so no
                // properties and no eventId are sent.
                JSONObject properties = data.optJSONObject(1);
                trackEvent(eventName, properties, callbackContext);
            } catch (JSONException e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
            }
        } else if ("fetchDeferredDeeplink".equals(action)) {
            fetchDeferredDeeplink(callbackContext);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Calls the SDK's startTrack directly, which is the manual path when auto-start is off. Any
     * Throwable is reported to JavaScript with its message.
     */
    private void startTrack(final CallbackContext callbackContext) {
        final Activity activity = cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TikTokBusinessSdk.startTrack();
                    callbackContext.success();
                } catch (Throwable e) {
                    callbackContext.error("startTrack error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Fields are read before posting to the UI thread, so the runnable uses fixed strings rather
     * than the live JSONObject.
     */
    private void identify(final JSONObject userData, final CallbackContext callbackContext) throws JSONException {
        // Absent keys, keys set to null, or a null userData send null for that field.
        final String externalId = userData != null && !userData.isNull("externalId") ? userData.optString("externalId", null) : null;
        final String externalUserName = userData != null && !userData.isNull("externalUserName") ? userData.optString("externalUserName", null) : null;
        final String phoneNumber = userData != null && !userData.isNull("phoneNumber") ? userData.optString("phoneNumber", null) : null;
        final String email = userData != null && !userData.isNull("email") ? userData.optString("email", null) : null;
        
        final Activity activity = cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TikTokBusinessSdk.identify(externalId, externalUserName, phoneNumber, email);
                    callbackContext.success();
                } catch (Throwable e) {
                    callbackContext.error("identify error: " + e.getMessage());
                }
            }
        });
    }

    private void logout(final CallbackContext callbackContext) {
        final Activity activity = cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TikTokBusinessSdk.logout();
                    callbackContext.success();
                } catch (Throwable e) {
                    callbackContext.error("logout error: " + e.getMessage());
                }
            }
        });
    }


    /**
     * Turns a JavaScript event into a TTBaseEvent. For example, "seldelia_app_rating_set" with
     * {"eventId":"e1","stars":5} becomes the RATE event name with id "e1" and no properties.
     * "purchase" with {"eventId":"e2","value":9.5} keeps its name, gets id "e2", and sends both
     * keys as properties.
     */
    private void trackEvent(final String eventNameRaw,
                            final JSONObject properties,
                            final CallbackContext callbackContext) throws JSONException {
        
        // Normalize the event name
        String mappedName = null;
        // Only these three exact raw names are remapped to standard SDK event names. Matching is
        // case-sensitive, and any other name, including null, passes through unchanged.
        if ("seldelia_user_sign_in_succeeded".equals(eventNameRaw)) {
            mappedName = EventName.LOGIN.toString();
        } else if ("seldelia_app_rating_set".equals(eventNameRaw)) {
            mappedName = EventName.RATE.toString();
        } else if ("seldelia_user_registration_succeeded".equals(eventNameRaw)) {
            mappedName = EventName.REGISTRATION.toString();
        }
        
        // Separate eventName, eventId, and properties
        final String finalEventName;
        final String finalEventId;
        final JSONObject finalProperties;
        
        // The eventId is extracted the same way in both branches. Only the event name and the
        // property set differ.
        if (mappedName != null) {
            // Use mapped event name
            finalEventName = mappedName;
            // Extract eventId from properties if available
            finalEventId = properties != null && !properties.isNull("eventId") ? properties.optString("eventId", null) : null;
            // Mapped events are sent without properties
            finalProperties = new JSONObject();
        } else {
            // Treat eventNameRaw as the event name
            finalEventName = eventNameRaw;
            // Extract eventId from properties if available
            finalEventId = properties != null && !properties.isNull("eventId") ? properties.optString("eventId", null) : null;
            // Pass original properties as-is
            finalProperties = properties;
        }
        
        // Log for debugging
        Log.d(TAG, "Tracking event: " + finalEventName + ", ID: " + finalEventId + ", Properties: " + finalProperties);
        
        // Track event using eventId if available, otherwise use only eventName
        final Activity activity = cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TTBaseEvent.Builder builder;
                    
                    // Use eventId if available, otherwise use eventName only
                    if (finalEventId != null && finalEventId.length() > 0) {
                        // An empty eventId string falls back to the name-only builder, just like a
                        // null one.
                        builder = TTBaseEvent.newBuilder(finalEventName, finalEventId);
                    } else {
                        builder = TTBaseEvent.newBuilder(finalEventName);
                    }
                    
                    // Add properties if they exist
                    if (finalProperties != null) {
                        // For unmapped events the eventId key stays in the properties, so it is
                        // sent both as the event id and as a property.
                        Iterator<String> keys = finalProperties.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Every non-null value is sent as a string, so 9.5 becomes "9.5" and
                            // nested objects or arrays become their JSON text. Keys with a JSON
                            // null value are omitted.
                            String value = finalProperties.isNull(key) ? null : finalProperties.optString(key, null);
                            if (value != null) {
                                builder.addProperty(key, value);
                            }
                        }
                    }
                    
                    // Success is reported as soon as the event is handed to the SDK, not when it
                    // is delivered.
                    TikTokBusinessSdk.trackTTEvent(builder.build());
                    callbackContext.success();
                } catch (Throwable e) {
                    callbackContext.error("trackEvent error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The callback is answered only from inside the SDK completion, or from the catch if the
     * request itself throws.
     */
    private void fetchDeferredDeeplink(final CallbackContext callbackContext) {
        final Activity activity = cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TikTokBusinessSdk.fetchDeferredDeeplinkWithCompletion(new FetchDeferredDeeplinkCompletion() {
                        @Override
                        public void completion(String deeplink, ErrorData errorData) {
                            // A non-empty link wins even if errorData is also set. An empty link
                            // with no errorData gives the generic "not available" error.
                            if (deeplink != null && deeplink.length() > 0) {
                                callbackContext.success(deeplink);
                            } else if (errorData != null) {
                                callbackContext.error("Deferred deep link error: " + errorData.getMsg());
                            } else {
                                callbackContext.error("Deferred deep link not available");
                            }
                        }
                    });
                } catch (Throwable e) {
                    callbackContext.error("fetchDeferredDeeplink error: " + e.getMessage());
                }
            }
        });
    }
}
