package com.zenletor.schooltimetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.threeten.bp.LocalDateTime;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class SearchActivityTest {

    private ActivityController<MainActivity> main;
    private ActivityController<SearchActivity> search;

    @After
    public void tearDown() {
        if (search != null) {
            search.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /** Opens the main screen, taps its search button and starts the screen that asks for. */
    private SearchActivity openSearch() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.searchbutton).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        search = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return search.get();
    }

    private static RecyclerView type(SearchActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.searchLabel)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.mylistview);
    }

    /** The shown row whose label with that id reads text. */
    private static View row(RecyclerView list, int id, String text, int occurrence) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(id);
            if (label != null && label.getText().toString().equals(text) && occurrence-- == 0) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not shown");
    }

    private static String day(int week, int day) {
        return "Week " + week + " \u2022 " + Singleton.getInstance().getWeekdays().get(day);
    }

    @Test
    public void typingFiltersTasksAndClassesIntoTheirSections() {
        MyClass physics = MainActivityTest.storeClass("Physics", Arrays.asList(1), Arrays.asList(1), "09:00", "10:00");
        MainActivityTest.storeClass("Chemistry", Arrays.asList(2), Arrays.asList(3), "11:00", "12:00");
        MainActivityTest.storeTask("Essay", physics, LocalDateTime.now().plusDays(1)).setCheckIfArchived(true);
        MainActivityTest.storeTask("Shopping", null, LocalDateTime.now().plusDays(2));
        SearchActivity activity = openSearch();
        RecyclerView list = activity.findViewById(R.id.mylistview);

        assertEquals(Arrays.asList("Tasks", day(1, 1), day(2, 3)), MainActivityTest.texts(list, R.id.headerTitle));
        assertEquals(Arrays.asList("Essay", "Shopping"), MainActivityTest.texts(list, R.id.taskNameLabel));
        assertNotNull(((ImageView) row(list, R.id.taskNameLabel, "Essay", 0).findViewById(R.id.archiveImage)).getDrawable());
        assertNull(((ImageView) row(list, R.id.taskNameLabel, "Shopping", 0).findViewById(R.id.archiveImage)).getDrawable());

        list = type(activity, "ESS");
        assertEquals(Arrays.asList("Tasks"), MainActivityTest.texts(list, R.id.headerTitle));
        assertEquals(Arrays.asList("Essay"), MainActivityTest.texts(list, R.id.taskNameLabel));

        list = type(activity, "phys");
        assertEquals(Arrays.asList(day(1, 1)), MainActivityTest.texts(list, R.id.headerTitle));
        assertEquals(Arrays.asList("Physics"), MainActivityTest.texts(list, R.id.classNameLabel));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.noDataView).getVisibility());
    }

    @Test
    public void anyTermMatchesAnyTaskOrClassField() {
        MyClass physics = MainActivityTest.storeClass("Physics", Arrays.asList(1), Arrays.asList(1), "09:00", "10:00");
        physics.getClassVariations().get(0).setRoom("Lab 4");
        MyClass history = MainActivityTest.storeClass("History", Arrays.asList(1), Arrays.asList(2), "09:00", "10:00");
        history.getClassVariations().get(0).setProfessor("Dr Smith");
        MyClass music = MainActivityTest.storeClass("Music", Arrays.asList(1), Arrays.asList(3), "09:00", "10:00");
        music.getClassVariations().get(0).setVariationTitle("Choir");
        MyClass art = MainActivityTest.storeClass("Art", Arrays.asList(1), Arrays.asList(4), "09:00", "10:00");
        art.getClassVariations().get(0).setNotes("Bring brushes");
        MainActivityTest.storeClass("Biology", Arrays.asList(1), Arrays.asList(5), "09:00", "10:00");
        MainActivityTest.storeTask("Shopping", null, LocalDateTime.now().plusDays(1)).setNotes("milk");
        MainActivityTest.storeTask("Essay", null, LocalDateTime.now().plusDays(2));
        SearchActivity activity = openSearch();

        RecyclerView list = type(activity, "lab SMITH choir Brush MILK");

        assertEquals(Arrays.asList("Shopping"), MainActivityTest.texts(list, R.id.taskNameLabel));
        assertEquals(Arrays.asList("Physics", "History", "Music \u2022 Choir", "Art"), MainActivityTest.texts(list, R.id.classNameLabel));
    }

    @Test
    public void reminderSwitchOnAResultChangesTheStoredItemAndReschedules() {
        MyClass physics = MainActivityTest.storeClass("Physics", Arrays.asList(1, 2), Arrays.asList(1), "09:00", "10:00");
        MyTask essay = MainActivityTest.storeTask("Essay", null, LocalDateTime.now().plusDays(1));
        SearchActivity activity = openSearch();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        RecyclerView list = activity.findViewById(R.id.mylistview);

        row(list, R.id.classNameLabel, "Physics", 0).findViewById(R.id.reminderSwitch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(list, R.id.taskNameLabel, "Essay", 0).findViewById(R.id.reminderSwitch).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(physics.getClassVariations().get(0).isReminder());
        assertFalse(essay.isReminder());
        assertFalse(((CustomSwitch) row(list, R.id.classNameLabel, "Physics", 1).findViewById(R.id.reminderSwitch)).isChecked());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        Singleton.getInstance().init(Singleton.getInstance().getApplicationContext());
        MyClass stored = ((List<MyClass>) Singleton.getInstance().getMyData().get("myclasses")).get(0);
        assertFalse(stored.getClassVariations().get(0).isReminder());
        assertFalse(((List<MyTask>) Singleton.getInstance().getMyData().get("mytasks")).get(0).isReminder());
    }
}
