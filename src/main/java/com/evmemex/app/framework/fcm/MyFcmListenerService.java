package com.evmemex.app.framework.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.evmemex.app.R;
import com.evmemex.app.content.MyApplication;
import com.evmemex.app.content.activity.main.SplashActivity;
import com.evmemex.app.content.helper.BadgeReloadHelper;
import com.evmemex.app.framework.InAppNotification.InAppNotificationHelper;

import java.util.ArrayList;

/**
 * Entry point of push messages. A message is a Bundle of string fields such as "title",
 * "message" ("name: text"), "isChatNotification", "skey", "rkey", "image" and
 * "notificationType". It can be started as a service with the fields as intent extras, or
 * handed over directly with onMessageReceived.
 *
 * Every message goes to the registered listeners. While the app is in the foreground a chat
 * message also shows the in-app banner and the badges are reloaded; otherwise a system
 * notification is posted that opens SplashActivity with the same fields.
 */
public class MyFcmListenerService extends Service {
    private static final String TAG = "MyFcmListenerService";
    private static final String CHANNEL_ID = "push";

    public interface PlayServiceGCMReceiverListener {
        void didPlayServiceReceiverReceiveMessage(Bundle data);
    }

    private static final ArrayList<PlayServiceGCMReceiverListener> sListeners = new ArrayList<>();
    private static int sNotificationId = 0;

    /** Adding the same listener twice has no effect; null is ignored. */
    public static void addListener(PlayServiceGCMReceiverListener listener) {
        if (listener == null) return;
        synchronized (sListeners) {
            if (!sListeners.contains(listener)) sListeners.add(listener);
        }
    }

    /** Null or a listener that was never added is ignored. */
    public static void removeListener(PlayServiceGCMReceiverListener listener) {
        if (listener == null) return;
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(this, intent.getExtras());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Delivers one push message. The work runs on the main thread, so it may be called from any
     * thread.
     */
    public static void onMessageReceived(final Context context, final Bundle data) {
        if (data == null) return;
        final Context appContext = context.getApplicationContext();
        Log.d(TAG, "Message received: " + data);

        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                ArrayList<PlayServiceGCMReceiverListener> listeners;
                synchronized (sListeners) {
                    listeners = new ArrayList<>(sListeners);
                }
                for (PlayServiceGCMReceiverListener listener : listeners) {
                    listener.didPlayServiceReceiverReceiveMessage(data);
                }

                MyApplication application = MyApplication.getApplication();
                if (application != null && application.isForeground() && application.mCurrentActivity != null) {
                    BadgeReloadHelper.SharedHelper(application.mCurrentActivity).setReloadNow();
                    if (data.getString("message") != null) {
                        SharedPreferences preferences = appContext.getSharedPreferences("singol", Context.MODE_PRIVATE);
                        InAppNotificationHelper.show(appContext, data,
                                preferences.getBoolean("EnableNotificationSound", true),
                                preferences.getBoolean("EnableNotificationVibrate", true));
                    }
                } else {
                    showNotification(appContext, data);
                }
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            new Handler(Looper.getMainLooper()).post(deliver);
        }
    }

    private static void showNotification(Context context, Bundle data) {
        String title = data.getString("title");
        if (title == null || title.length() == 0) title = context.getString(R.string.app_name);
        String message = data.getString("message", "");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtras(data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        int notificationId;
        synchronized (sListeners) {
            notificationId = ++sNotificationId;
        }
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, pendingFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        manager.notify(notificationId, builder.build());
    }
}
