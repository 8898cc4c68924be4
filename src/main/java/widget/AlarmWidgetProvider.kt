/*
 * Keeps a widget service running on a timer. Each widget update schedules a repeating wake-up
 * alarm that starts WidgetsService, and disabling the last widget cancels that alarm along with
 * its PendingIntent.
 */
package widget

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import com.obrora.WidgetsService

class AlarmWidgetProvider : AppWidgetProvider() {
    private var updateIntent: PendingIntent? = null

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
    }

    /**
     * Set the alarm to start the widget service every second.
     */
    @SuppressLint("ShortAlarm")
    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Get the AlarmManager service
        val am =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, WidgetsService::class.java)
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this service and request code
        // 0, then makes a new one. That way setRepeating replaces the old alarm instead of adding
        // a second one.
        if (updateIntent == null) updateIntent =
            PendingIntent.getService(
                context,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        // The first fire comes 3000 ms from now, then every 1000 ms, measured in wall-clock time
        // and waking the device.
        am.setRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + 3000,
            1000,
            updateIntent!!
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val am =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The request code and intent must match onUpdate's so the same PendingIntent is found.
        // FLAG_NO_CREATE returns null when none exists, which skips the cancel.
        val pending = PendingIntent.getService(
            context,
            0,
            Intent(context, WidgetsService::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        if (pending != null) {
            am.cancel(pending)
            pending.cancel()
        }
        updateIntent = null
    }
}
