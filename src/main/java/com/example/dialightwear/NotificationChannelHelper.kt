/*
 * Registers four notification channels with the system: a silent low-importance one for the
 * ongoing monitoring notification, and three high-importance vibrating ones shown in full on the
 * lock screen for glucose alerts, stale data or network problems, and rapid changes. Notifications
 * posted elsewhere must use these exact channel IDs.
 */
package com.example.dialightwear

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object NotificationChannelHelper {
    fun createNotificationChannels(context: Context) {
        // NotificationChannel exists only from API 26, so this must run on that level or later.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Канал для фонового мониторинга
        val monitoringChannel = NotificationChannel(
            "glucose_monitor_channel",
            "Мониторинг глюкозы",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Постоянное уведомление мониторинга"
            setShowBadge(false)
            // A null sound makes the channel silent; once a channel exists, its sound and
            // importance cannot be changed by the app, so changing them here needs a new channel
            // ID.
            setSound(null, null)
        }
        // Creating a channel whose ID already exists only updates its name and description, so
        // this can run on every start.
        notificationManager.createNotificationChannel(monitoringChannel)

        // Канал для тревожных уведомлений (низкий/высокий уровень)
        val alertChannel = NotificationChannel(
            "glucose_alert_channel",
            "Тревоги глюкозы",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления о низком/высоком уровне"
            enableVibration(true)
            // VISIBILITY_PUBLIC shows the whole notification on a locked screen.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        notificationManager.createNotificationChannel(alertChannel)

        // Канал для уведомлений о старых данных и проблемах
        val oldDataChannel = NotificationChannel(
            "old_data_channel",
            "Уведомления о проблемах",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления о старых данных и проблемах с сетью"
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        notificationManager.createNotificationChannel(oldDataChannel)

        // Канал для уведомлений о резких изменениях
        val rapidChangeChannel = NotificationChannel(
            "rapid_change_channel",
            "Быстрые изменения глюкозы",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления о резком росте/падении глюкозы"
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        notificationManager.createNotificationChannel(rapidChangeChannel)
    }
}
