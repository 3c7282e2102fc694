// Stand-in for the Kochava SDK's AttributionUpdateListener (Kochava not reachable here).
package com.kochava.base;

public interface AttributionUpdateListener {
    void onAttributionUpdated(String attribution);
}
