/*
 * Polls a Robolectric activity every 20 ms, for at most 30 seconds, until it has both started
 * another screen and begun finishing.
 */
package com.tb.topbetgaming

import android.app.Activity
import android.content.Intent
import org.robolectric.Shadows.shadowOf

/**
 * Waits, as a device would, until the activity's worker threads start the next screen and finish
 * this one (two steps on that thread, so a check between them would race); gives its intent.
 */
fun awaitStartedActivity(activity: Activity): Intent {
    val shadow = shadowOf(activity)
    val deadline = System.currentTimeMillis() + 30_000
    while (shadow.peekNextStartedActivity() == null || !activity.isFinishing) {
        check(System.currentTimeMillis() < deadline) { "no screen was started, or this one did not finish" }
        Thread.sleep(20)
    }
    // Peeking leaves the intent queued; this read takes it off the queue, so a later check sees
    // only newer starts.
    return shadow.nextStartedActivity
}
