/*
 * Keeps the counter stored under key "badge" in the private "badge" preferences in step with
 * deleted notifications: each broadcast received lowers it by one.
 */
package org.apache.cordova.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 *
 * This receiver is used to update the notification badge when a notification is deleted
 */

public class OnNotificationDelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences badge = context.getSharedPreferences("badge", Context.MODE_PRIVATE);
        int notifCount = badge.getInt("badge", 0);
        // A count of 0 is left untouched, so 3 becomes 2 but 0 stays 0 and the counter never goes
        // negative.
        if (notifCount > 0) {
            SharedPreferences.Editor editor = context.getSharedPreferences("badge", Context.MODE_PRIVATE).edit();
            editor.putInt("badge", --notifCount);
            editor.apply();
        }
    }
}
