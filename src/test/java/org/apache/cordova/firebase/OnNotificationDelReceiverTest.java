/*
 * Tests OnNotificationDelReceiver, declared in the manifest. When a dismissal is broadcast, it
 * should lower the count kept under "badge" in the "badge" SharedPreferences by one, and leave a
 * missing or zero count alone.
 */
package org.apache.cordova.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnNotificationDelReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences badge = context.getSharedPreferences("badge", Context.MODE_PRIVATE);

    /** Broadcasts a dismissed notification to the receiver the manifest declares; gives the count after, or -1 if none. */
    private int dismiss() {
        context.sendBroadcast(new Intent(context, OnNotificationDelReceiver.class));
        // sendBroadcast only queues the delivery; idling the main looper runs the receiver before
        // the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The default of -1 tells a missing key apart from a stored 0.
        return badge.getInt("badge", -1);
    }

    @Test
    public void dismissLowersTheBadgeByOne() {
        // commit writes at once, so the receiver reads 3 and leaves 2.
        badge.edit().putInt("badge", 3).commit();
        assertEquals(2, dismiss());
    }

    @Test
    public void badgeWithNoCountOrZeroStaysAsItIs() {
        assertEquals(-1, dismiss());
        badge.edit().putInt("badge", 0).commit();
        assertEquals(0, dismiss());
    }
}
