/*
 * Builds and posts the single ongoing notification for a test drive or test ride, driven entirely
 * by one TestDriveData snapshot. scheduleNotify derives a title and a partly coloured content text
 * from the test type, the drive state and the used and left minutes. It then fills a custom
 * layout: either a finished image for the two done types, or a progress track whose bar, car
 * position and end icons come from setupBigProgress and from flags set while the text was chosen.
 * The notification is posted under one fixed id and returned, so repeated calls with fresh data
 * update it in place.
 */
package com.taltarex.uniplugin.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.text.SpannableString
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.taltarex.uniplugin.R
import com.taltarex.uniplugin.datas.TestDriveData
import com.taltarex.uniplugin.utils.DateUtil
import com.taltarex.uniplugin.utils.StringUtil

/**
 * Holds only the application context and keeps no other state, so every scheduleNotify call
 * rebuilds the channel, texts and views from the data it is given.
 */
class TestDriveNotificationManager(private val appContext: Context) {
    /**
     * Writes the bar value and the car position into remoteViews and touches nothing else,
     * addressing ids of the test_drive_notification layout directly. The car on
     * progress_bar_car_lay is moved by setting its left padding to a fraction of the
     * test_drive_progress_width_car dimension.
     */
    private fun setupBigProgress(data: TestDriveData, remoteViews: RemoteViews) {
        val resId: Int
        // The drive-styled bar is shown only for TYPE_TEST_AS_DRIVE in DRIVE_STATE_DRIVER. The
        // other bar is hidden so that only one is visible, and resId records which one gets the
        // progress.
        if (TestDriveData.TYPE_TEST_AS_DRIVE == data.testType && TestDriveData.DRIVE_STATE_DRIVER == data.driveState) {
            remoteViews.setViewVisibility(R.id.bg_progressbar, View.GONE)
            remoteViews.setViewVisibility(R.id.bg_progressbar_drive, View.VISIBLE)
            resId = R.id.bg_progressbar_drive
        } else {
            remoteViews.setViewVisibility(R.id.bg_progressbar, View.VISIBLE)
            remoteViews.setViewVisibility(R.id.bg_progressbar_drive, View.GONE)
            resId = R.id.bg_progressbar
        }
        // Full car track width in pixels; each branch scales it, e.g. if it resolves to 200 px, a
        // factor of 0.85 gives a padding of 170 px.
        val maxPadding = appContext.resources.getDimensionPixelSize(R.dimen.test_drive_progress_width_car)
        // TYPE_TEST_AS_PASSENGER, or DRIVE_STATE_PASSENGER or DRIVE_STATE_SWITH_PENDING, uses a
        // 20-step bar with the car between 0.15 and 0.9 of the width. Every other state uses a
        // 40-step bar with the car kept between 0.7 and 0.9.
        if (TestDriveData.TYPE_TEST_AS_PASSENGER == data.testType || data.driveState in listOf(TestDriveData.DRIVE_STATE_PASSENGER, TestDriveData.DRIVE_STATE_SWITH_PENDING)) {
            // Converting the total to Float makes this a float division, so 20 used of 30 total
            // minutes gives about 0.67 rather than 0. A total of zero or less counts as complete
            // (1f) instead of dividing by zero.
            val progress = if (data.typeTotalTime > 0) data.useTime / data.typeTotalTime.toFloat() else 1f
            if (TestDriveData.TYPE_TEST_AS_DRIVE == data.testType && TestDriveData.DRIVE_STATE_SWITH_PENDING == data.driveState) {
                // TYPE_TEST_AS_DRIVE in DRIVE_STATE_SWITH_PENDING pins the bar at 18 of 20 and the
                // car at 0.9 of the track, whatever the elapsed time.
                remoteViews.setProgressBar(resId, 20, 18, false)
                // padding start in px (0.9x max)
                remoteViews.setViewPadding(R.id.progress_bar_car_lay, (maxPadding * 0.9f).toInt(), 0, 0, 0)
            } else {
                // padding start in px
                when {
                    // Progress is drawn in three steps, not smoothly. With 20 of 30 minutes used
                    // (0.67) the middle case applies: bar at 10 of 20, car at half the width.
                    progress >= 0.75 -> {
                        remoteViews.setProgressBar(resId, 20, 17, false)
                        remoteViews.setViewPadding(R.id.progress_bar_car_lay, (maxPadding * 0.85f).toInt(), 0, 0, 0)
                    }
                    progress >= 0.5 -> {
                        remoteViews.setProgressBar(resId, 20, 10, false)
                        remoteViews.setViewPadding(R.id.progress_bar_car_lay, (maxPadding * 0.5f).toInt(), 0, 0, 0)
                    }
                    else -> {
                        remoteViews.setProgressBar(resId, 20, 3, false)
                        remoteViews.setViewPadding(R.id.progress_bar_car_lay, (maxPadding * 0.15f).toInt(), 0, 0, 0)
                    }
                }
            }
        } else {
            // Same ratio and zero-total rule as above, but here progress only moves the bar
            // between 28 and 36 of 40. For example, 10 of 40 minutes gives 0.25, which falls to
            // the last case: 28 of 40 with the car at 0.7.
            val progress = if (data.typeTotalTime > 0) data.useTime / data.typeTotalTime.toFloat() else 1f
            when {
                progress >= 0.75 -> {
                    remoteViews.setProgressBar(resId, 40, 36, false)
                    remoteViews.setViewPadding(R.id.progress_bar_car_lay, (maxPadding * 0.9f).toInt(), 0, 0, 0)
                }
                progress >= 0.5 -> {
                    remoteViews.setProgressBar(resId, 40, 32, false)
                    remoteViews.setViewPadding(R.id.progress_bar_car_lay, (maxPadding * 0.8f).toInt(), 0, 0, 0)
                }
                else -> {
                    remoteViews.setProgressBar(resId, 40, 28, false)
                    remoteViews.setViewPadding(R.id.progress_bar_car_lay, (maxPadding * 0.7f).toInt(), 0, 0, 0)
                }
            }
        }
    }

    /**
     * The content branches below also set the icon ids, car flag and car icon that the RemoteViews
     * step reads later, so the text has to be chosen before the views are filled.
     */
    fun scheduleNotify(data: TestDriveData): Notification {
        val notificationManager =
            appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; creating one whose id already exists leaves any
        // settings the user changed in place, so repeating this on every update does not reset
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, appContext.getString(R.string.test_drive_channel_label), NotificationManager.IMPORTANCE_DEFAULT)
            channel.enableLights(false)
            channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }

        // Defaults for the progress layout, which the content branches may override;
        // isProgressEndHasCar true hides middle_icon.
        var isProgressEndHasCar = true
        var testDrivingResId = R.id.end_icon_jia
        var reachEndResId = R.id.end_icon_location
        var carIconResId = R.mipmap.ic_test_drive_car
        // The value is multiplied by 60 000 before formatting, so it is treated as minutes, and
        // toLong first keeps the product in Long. A positive first element selects the
        // hour-and-minute format with elements 0 and 1; otherwise only element 1 goes into the
        // minute format.
        val arrUseTime = DateUtil.format2HourMinuteSecond(1000 * 60 * data.useTime.toLong())
        val txtUseTime = if (arrUseTime[0] > 0) appContext.getString(R.string.format_hour_minute, arrUseTime[0], arrUseTime[1])
            else appContext.getString(R.string.format_minute, arrUseTime[1])
        val arrLeftTime = DateUtil.format2HourMinuteSecond(1000 * 60 * data.leftTime.toLong())
        val txtLeftTime = if (arrLeftTime[0] > 0) appContext.getString(R.string.format_hour_minute, arrLeftTime[0], arrLeftTime[1])
            else appContext.getString(R.string.format_minute, arrLeftTime[1])

        val txtContent: CharSequence = when (data.testType) {
            TestDriveData.TYPE_TEST_AS_PASSENGER -> {//仅试乘
                testDrivingResId = R.id.end_icon_location
                reachEndResId = R.id.end_icon_jia
                // The comparison includes equality, so 30 of 30 minutes already shows the exceed
                // text with only the used time; below that, both used and left times are shown and
                // coloured.
                val txt = if (data.useTime >= data.typeTotalTime) {
                    SpannableString(appContext.getString(R.string.format_test_drive_exceed, txtUseTime)).run {
                        val start = indexOf(txtUseTime)
                        StringUtil.addColor(appContext, this, start, start + txtUseTime.length, R.color.color_1989fa)
                    }
                } else {
                    SpannableString(appContext.getString(R.string.format_test_drive_use_left, txtUseTime, txtLeftTime)).run {
                        val start = indexOf(txtUseTime)
                        val spannableString = StringUtil.addColor(appContext, this, start, start + txtUseTime.length, R.color.color_1989fa)
                        // lastIndexOf rather than indexOf: when both texts are identical, the
                        // second colour span lands on the left-time text instead of colouring the
                        // used time again.
                        val startLeft = spannableString.lastIndexOf(txtLeftTime)
                        StringUtil.addColor(appContext, spannableString, startLeft, startLeft + txtLeftTime.length, R.color.color_1989fa)
                    }
                }
                txt
            }
            TestDriveData.TYPE_TEST_DONE_WITHOUT_COMMENT -> {//试开完成
                isProgressEndHasCar = true
                appContext.getString(R.string.test_driving_done_content)
            }
            TestDriveData.TYPE_TEST_DONE_WITH_COMMENT -> {//试开完成(有评价)
                isProgressEndHasCar = true
                appContext.getString(R.string.test_driving_done_content_has_comment)
            }
            else -> {//试乘试驾
                when {
                    TestDriveData.DRIVE_STATE_SWITH_PENDING == data.driveState -> {
                        carIconResId = R.mipmap.ic_test_drive_car2
                        appContext.getString(R.string.test_driving_switch_drive_pending)
                    }
                    TestDriveData.DRIVE_STATE_PASSENGER == data.driveState -> {
                        when {
                            data.useTime >= data.typeTotalTime ->
                                SpannableString(appContext.getString(R.string.format_test_drive_exceed_exchanged, txtUseTime)).run {
                                    val start = indexOf(txtUseTime)
                                    StringUtil.addColor(appContext, this, start, start + txtUseTime.length, R.color.color_1989fa)
                                }
                            // The exceed check comes first; otherwise five or fewer minutes left
                            // selects format_test_drive_use and more selects format_test_drive,
                            // and only the used time is coloured in each.
                            data.leftTime <= 5 -> SpannableString(appContext.getString(R.string.format_test_drive_use, txtUseTime)).run {
                                val start = indexOf(txtUseTime)
                                StringUtil.addColor(appContext, this, start, start + txtUseTime.length, R.color.color_1989fa)
                            }
                            else -> SpannableString(appContext.getString(R.string.format_test_drive, txtUseTime)).run {
                                val start = indexOf(txtUseTime)
                                StringUtil.addColor(appContext, this, start, start + txtUseTime.length, R.color.color_1989fa)
                            }
                        }
                    }
                    else -> {
                        // Any other drive state, such as DRIVE_STATE_DRIVER, swaps the end icons
                        // as the passenger-only type does and clears isProgressEndHasCar, which
                        // makes middle_icon visible.
                        testDrivingResId = R.id.end_icon_location
                        reachEndResId = R.id.end_icon_jia
                        isProgressEndHasCar = false
                        if (data.useTime >= data.typeTotalTime)
                            SpannableString(appContext.getString(R.string.format_test_drive_exceed_drive, txtUseTime)).run {
                                val start = indexOf(txtUseTime)
                                StringUtil.addColor(appContext, this, start, start + txtUseTime.length, R.color.color_1989fa)
                            }
                        else
                            SpannableString(appContext.getString(R.string.format_test_drive_use_left, txtUseTime, txtLeftTime)).run {
                                val start = indexOf(txtUseTime)
                                val spannableString = StringUtil.addColor(appContext, this, start, start + txtUseTime.length, R.color.color_1989fa)
                                val startLeft = spannableString.lastIndexOf(txtLeftTime)
                                StringUtil.addColor(appContext, spannableString, startLeft, startLeft + txtLeftTime.length, R.color.color_1989fa)
                            }
                    }
                }
            }
        }
        // Follows the same split as the content: the passenger-only type and the passenger drive
        // state share one title, both done types share another, and the pending switch has its
        // own.
        val txtTitle: String = when (data.testType) {
            TestDriveData.TYPE_TEST_AS_PASSENGER//仅试乘
            -> appContext.getString(R.string.testing_passenger)
            TestDriveData.TYPE_TEST_DONE_WITHOUT_COMMENT, TestDriveData.TYPE_TEST_DONE_WITH_COMMENT//试开完成
            -> appContext.getString(R.string.test_driving_done)
            else -> when {
                TestDriveData.DRIVE_STATE_SWITH_PENDING == data.driveState ->
                    appContext.getString(R.string.test_driving_switch_drive_pending_title)
                TestDriveData.DRIVE_STATE_PASSENGER == data.driveState -> appContext.getString(R.string.testing_passenger)
                else -> appContext.getString(R.string.test_driving)
            }
        }
        // Only the expanded view comes from this layout; the collapsed view uses the title and
        // text set on the builder below.
        val remoteViews = RemoteViews(appContext.packageName, R.layout.test_drive_notification)
        with(remoteViews) {
            setTextViewText(R.id.content_text, txtContent)
            setTextViewText(R.id.title, txtTitle)
            setImageViewResource(R.id.app_icon, appContext.applicationInfo.icon)
            // The two done types replace the progress layout with a finished image, so
            // setupBigProgress is never called for them.
            if (arrayOf(TestDriveData.TYPE_TEST_DONE_WITH_COMMENT, TestDriveData.TYPE_TEST_DONE_WITHOUT_COMMENT).contains(data.testType)) {
                setImageViewResource(R.id.big_bg, R.drawable.ic_test_drive_bg_done)
                setImageViewResource(
                    R.id.big_test_done,
                    if (TestDriveData.TYPE_TEST_DONE_WITH_COMMENT == data.testType) R.mipmap.ic_test_drive_done_with_comment else R.mipmap.ic_test_drive_done_without_comment
                )
                if (TestDriveData.TYPE_TEST_DONE_WITHOUT_COMMENT == data.testType) {
                    val padding = appContext.resources.getDimensionPixelSize(R.dimen.padding_8)
                    setViewPadding(R.id.big_test_done, padding, 0, padding, 0)
                }
                // The else branch reverses these two visibilities, so each update leaves just one
                // of the track layout and the done image showing.
                setViewVisibility(R.id.big_test_lay, View.GONE)
                setViewVisibility(R.id.big_test_done, View.VISIBLE)
                val mPadding = appContext.resources.getDimensionPixelSize(R.dimen.padding_5)
                setViewPadding(R.id.app_icon, mPadding, 0, mPadding, 2 * mPadding)
                setViewPadding(R.id.app_icon, mPadding, 0, mPadding, 2 * mPadding)
                setImageViewResource(R.id.background, R.drawable.gradient_white_dfe4fbff)
            } else {
                setImageViewResource(R.id.big_bg, R.drawable.ic_test_drive_bg)
                setViewVisibility(R.id.big_test_lay, View.VISIBLE)
                setViewVisibility(R.id.big_test_done, View.GONE)
                setImageViewResource(R.id.big_bg, R.drawable.ic_test_drive_bg)
                // By default end_icon_jia is shown and end_icon_location hidden; the
                // passenger-only type and the remaining drive states reverse this.
                setViewVisibility(testDrivingResId, View.VISIBLE)
                setViewVisibility(reachEndResId, View.GONE)
                setViewVisibility(R.id.middle_icon, if (isProgressEndHasCar) View.GONE else View.VISIBLE)
                setImageViewResource(R.id.progress_bar_car_indicator, carIconResId)
                // Runs after the visibilities above and picks for itself which of the two bars is
                // visible and where the car sits.
                setupBigProgress(data, this)
                setImageViewResource(R.id.background, R.drawable.gradient_white_ffdaecff)
            }
        }
        // Tapping opens the app's launch activity. FLAG_IMMUTABLE is required for PendingIntents
        // on Android 12 and later, and FLAG_UPDATE_CURRENT reuses the single PendingIntent for
        // request code 0 and updates its extras.
        val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
        val pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(appContext, CHANNEL_ID)
        with(builder) {
            setSmallIcon(appContext.applicationInfo.icon)
            setContentTitle(txtTitle)
            setContentText(txtContent)
            setLargeIcon(BitmapFactory.decodeResource(appContext.resources, appContext.applicationInfo.icon))
            setCustomBigContentView(remoteViews)
            // The notification stays after a tap and plays no sound; VISIBILITY_PUBLIC matches the
            // channel setting so the full content shows on the lock screen.
            setAutoCancel(false)
            setSound(null)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setContentIntent(pendingIntent)
        }
        // The fixed id means each call replaces the previous notification instead of adding
        // another. It is returned so that a service can take it as its foreground notification.
        val notification = builder.build()
        notificationManager.notify(NOTIFY_ID_TEST_DRIVE, notification)
        return notification
    }

    /**
     * cancelAll removes every notification this app has posted, not only NOTIFY_ID_TEST_DRIVE.
     */
    fun removeAllNotify() {
        (appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    companion object {
        private const val CHANNEL_ID = "BusinessTestDrive"
        const val NOTIFY_ID_TEST_DRIVE = 100
    }
}
