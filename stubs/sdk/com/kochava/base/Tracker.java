// Stand-in for the Kochava SDK's Tracker (Kochava not reachable here): logs configuration and events locally.
package com.kochava.base;

import android.content.Context;
import android.util.Log;

/** No attribution is ever retrieved here, so the attribution listener is never called. */
public final class Tracker {
    private static final String TAG = "KochavaTracker";

    private Tracker() {
    }

    public static void configure(Configuration configuration) {
        // Only logs the settings; the real configure starts the Kochava SDK's tracking.
        Log.d(TAG, "configure appGuid=" + configuration.appGuid + " logLevel=" + configuration.logLevel);
    }

    public static void sendEvent(Event event) {
        // Only logs; the real sendEvent queues the event for Kochava's servers.
        Log.d(TAG, "sendEvent type=" + event.eventType + " name=" + event.name + " quantity=" + event.quantity);
    }

    public static final class Configuration {
        private String appGuid;
        private int logLevel;
        private AttributionUpdateListener attributionUpdateListener;

        public Configuration(Context context) {
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }

        public Configuration setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Configuration setAttributionUpdateListener(AttributionUpdateListener listener) {
            this.attributionUpdateListener = listener;
            return this;
        }
    }

    public static final class Event {
        private final int eventType;
        private String name;
        private double quantity;

        public Event(int eventType) {
            this.eventType = eventType;
        }

        public Event setName(String name) {
            this.name = name;
            return this;
        }

        public Event setQuantity(double quantity) {
            this.quantity = quantity;
            return this;
        }
    }
}
