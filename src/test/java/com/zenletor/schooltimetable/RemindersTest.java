/*
 * Checks the alarms that the app schedules for task and class reminders, through the shadow of
 * AlarmManager. It also checks the notification that NotificationPublisher posts when it is handed
 * an alarm's intent. Reminders are scheduled when MainActivity opens or when
 * Singleton.updateDayDataStuff runs, and each alarm time is compared with the expected local time
 * converted by millis.
 */
package com.zenletor.schooltimetable;

import static com.zenletor.schooltimetable.MainActivityTest.storeClass;
import static com.zenletor.schooltimetable.MainActivityTest.storeTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.temporal.ChronoUnit;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private final Context context = Singleton.getInstance().getApplicationContext();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Converts a local date and time in the system zone to epoch milliseconds, the unit used for
     * alarm trigger times.
     */
    private static long millis(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void taskReminderIsScheduledOnOpeningAndPostsItsNotificationWhenFired() {
        // A whole minute one hour ahead, so the alarm time can be compared exactly.
        LocalDateTime due = LocalDateTime.now().plusHours(1).truncatedTo(ChronoUnit.MINUTES);
        // With vibration off, the notification channel is expected not to vibrate.
        storeTask("Essay", null, due).setVibrate(false);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(millis(due), alarm.triggerAtTime);
        // The intent saved inside the alarm's PendingIntent is the one the receiver would get.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        assertEquals(NotificationPublisher.class.getName(), intent.getComponent().getClassName());

        // Calls the receiver directly with that intent, as a fired alarm would.
        new NotificationPublisher().onReceive(context, intent);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Essay", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        NotificationChannel channel = notificationManager.getNotificationChannel(notification.getChannelId());
        assertFalse(channel.shouldVibrate());
        // With no sound setting changed, the channel still has a sound.
        assertNotNull(channel.getSound());
        // Tapping the notification opens the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void onlyComingTasksWithReminderOnGetAlarmsAndOldAlarmsAreCancelled() {
        // Only On gets an alarm. The others have their reminder off, are archived, or are already
        // past.
        MyTask on = storeTask("On", null, LocalDateTime.now().plusDays(1));
        storeTask("Off", null, LocalDateTime.now().plusDays(1)).setReminder(false);
        storeTask("Archived", null, LocalDateTime.now().plusDays(1)).setCheckIfArchived(true);
        storeTask("Past", null, LocalDateTime.now().minusHours(1));

        Singleton.getInstance().updateDayDataStuff(context, null);
        assertEquals(1, alarms().size());
        assertEquals(millis(on.getDueDate()), alarms().get(0).triggerAtTime);

        on.setReminder(false);
        Singleton.getInstance().updateDayDataStuff(context, null);
        // Turning the reminder off and scheduling again cancels the earlier alarm, so none remain.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void classRemindersComeMinutesBeforeEachDaysNextStartAndSoundFollowsTheVariation() {
        int today = Singleton.getInstance().dayOfWeek;
        // Day numbers wrap at 7, so (today + 1) % 7 is tomorrow's day number.
        MyClass myClass = storeClass("Maths", Arrays.asList(1), Arrays.asList((today + 1) % 7), "09:00", "10:00");
        ClassVariation variation = myClass.getClassVariations().get(0);
        // 15 minutes before 09:00 gives the expected 08:45 alarm.
        variation.setReminderHowManyMinutesBefore(15);
        variation.setSoundNoSound(false);
        // This class started at midnight today, so its next start, and its alarm, are at midnight
        // one week from today.
        storeClass("Started", Arrays.asList(1), Arrays.asList(today), "00:00", "01:00");
        // A class that still lies ahead today gets no alarm once its reminder is off.
        storeClass("Quiet", Arrays.asList(1), Arrays.asList(today), "23:59", "23:59").getClassVariations().get(0).setReminder(false);

        Singleton.getInstance().updateDayDataStuff(context, null);

        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms()) {
            times.add(alarm.triggerAtTime);
        }
        // Expects Maths first, then Started.
        assertEquals(Arrays.asList(millis(LocalDate.now().plusDays(1).atTime(8, 45)), millis(LocalDate.now().plusWeeks(1).atTime(LocalTime.MIDNIGHT))), times);
        Intent intent = shadowOf(alarms().get(0).operation).getSavedIntent();
        new NotificationPublisher().onReceive(context, intent);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Maths", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The sound setting is false for Maths, so its channel has no sound.
        assertNull(notificationManager.getNotificationChannel(notification.getChannelId()).getSound());
    }
}
