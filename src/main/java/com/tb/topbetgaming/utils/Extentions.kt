/*
 * Shows a short toast from any Context and ignores any exception Toast throws.
 */
package com.tb.topbetgaming.utils

import android.content.Context
import android.widget.Toast

fun Context.showToast(message: String) {
    try {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
    }
}
