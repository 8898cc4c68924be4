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
        if (updateIntent == null) updateIntent =
            PendingIntent.getService(
                context,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
        am.setRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + 3000,
            1000,
            updateIntent!!
        )
    }
}
