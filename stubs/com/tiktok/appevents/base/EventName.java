/* Part of the TikTok Business SDK stand-in (see TikTokBusinessSdk): the standard event names used. */
package com.tiktok.appevents.base;

public enum EventName { LOGIN, RATE, REGISTRATION }
