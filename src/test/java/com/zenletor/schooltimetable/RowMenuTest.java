/*
 * Tests the popup menus of a class row on the current day page, of task rows in the bottom panel,
 * and of the more button on the main screen. Each test stores classes or tasks, starts
 * MainActivity, and then uses openMenu and choose to read or tap menu entries. It checks the
 * intents that were started, the lists shown on screen, and the data that stored reads back
 * through Singleton.init.
 */
package com.zenletor.schooltimetable;

import static com.zenletor.schooltimetable.MainActivityTest.storeClass;
import static com.zenletor.schooltimetable.MainActivityTest.storeTask;
import static com.zenletor.schooltimetable.MainActivityTest.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.LocalDateTime;

@RunWith(RobolectricTestRunner.class)
public class RowMenuTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Starts the main screen and idles, so that day pages and rows exist before the test looks for
     * them.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
    }

    /**
     * Asks the pager's adapter for the fragment at the current page and returns the first row of
     * its list, or null when the list is empty.
     */
    private View classRow() {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        DayFragment fragment = (DayFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return ((RecyclerView) fragment.getView().findViewById(R.id.mylistview)).getChildAt(0);
    }

    private RecyclerView panelList() {
        return activity.findViewById(R.id.dragView).findViewById(R.id.mylistview);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Uses week 1 and today's day number, so the class row appears on the page shown at start.
     */
    private static MyClass physicsToday() {
        return storeClass("Physics", asList(1), asList(Singleton.getInstance().dayOfWeek), "09:00", "10:00");
    }

    /**
     * Depth-first search that returns the first ListView found, or null.
     */
    private static ListView findList(View view) {
        ListView found = view instanceof ListView ? (ListView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = findList(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** The popup menu shown last is the newest window. */
    private static ListView menuList() {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        return findList(windows.get(windows.size() - 1));
    }

    /** Taps the view, then reads the titles of the popup menu it opened. */
    static List<String> openMenu(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = menuList();
        List<String> titles = new ArrayList<>();
        // When no list is found, an empty list of titles is returned.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Taps the view and then the menu entry with that title. */
    static void choose(View view, String title) {
        // A missing title fails the test, with the title as the message.
        int position = openMenu(view).indexOf(title);
        assertTrue(title, position >= 0);
        ListView list = menuList();
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs init again before reading, so the check sees the data as init loads it, as after a
     * restart.
     */
    private static List<Object> stored(String key) {
        Singleton.getInstance().init(Singleton.getInstance().getApplicationContext());
        return (List<Object>) Singleton.getInstance().getMyData().get(key);
    }

    @Test
    public void classRowMenuOpensTheEditorsOnACopyAndForANewTask() {
        MyClass physics = physicsToday();
        start();

        choose(classRow(), "Edit Class");
        Intent edit = started();
        assertEquals(NewClassActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(physics, edit.getSerializableExtra("myClass"));
        // The editor gets an equal copy, not the stored object.
        assertNotSame(physics, edit.getSerializableExtra("myClass"));

        choose(classRow(), "Add Task");
        Intent add = started();
        assertEquals(NewTaskActivity.class.getName(), add.getComponent().getClassName());
        // "Add Task" passes only the class identifier, as a string extra.
        assertEquals(physics.getClassUniqueIdentifier(), add.getStringExtra("classUniqueIdentifier"));
    }

    @Test
    public void deletingAClassRemovesItAndItsTasksForGood() {
        storeTask("Lab report", physicsToday(), LocalDateTime.now().plusDays(1));
        MyTask shopping = storeTask("Shopping", null, LocalDateTime.now().plusDays(2));
        start();

        choose(classRow(), "Delete Class");
        confirm();

        // With the class gone, today's list has no rows.
        assertNull(classRow());
        assertEquals(asList("Shopping"), texts(panelList(), R.id.taskNameLabel));
        // The class's Lab report task is deleted with it, and only Shopping is left in storage.
        assertEquals(asList(shopping), stored("mytasks"));
        assertTrue(stored("myclasses").isEmpty());
    }

    @Test
    public void linksInTheDescriptionGetEntriesThatOpenMailAndCall() {
        ClassVariation variation = physicsToday().getClassVariations().get(0);
        variation.setRoom("example.org/room");
        variation.setProfessor("prof@example.org");
        variation.setNotes("Office (650) 253-0000");
        start();

        // Entries are added for a web address in the room, an email address in the professor field
        // and a phone number in the notes, after the three fixed entries.
        assertEquals(asList("Edit Class", "Add Task", "Delete Class", "Open example.org/room", "Email prof@example.org", "Call (650) 253-0000"), openMenu(classRow()));
        choose(classRow(), "Open example.org/room");
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW + " http://example.org/room", web.getAction() + " " + web.getDataString());
        choose(classRow(), "Email prof@example.org");
        assertEquals("mailto:prof@example.org", started().getDataString());

        choose(classRow(), "Call (650) 253-0000");
        // Without the call permission, the first tap only requests CALL_PHONE.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().getAction());
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        choose(classRow(), "Call (650) 253-0000");
        // Once the permission is granted, the same entry starts the call.
        Intent call = started();
        assertEquals(Intent.ACTION_CALL + " tel:(650) 253-0000", call.getAction() + " " + call.getDataString());
    }

    @Test
    public void taskRowMenuEditsArchivesAndDeletes() {
        MyTask essay = storeTask("Essay", null, LocalDateTime.now().plusDays(1));
        storeTask("Shopping", null, LocalDateTime.now().plusDays(2));
        start();

        // Essay is due sooner, so its row comes first.
        assertEquals(asList("Edit Task", "Archive Task", "Delete Task"), openMenu(panelList().getChildAt(0)));
        choose(panelList().getChildAt(0), "Edit Task");
        assertEquals(essay, started().getSerializableExtra("myTask"));

        // An archived task disappears from the panel.
        choose(panelList().getChildAt(0), "Archive Task");
        assertEquals(asList("Shopping"), texts(panelList(), R.id.taskNameLabel));
        // Deletes the task at child position 1 and confirms, which leaves the panel showing its
        // empty view.
        choose(panelList().getChildAt(1), "Delete Task");
        confirm();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.dragView).findViewById(R.id.noDataView).getVisibility());
        List<Object> tasks = stored("mytasks");
        assertEquals(asList(essay), tasks);
        // Essay remains in storage but is marked archived.
        assertTrue(((MyTask) tasks.get(0)).isCheckIfArchived());
    }

    @Test
    public void feedbackInTheMoreMenuWritesAnEmailNamingAppAndVersion() {
        start();

        choose(activity.findViewById(R.id.more), "Feedback");

        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO + " mailto:", mail.getAction() + " " + mail.getDataString());
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject must name the app and its version.
        assertTrue(subject, subject.contains("School Timetable") && subject.contains(BuildConfig.VERSION_NAME));
    }
}
