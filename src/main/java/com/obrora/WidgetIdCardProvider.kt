/*
 * Keeps a home-screen widget's button pointing the right way and schedules its repeating updates.
 * Each broadcast rebuilds the RemoteViews so the add-card button opens the dashboard when a
 * SUCCESS_DASHBOARD value is stored, or the welcome screen otherwise. onUpdate sets a repeating
 * alarm that starts WidgetsService, and onDisabled cancels that alarm and its PendingIntent once
 * the last widget is removed.
 */
package com.obrora

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import io.id123.responderid.R
import app.common.AppUtils
import prefs.SharedPreferenceData
class WidgetIdCardProvider : AppWidgetProvider() {
    private var updatePendingIntent: PendingIntent? = null
    /**
     * Runs for every broadcast the provider gets, after the base class has dispatched it, and
     * pushes the same views to all instances through the component name.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val mgr = AppWidgetManager.getInstance(context)
        val widgetView = RemoteViews(context.packageName, R.layout.widget_id_card_layout)
        val widgetComponentName = ComponentName(context, WidgetIdCardProvider::class.java)
        var token = SharedPreferenceData().getString(context, "SUCCESS_DASHBOARD")
        // A stored dashboard value decides where the widget button leads
        if (token.isNotEmpty()) {
            AppUtils.setWidgetClickDashboard(context, widgetView, R.id.add_card_button)
        } else {
            AppUtils.setWidgetClickWelcome(context, widgetView, R.id.add_card_button)
        }
        mgr.updateAppWidget(widgetComponentName, widgetView)
    }
    @SuppressLint("ShortAlarm")
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val i = Intent(context, WidgetsService::class.java)
        if (updatePendingIntent == null) {
            // Request code 0 and the same service intent are what onDisabled uses to find this
            // PendingIntent again. API 31 and later require a mutability flag, hence FLAG_MUTABLE
            // there.
            updatePendingIntent = PendingIntent.getService(
                context,
                0, i,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        // Starts the widget service after three seconds, then repeats every second
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, 3000 + System.currentTimeMillis(), 1000, updatePendingIntent!!)
    }

    /**
     * The last widget is gone: the alarm that onUpdate set stops. The flags match onUpdate's, so
     * the same pending intent is found.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // FLAG_NO_CREATE returns null instead of making a new PendingIntent when none matches, so
        // nothing is cancelled if no alarm was set.
        val pending = PendingIntent.getService(
            context,
            0, Intent(context, WidgetsService::class.java),
            PendingIntent.FLAG_NO_CREATE or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
        if (pending != null) {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending)
            pending.cancel()
        }
        updatePendingIntent = null
    }
}
