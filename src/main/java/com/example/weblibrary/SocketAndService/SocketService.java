/*
 * Runs a started Android service that, on each start request, launches a background thread running
 * a ConnectRunnable given this service as its context. On API 26 and above, creation first makes
 * sure a low-importance notification channel with id "service" exists, then moves the service to
 * the foreground with a notification posted on that channel, all before the base onCreate runs.
 * Binding is not offered.
 */
package com.example.weblibrary.SocketAndService;

import app.core.AndroidUtils;
import app.core.Logger;
import app.service.ConnectRunnable;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class SocketService extends Service{

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logInfo("SocketService onStartCommand");
        // Every start command creates a separate thread, so repeated starts run several
        // ConnectRunnable instances side by side.
        new Thread(new ConnectRunnable(this)).start();

        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onCreate() {
        Logger.logInfo("SocketService onCreate");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Logger.logInfo("startForeground");
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            //Android版本 8.0
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is looked up by id, so it is created only on the first run and later
                // creations skip this step.
                if(manager != null && manager.getNotificationChannel("service") == null){
                    NotificationChannel channel;
                    channel = new NotificationChannel("service", "服务通知" , NotificationManager.IMPORTANCE_LOW);
                    manager.createNotificationChannel(channel);
                }
            }

            Notification.Builder builder = new Notification.Builder(this);
            builder.setContentTitle("服务正在运行");
            builder.setContentText("连接中...");
            builder.setSmallIcon(AndroidUtils.getMipmapId(this, "logo"));

            //Android版本 8.0
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("service");
            }

            Notification notification;
            //Android版本 4.1
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                notification = builder.build();
            }else {
                notification = builder.getNotification();
            }


            // The notification id must be non-zero for startForeground, and 1 is used here.
            startForeground(1,notification);
        }
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        Logger.logInfo("SocketService onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is reached only through start
        // commands.
        return null;
    }
}
