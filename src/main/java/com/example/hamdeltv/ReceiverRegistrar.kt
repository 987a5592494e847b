/*
 * Passes broadcast receiver registration through to the given activity, with the filter and flags
 * unchanged, and returns its result.
 */
package com.example.hamdeltv

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter

object ReceiverRegistrar {
    fun register(activity: MainActivity, receiver: BroadcastReceiver, filter: IntentFilter, flags: Int): Intent? {
        return activity.registerReceiver(receiver, filter, flags)
    }
}
