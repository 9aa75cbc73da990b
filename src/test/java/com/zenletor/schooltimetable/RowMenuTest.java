package com.zenletor.schooltimetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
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
import java.util.Arrays;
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

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
    }

    private RecyclerView dayList() {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        DayFragment fragment = (DayFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return fragment.getView().findViewById(R.id.mylistview);
    }

    private RecyclerView panelList() {
        return activity.findViewById(R.id.dragView).findViewById(R.id.mylistview);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the view, then reads the titles of the popup menu it opened (the newest window). */
    static List<String> openMenu(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView list = findList(windows.get(windows.size() - 1));
        List<String> titles = new ArrayList<>();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Taps the view and then the menu entry with that title. */
    static void choose(View view, String title) {
        int position = openMenu(view).indexOf(title);
        assertTrue(title, position >= 0);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView list = findList(windows.get(windows.size() - 1));
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void classRowMenuOpensTheEditorsOnACopyAndForANewTask() {
        MyClass physics = MainActivityTest.storeClass("Physics", Arrays.asList(1), Arrays.asList(Singleton.getInstance().dayOfWeek), "09:00", "10:00");
        start();

        assertEquals(Arrays.asList("Edit Class", "Add Task", "Delete Class"), openMenu(dayList().getChildAt(0)));
        choose(dayList().getChildAt(0), "Edit Class");
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewClassActivity.class.getName(), edit.getComponent().getClassName());
        MyClass copy = (MyClass) edit.getSerializableExtra("myClass");
        assertEquals(physics, copy);
        assertNotSame(physics, copy);

        choose(dayList().getChildAt(0), "Add Task");
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewTaskActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(physics.getClassUniqueIdentifier(), add.getStringExtra("classUniqueIdentifier"));
    }

    @Test
    public void deletingAClassRemovesItAndItsTasksForGood() {
        MyClass physics = MainActivityTest.storeClass("Physics", Arrays.asList(1), Arrays.asList(Singleton.getInstance().dayOfWeek), "09:00", "10:00");
        MainActivityTest.storeTask("Lab report", physics, LocalDateTime.now().plusDays(1));
        MainActivityTest.storeTask("Shopping", null, LocalDateTime.now().plusDays(2));
        start();

        choose(dayList().getChildAt(0), "Delete Class");
        confirm();

        assertTrue(MainActivityTest.texts(dayList(), R.id.classNameLabel).isEmpty());
        assertEquals(Arrays.asList("Shopping"), MainActivityTest.texts(panelList(), R.id.taskNameLabel));
        Singleton.getInstance().init(Singleton.getInstance().getApplicationContext());
        assertTrue(((List) Singleton.getInstance().getMyData().get("myclasses")).isEmpty());
        assertEquals(1, ((List) Singleton.getInstance().getMyData().get("mytasks")).size());
    }

    @Test
    public void linksInTheDescriptionGetEntriesThatOpenMailAndCall() {
        MyClass physics = MainActivityTest.storeClass("Physics", Arrays.asList(1), Arrays.asList(Singleton.getInstance().dayOfWeek), "09:00", "10:00");
        physics.getClassVariations().get(0).setRoom("example.org/room");
        physics.getClassVariations().get(0).setProfessor("prof@example.org");
        physics.getClassVariations().get(0).setNotes("Office (650) 253-0000");
        start();

        assertEquals(Arrays.asList("Edit Class", "Add Task", "Delete Class", "Open example.org/room", "Email prof@example.org", "Call (650) 253-0000"), openMenu(dayList().getChildAt(0)));
        choose(dayList().getChildAt(0), "Open example.org/room");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.org/room", web.getDataString());
        choose(dayList().getChildAt(0), "Email prof@example.org");
        assertEquals("mailto:prof@example.org", shadowOf(activity).getNextStartedActivity().getDataString());

        choose(dayList().getChildAt(0), "Call (650) 253-0000");
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        choose(dayList().getChildAt(0), "Call (650) 253-0000");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:(650) 253-0000", call.getDataString());
    }

    @Test
    public void taskRowMenuEditsArchivesAndDeletes() {
        MyTask essay = MainActivityTest.storeTask("Essay", null, LocalDateTime.now().plusDays(1));
        MainActivityTest.storeTask("Shopping", null, LocalDateTime.now().plusDays(2));
        start();

        assertEquals(Arrays.asList("Edit Task", "Archive Task", "Delete Task"), openMenu(panelList().getChildAt(0)));
        choose(panelList().getChildAt(0), "Edit Task");
        assertEquals(essay, shadowOf(activity).getNextStartedActivity().getSerializableExtra("myTask"));

        choose(panelList().getChildAt(0), "Archive Task");
        assertEquals(Arrays.asList("Shopping"), MainActivityTest.texts(panelList(), R.id.taskNameLabel));
        choose(panelList().getChildAt(1), "Delete Task");
        confirm();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.dragView).findViewById(R.id.noDataView).getVisibility());
        Singleton.getInstance().init(Singleton.getInstance().getApplicationContext());
        List<MyTask> tasks = (List<MyTask>) Singleton.getInstance().getMyData().get("mytasks");
        assertEquals(Arrays.asList(essay), tasks);
        assertTrue(tasks.get(0).isCheckIfArchived());
    }

    @Test
    public void feedbackInTheMoreMenuWritesAnEmailNamingAppAndVersion() {
        start();

        choose(activity.findViewById(R.id.more), "Feedback");

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(subject, subject.contains("School Timetable") && subject.contains(BuildConfig.VERSION_NAME));
        assertFalse(activity.isFinishing());
    }
}
