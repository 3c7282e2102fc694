package com.evmemex.app.framework.gcm.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the unread count shown on the app's launcher icon through the badge broadcast that
 * badge-aware launchers listen for. Launchers without badge support ignore it.
 */
public class ShortcutBadger {
    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
    private static final String EXTRA_BADGE_COUNT = "badge_count";
    private static final String EXTRA_BADGE_PACKAGE = "badge_count_package_name";
    private static final String EXTRA_BADGE_CLASS = "badge_count_class_name";

    /**
     * A count of 0 removes the badge.
     *
     * @throws IllegalStateException when the app has no launcher activity to put the badge on
     */
    public static void setBadge(Context context, int badgeCount) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launchIntent == null ? null : launchIntent.getComponent();
        if (component == null) {
            throw new IllegalStateException("Unable to find launch intent for package " + context.getPackageName());
        }

        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra(EXTRA_BADGE_COUNT, Math.max(badgeCount, 0));
        intent.putExtra(EXTRA_BADGE_PACKAGE, component.getPackageName());
        intent.putExtra(EXTRA_BADGE_CLASS, component.getClassName());
        context.sendBroadcast(intent);
    }
}
