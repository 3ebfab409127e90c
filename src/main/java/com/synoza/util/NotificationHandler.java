/*
 * Schedules reminder notifications with WorkManager and shows them when the work runs. The static
 * methods enqueue this worker once or daily, with a delay, a tag and input data, and
 * cancelReminder removes every request with a given tag. When a request runs, doWork reads title,
 * text, landingpage and id from that input data and posts a notification whose tap opens
 * WebViewActivity with the landing page. The keys put into the Data at scheduling time must match
 * the ones doWork reads.
 */
package com.synoza.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.synoza.appdialog.R;
import com.synoza.appdialog.WebViewActivity;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class NotificationHandler extends Worker {

    /**
     * Runs once after duration milliseconds; externalData reaches doWork unchanged, and the tag is
     * what cancelReminder later matches.
     */
    public static void scheduleReminder(long duration, Data externalData, String tag) {
        OneTimeWorkRequest notificationWork = new OneTimeWorkRequest.Builder(NotificationHandler.class)
                .setInitialDelay(duration, TimeUnit.MILLISECONDS)
                .addTag(tag)
                .setInputData(externalData)
                .build();

        WorkManager instance = WorkManager.getInstance();
        instance.enqueue(notificationWork);

    }


    /**
     * Repeats every day until cancelled by tag; the initial delay only shifts the first run, and
     * the same input data is used for each run.
     */
    public static void scheduleDailyReminder(long duration, Data externalData, String tag) {
        PeriodicWorkRequest saveRequest =
                new PeriodicWorkRequest.Builder(NotificationHandler.class, 1, TimeUnit.DAYS)
                        .setInitialDelay(duration, TimeUnit.MILLISECONDS)
                        .addTag(tag)
                        .setInputData(externalData)
                        .build();

        WorkManager
                .getInstance()
                .enqueue(saveRequest);

    }


    /**
     * The channel of the app's own notifications. Channels exist only from API 26, and there the
     * channel must exist before notify, so it is created here first.
     */
    public static String defaultChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default", "Default", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        return "default";
    }

    public NotificationHandler(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Cancels all enqueued requests with this tag, whether one-time or periodic, since both
     * schedulers tag their requests the same way.
     */
    public static void cancelReminder(String tag) {
        WorkManager instance = WorkManager.getInstance();
        instance.cancelAllWorkByTag(tag);
    }

    @NonNull
    @Override
    public Result doWork() {

        // A missing key gives null here, and the null is passed on into the notification and the
        // intent extras as is.
        String title = getInputData().getString("title");
        String text = getInputData().getString("text");
        String landingpage = getInputData().getString("landingpage");
        // The id is put as an int. A missing id becomes 0, and a later notification with the same
        // id replaces the one shown.
        int id = getInputData().getInt("id", 0);

        sendNotification(title, text, landingpage, id);
        // Always reports success, so a one-time reminder is never retried and a daily one simply
        // waits for its next period.
        return Result.success();
    }


    private void sendNotification(String title, String text, String landingPage, int id) {
        Intent delI = new Intent(getApplicationContext(), WebViewActivity.class);
        // NEW_TASK is needed to start an activity from the application context; CLEAR_TOP reuses a
        // WebViewActivity already in the task.
        delI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        delI.putExtra("id", id);
        delI.putExtra("landingPage", landingPage);
        // Both extras carry the same landing page value.
        delI.putExtra("landingPageFG", landingPage);
        // Keeps the low 28 bits of the clock, so the code is never negative and differs for
        // notifications posted at different milliseconds; with FLAG_UPDATE_CURRENT a shared code
        // would let the newest extras overwrite an older notification's intent.
        int requestcode = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent mIntent = PendingIntent.getActivity(getApplicationContext(), requestcode, delI, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = defaultChannel(Objects.requireNonNull(notificationManager));
        // Looks up an icon named noti_icon at runtime; getIdentifier returns 0 when it is absent,
        // which selects the R.mipmap.icon fallback below.
        int resID = getApplicationContext().getResources().getIdentifier("noti_icon", "mipmap", getApplicationContext().getPackageName());
        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(mIntent)
                .setSmallIcon(resID > 0 ? resID : com.synoza.appdialog.R.mipmap.icon)
                .setAutoCancel(true);

        mBuilder.setColor(getApplicationContext().getResources().getColor(R.color.gray_dark));

        if (notificationManager != null) {
            notificationManager.notify(id, mBuilder.build());
        }
    }

}
