/*
 * Places the home screen widget by binding id 7 and sending it the update broadcast. The list
 * factory is then built through the RemoteViewsService intent that the placed widget's ListView
 * carries. The tests tap the week, day and tasks buttons of the widget as it is placed now. After
 * each tap the factory is reloaded and its rows are rendered to text, giving the classes or tasks
 * it would list. They also check the stored day, the highlighted button and the launch from the
 * add button, and that rebuilds done in the app reach a widget already placed.
 */
package com.zenletor.schooltimetable;

import static com.zenletor.schooltimetable.MainActivityTest.storeClass;
import static com.zenletor.schooltimetable.MainActivityTest.storeTask;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import layout.MyWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.threeten.bp.LocalDateTime;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Both fields are set up when the test instance is created, from the Singleton's application
     * context.
     */
    private final Context context = Singleton.getInstance().getApplicationContext();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Places the widget as a home screen does: binds an id, then broadcasts APPWIDGET_UPDATE. */
    private View placeWidget() {
        ComponentName provider = new ComponentName(context, MyWidget.class);
        // The shadow manager has to know id 7 belongs to MyWidget before the broadcast, or there
        // would be no view to return for that id.
        shadowOf(manager).bindAppWidgetId(7, provider);
        // The explicit component sends the update only to MyWidget, with id 7 as the widget to
        // draw.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7}));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the view the provider last sent for id 7. Callers that tap buttons fetch it
        // again, because each update can replace it.
        return shadowOf(manager).getViewFor(7);
    }

    private static List<String> texts(ViewGroup buttons) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            texts.add(((TextView) buttons.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** Taps a button of the widget as placed now and lets the factory reload, as the list does. */
    private void tap(int segmentedViewId, int index, RemoteViewsFactory factory) {
        ((ViewGroup) shadowOf(manager).getViewFor(7).findViewById(segmentedViewId)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking only changes what the provider stores and draws, so the factory is reloaded
        // here, as a list would after being told its data changed.
        factory.onDataSetChanged();
    }

    /** Each row as "name" or "name | description". */
    private List<String> rows(RemoteViewsFactory factory) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each row is inflated into a fresh FrameLayout so its labels can be read.
            View row = factory.getViewAt(i).apply(context, new FrameLayout(context));
            TextView name = row.findViewById(R.id.classNameLabel);
            TextView description = row.findViewById(R.id.classDescriptionLabel);
            // A row without a name label becomes "". A row without a description view gets no " |
            // " part, while a description that exists but is empty still adds " | ".
            rows.add(name == null ? "" : name.getText() + (description == null ? "" : " | " + description.getText()));
        }
        return rows;
    }

    private RemoteViewsFactory factory(View widget) {
        // The adapter was set from the RemoteViews, so its service intent is the one the widget
        // uses for this list.
        Intent intent = ((RemoteViewsAdapter) ((ListView) widget.findViewById(R.id.mylistview)).getAdapter()).getRemoteViewsServiceIntent();
        assertEquals(WidgetService.class.getName(), intent.getComponent().getClassName());
        RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(intent);
        // onCreate and a first onDataSetChanged run before any rows are read, in the order a host
        // calls them.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    @Test
    public void placedWidgetShowsButtonsAndDayButtonsChangeTheListedClasses() {
        storeClass("Late", Arrays.asList(1), Arrays.asList(1), "11:00", "12:00");
        // Early is stored after Late but starts earlier. The later check expects it first, so rows
        // are ordered by start time, not by storage order.
        storeClass("Early", Arrays.asList(1), Arrays.asList(1), "08:00", "09:00").getClassVariations().get(0).setRoom("B12");
        storeClass("Week two", Arrays.asList(2), Arrays.asList(1), "08:00", "09:00");
        // Other days is stored for every day except 1, so it is the only class listed under day
        // button 0.
        storeClass("Other days", Arrays.asList(1), Arrays.asList(0, 2, 3, 4, 5, 6), "08:00", "09:00");
        controller = Robolectric.buildActivity(MainActivity.class).setup();

        View widget = placeWidget();
        // Four week buttons are followed by Tasks, which puts the tasks button at index 4 in this
        // layout.
        assertEquals(Arrays.asList("W1", "W2", "W3", "W4", "Tasks"), texts(widget.findViewById(R.id.mySegmentedView)));
        assertEquals(7, ((ViewGroup) widget.findViewById(R.id.myDaySegmentedView)).getChildCount());
        RemoteViewsFactory factory = factory(widget);

        tap(R.id.myDaySegmentedView, 0, factory);
        assertEquals(Arrays.asList("Other days"), rows(factory));
        tap(R.id.myDaySegmentedView, 1, factory);
        // The chosen day is stored in the "MyPreferences" file under widget_currentDay.
        assertEquals(1, context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("widget_currentDay", -1));
        // Week two is left out, since only week 1 is shown. Early carries its room B12 as the
        // description.
        assertEquals(Arrays.asList("Early | B12", "Late"), rows(factory));
        TextView monday = (TextView) ((ViewGroup) shadowOf(manager).getViewFor(7).findViewById(R.id.myDaySegmentedView)).getChildAt(1);
        // The selected day button is drawn with white text.
        assertEquals(Color.WHITE, monday.getCurrentTextColor());

        shadowOf(manager).getViewFor(7).findViewById(R.id.fab).performClick();
        // The add button opens MainActivity, which is taken from the application's list of started
        // activities.
        assertEquals(MainActivity.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tasksButtonListsTasksAndAppRebuildsReachThePlacedWidget() {
        MyClass myClass = storeClass("Maths", Arrays.asList(1), Arrays.asList(1), "08:00", "09:00");
        storeTask("Essay", myClass, LocalDateTime.now().plusDays(1));
        storeTask("Old", null, LocalDateTime.now().plusDays(2)).setCheckIfArchived(true);
        // Rebuilds the app's day data before the widget is placed, so the factory sees the stored
        // tasks.
        Singleton.getInstance().updateDayDataStuff(context, null);
        RemoteViewsFactory factory = factory(placeWidget());

        tap(R.id.mySegmentedView, 4, factory);
        // Tapping index 4 lists tasks. Essay shows its class Maths as the description, and the
        // archived task's row has no name label, so it renders as "".
        assertEquals(Arrays.asList("Essay | Maths", ""), rows(factory));

        storeTask("Lab report", null, LocalDateTime.now().plusDays(3));
        Singleton.getInstance().updateDayDataStuff(context, null);
        // The factory of the widget already placed sees the new task after the app rebuilds, with
        // no new broadcast or placement.
        factory.onDataSetChanged();
        assertEquals(Arrays.asList("Essay | Maths", "", "Lab report"), rows(factory));
    }

    @Test
    public void withFiveWeeksTheFifthWeekListsItsClassesAndTasksItsTasks() {
        // Setting five weeks adds a W5 button, which moves Tasks to index 5.
        Singleton.getInstance().getEditor().putInt("countOfWeeks", 5).apply();
        storeClass("Week five", Arrays.asList(5), Arrays.asList(1), "08:00", "09:00");
        storeTask("Essay", null, LocalDateTime.now().plusDays(1));
        Singleton.getInstance().updateDayDataStuff(context, null);
        RemoteViewsFactory factory = factory(placeWidget());
        assertEquals(Arrays.asList("W1", "W2", "W3", "W4", "W5", "Tasks"), texts(shadowOf(manager).getViewFor(7).findViewById(R.id.mySegmentedView)));

        tap(R.id.myDaySegmentedView, 1, factory);
        // Day 1 is chosen first and W5 at index 4 second, so the class stored for week 5, day 1 is
        // listed.
        tap(R.id.mySegmentedView, 4, factory);
        assertEquals(Arrays.asList("Week five"), rows(factory));
        tap(R.id.mySegmentedView, 5, factory);
        // In this layout Tasks is at index 5, and its button is then drawn white as the selected
        // one.
        assertEquals(Arrays.asList("Essay"), rows(factory));
        TextView tasks = (TextView) ((ViewGroup) shadowOf(manager).getViewFor(7).findViewById(R.id.mySegmentedView)).getChildAt(5);
        assertEquals(Color.WHITE, tasks.getCurrentTextColor());
    }
}
