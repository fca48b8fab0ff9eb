/*
 * Reads id, due time, title and body from the alarm intent's extras and passes them to
 * ExpiryReminders.fire.
 */
package com.welvilia.torrezo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Будильник напоминания о сроке подписки: передаёт данные интента в ExpiryReminders. */
class ExpiryReminderReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		val id = intent.getIntExtra("id", 0)
		val due = intent.getLongExtra("at", 0L)
		// A missing title or body drops the alarm. A missing id or due time defaults to 0.
		val title = intent.getStringExtra("title") ?: return
		val body = intent.getStringExtra("body") ?: return
		ExpiryReminders.fire(context, id, due, title, body)
	}
}
