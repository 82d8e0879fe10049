/*
 * Checks the showToast extension under Robolectric: a short toast with the given text on the main
 * thread, and no exception leaking when it is called from a thread without a looper.
 */
package com.tb.topbetgaming.utils

import android.widget.Toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExtentionsTest {
    @Test
    fun showToastShowsAShortToastAndSwallowsFailures() {
        val context = RuntimeEnvironment.getApplication()
        context.showToast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)

        // A thread without a looper can't make a toast: the failure stays inside.
        ShadowToast.reset()
        var escaped: Throwable? = null
        // join makes the worker end before the check, and the captured var carries any throwable
        // caught there back to this thread.
        Thread { try { context.showToast("Later") } catch (e: Throwable) { escaped = e } }.apply { start(); join() }
        assertNull(escaped)
    }
}
