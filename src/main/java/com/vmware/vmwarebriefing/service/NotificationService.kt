/*
 * Handles Firebase Cloud Messaging callbacks: each refreshed token is registered with the backend
 * for the stored user, and each incoming message becomes a NotificationDataPojo. The pojo is
 * parsed with Gson from the JSON in the data entry "data", then given the notification title and
 * the "type" data entry. When the app is not open, the pojo rides as a Serializable extra in a
 * PendingIntent to MainActivity behind a system notification. When the app is open, the pojo is
 * posted to the default EventBus instead. The companion constants name the intent extras.
 */
package com.vmware.vmwarebriefing.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.VmwareBriefingApp
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils
import com.vmware.vmwarebriefing.utils.CommonApiCalls

import java.io.Serializable
import java.util.Random

import org.greenrobot.eventbus.EventBus

class NotificationService : FirebaseMessagingService() {

    /**
     * Every received message goes straight to sendNotification; no filtering happens here.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.e(TAG, "onMessageReceived")
        sendNotification(remoteMessage)
    }

    /**
     * Gson fills the annotated fields from the JSON in the data entry "data". notificationTitle
     * and notificationType are vars with no JSON name because sendNotification sets them after
     * parsing. Serializable lets the whole object travel as a single intent extra.
     */
    data class NotificationDataPojo(

        @SerializedName("briefingId")
        val briefingId: String?,

        @SerializedName("mediaId")
        val mediaId: List<String>?,

        @SerializedName("pendingFeedbackCount")
        val pendingFeedbackCount: Int?,

        @SerializedName("sharedBy")
        val sharedBy: String?,

        var notificationTitle: String?,

        var notificationType: String?,

        @SerializedName("attendeeEmail")
        val attendeeEmail: String?

    ) : Serializable

    override fun onNewToken(token: String) {
        Log.e(TAG, "Refreshed token: " + token)
        sendRegistrationToServer(token)
    }

    /**
     * The token is sent only when a user email is stored, so with no email the refreshed token is
     * not registered here. The package info is passed along with the token and a true flag.
     */
    private fun sendRegistrationToServer(token: String) {
        Log.e(TAG, "sendRegistrationToServer")
        val pInfo: PackageInfo? = packageManager.getPackageInfo(packageName, 0)
        SharedPrefsUtils.instance?.userEmailId?.let {
            CommonApiCalls().callApiToSaveUserDevice(it, pInfo, token, true)
        }
    }

    private fun sendNotification(messageBody: RemoteMessage?) {
        Log.e(TAG, "body : " + messageBody)
        // Both the notification part and the data map must be present, so a message lacking the
        // notification block produces neither a system notification nor an EventBus post.
        if (messageBody?.notification != null && messageBody.data != null) {
            val dataJson =
                messageBody.data["data"]
            val mNotificationType = messageBody.data["type"]
            val mTitle = messageBody.notification!!.title
            // A message without the data JSON gets an empty payload, so its type and title still
            // reach the app.
            val dataPojo: NotificationDataPojo =
                Gson().fromJson(dataJson, NotificationDataPojo::class.java)
                    ?: NotificationDataPojo(null, null, null, null, null, null, null)
            dataPojo.notificationTitle = mTitle
            dataPojo.notificationType = mNotificationType
            // This branch chooses delivery: a system notification when the app is not open, an
            // in-process EventBus event otherwise.
            if (!VmwareBriefingApp.isAppOpen()) {
                val intent = Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra(NOTIFICATION_DATA_KEY, dataPojo)
                    putExtra(NOTIFICATION_TYPE_KEY, mNotificationType)
                    putExtra(NOTIFICATION_TITLE_KEY, mTitle)
                    putExtra(NOTIFICATION_RECEIVED_KEY, true)
                    action = Intent.ACTION_MAIN
                    addCategory(Intent.CATEGORY_LAUNCHER)
                }
                // The request code is the low 32 bits of the current time, so each PendingIntent
                // gets its own code and FLAG_UPDATE_CURRENT does not overwrite the extras of an
                // earlier notification still in the tray.
                val requestID = System.currentTimeMillis().toInt()
                val flags = PendingIntent.FLAG_UPDATE_CURRENT
                val pendingIntent = PendingIntent.getActivity(this, requestID, intent, flags)
                val mContentTitle = getString(R.string.vmware_briefing)
                val mIcon = BitmapFactory.decodeResource(applicationContext.resources,
                    R.mipmap.ic_launcher)
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                var notificationBuilder: NotificationCompat.Builder
                val channelId: String = getString(R.string.channel_id_1)
                // The three builders differ only in styling: the O and Lollipop branches set the
                // accent color, while older versions skip setColor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationBuilder = NotificationCompat.Builder(
                        this,  /*Channel ID*/
                        channelId)
                        .setContentTitle(mContentTitle)
                        .setContentText(mTitle)
                        .setSmallIcon(R.drawable.ic_push_notification)
                        .setLargeIcon(mIcon)
                        .setColor(applicationContext.resources.getColor(R.color.colorPrimary))
                        .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE).setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notificationBuilder = NotificationCompat.Builder(
                        this,  /*Channel ID*/
                        channelId)
                        .setContentTitle(mContentTitle)
                        .setContentText(mTitle)
                        .setSmallIcon(R.drawable.ic_push_notification)
                        .setColor(applicationContext.resources.getColor(R.color.colorPrimary))
                        .setLargeIcon(mIcon).setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
                        .setContentIntent(pendingIntent).setAutoCancel(true)
                } else {
                    notificationBuilder = NotificationCompat.Builder(
                        this,  /*Channel ID*/
                        channelId)
                        .setContentTitle(mContentTitle)
                        .setContentText(mTitle)
                        .setSmallIcon(R.drawable.ic_push_notification)
                        .setLargeIcon(mIcon).setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
                        .setContentIntent(pendingIntent).setAutoCancel(true)
                }
                //Notification Channel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val name: CharSequence = mContentTitle
                    val importance = NotificationManager.IMPORTANCE_DEFAULT
                    // From O on, a notification must post to an existing channel, so the channel
                    // is created before notify and the builder is pointed at it. A repeated call
                    // with the same id keeps the existing channel.
                    val mChannel = NotificationChannel(
                        getString(R.string.channel_id_1),
                        name,
                        importance)
                    mChannel.description = "Channel human readable title"
                    notificationManager.createNotificationChannel(mChannel)
                    notificationBuilder.setChannelId(getString(R.string.channel_id_1))
                }
                // The id is random in 1000..9998, so successive notifications normally stack
                // rather than replace each other; two that draw the same id replace one another.
                notificationManager.notify(Random().nextInt(8999) + 1000,
                    notificationBuilder.build())
            } else {
                // With the app open, subscribers for NotificationDataPojo on the default bus
                // receive the same object that would otherwise ride in the intent.
                EventBus.getDefault().post(dataPojo)
            }
        }
    }

    companion object {
        private const val TAG = "NotificationService"
        /**
         * These are the keys under which the launch intent carries the pojo, the type, the title
         * and a Boolean set to true.
         */
        const val NOTIFICATION_DATA_KEY = "notification_data"
        const val NOTIFICATION_TYPE_KEY = "notification_type"
        const val NOTIFICATION_TITLE_KEY = "notification_title"
        const val NOTIFICATION_RECEIVED_KEY = "isNotificationReceived"
    }
}
