/* Part of the TikTok Business SDK stand-in (see TikTokBusinessSdk): an event and its builder. */
package com.tiktok.appevents.base;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The built event shares the builder's property map, so properties added after build() show up in
 * that event too.
 */
public class TTBaseEvent {
    public final String eventName;
    public final String eventId;
    public final Map<String, String> properties;

    private TTBaseEvent(Builder builder) {
        eventName = builder.eventName;
        eventId = builder.eventId;
        properties = builder.properties;
    }

    public static Builder newBuilder(String eventName) {
        return new Builder(eventName, null);
    }

    public static Builder newBuilder(String eventName, String eventId) {
        return new Builder(eventName, eventId);
    }

    public static class Builder {
        private final String eventName;
        private final String eventId;
        private final Map<String, String> properties = new LinkedHashMap<>();

        private Builder(String eventName, String eventId) {
            this.eventName = eventName;
            this.eventId = eventId;
        }

        public void addProperty(String key, String value) {
            properties.put(key, value);
        }

        public TTBaseEvent build() {
            return new TTBaseEvent(this);
        }
    }
}
