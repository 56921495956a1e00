/*
 * Stand-in for the TikTok Business SDK, an ad service that no registry here serves. It holds only
 * the members that TikTokBusinessPlugin calls: each call is logged and kept below, so that a run
 * or a test can see what the plugin handed on. Nothing is sent anywhere.
 */
package com.tiktok;

import android.content.Context;
import android.util.Log;

import com.tiktok.appevents.ErrorData;
import com.tiktok.appevents.base.TTBaseEvent;

/**
 * Each call records what it was given in the public static fields, keeping only the latest config,
 * identity and event; logout clears identity and tracking.
 */
public class TikTokBusinessSdk {
    private static final String TAG = "TikTokBusinessSdk";

    public static TTConfig initializedWith;
    public static boolean tracking;
    public static String[] identity;
    public static TTBaseEvent lastEvent;
    /** What fetchDeferredDeeplinkWithCompletion answers: no link and no error unless a test sets one. */
    public static String deferredDeeplink;
    public static String deferredDeeplinkError;

    public enum LogLevel { DEBUG }

    public interface TTInitCallback {
        void success();

        void fail(int code, String msg);
    }

    public interface FetchDeferredDeeplinkCompletion {
        void completion(String deeplink, ErrorData errorData);
    }

    public static class TTConfig {
        public final Context context;
        public final String accessToken;
        public String appId;
        public String ttAppId;
        public boolean autoIapTrack;
        public boolean autoEnhancedDataPostback = true;
        public boolean debugMode;
        public LogLevel logLevel;

        public TTConfig(Context context) {
            this(context, null);
        }

        public TTConfig(Context context, String accessToken) {
            this.context = context;
            this.accessToken = accessToken;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setTTAppId(String ttAppId) {
            this.ttAppId = ttAppId;
        }

        public void enableAutoIapTrack() {
            autoIapTrack = true;
        }

        public void disableAutoEnhancedDataPostbackEvent() {
            autoEnhancedDataPostback = false;
        }

        public void openDebugMode() {
            debugMode = true;
        }

        public void setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
        }
    }

    /**
     * Calls success at once, on the caller's thread, and never calls fail, whatever the config
     * holds, whereas the SDK reports fail when initialization goes wrong.
     */
    public static void initializeSdk(TTConfig config, TTInitCallback callback) {
        Log.i(TAG, "initializeSdk appId=" + config.appId + " ttAppId=" + config.ttAppId);
        initializedWith = config;
        callback.success();
    }

    public static void startTrack() {
        Log.i(TAG, "startTrack");
        tracking = true;
    }

    public static void identify(String externalId, String externalUserName, String phoneNumber, String email) {
        Log.i(TAG, "identify " + externalId + " " + externalUserName + " " + phoneNumber + " " + email);
        identity = new String[] {externalId, externalUserName, phoneNumber, email};
    }

    public static void logout() {
        Log.i(TAG, "logout");
        identity = null;
        tracking = false;
    }

    public static void trackTTEvent(TTBaseEvent event) {
        Log.i(TAG, "trackTTEvent " + event.eventName + " id=" + event.eventId + " " + event.properties);
        lastEvent = event;
    }

    public static void fetchDeferredDeeplinkWithCompletion(FetchDeferredDeeplinkCompletion completion) {
        Log.i(TAG, "fetchDeferredDeeplinkWithCompletion");
        completion.completion(deferredDeeplink,
                deferredDeeplinkError == null ? null : new ErrorData(deferredDeeplinkError));
    }
}
