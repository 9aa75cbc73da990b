/*
 * Posts a notification that was built elsewhere and delivered here as a broadcast. The intent
 * carries the android.app.Notification under "mynotification" and its id under "mynotificationid".
 * Nothing is posted when the user has notifications turned off or the notification extra is
 * missing.
 */
package com.zenletor.schooltimetable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

public class NotificationPublisher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        System.out.println("Notification to publish extras: "+intent.getExtras());
        if(notificationManager.areNotificationsEnabled()) {
            android.app.Notification mynotification = intent.getParcelableExtra("mynotification");
            // A missing id defaults to 0, and posting with an id that is already shown replaces
            // that notification.
            int mynotificationid = intent.getIntExtra("mynotificationid", 0);
            if(mynotification!=null) {
                notificationManager.notify(mynotificationid, mynotification);
                System.out.println("SEND NOTIFICATION: " + mynotification);
            }
            else {
                System.out.println("NOTIFICATION IS NULL!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }
        }
        else {
            System.out.println("Notifications disabled!");
        }
    }
}
