/*
 * Drives the search screen the way a user reaches it: records are stored first with
 * MainActivityTest's helpers, MainActivity is set up, its search button is tapped and the intent
 * it starts is used to build SearchActivity. Each test then types into the search field or taps a
 * result's reminder switch. After each step the main looper is idled before the RecyclerView's
 * child rows are read by label id. The checks cover sectioned results, matching on any field and
 * reminder changes that are stored and rescheduled.
 */
package com.zenletor.schooltimetable;

import static com.zenletor.schooltimetable.MainActivityTest.storeClass;
import static com.zenletor.schooltimetable.MainActivityTest.storeTask;
import static com.zenletor.schooltimetable.MainActivityTest.texts;
import static java.util.Arrays.asList;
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

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.threeten.bp.LocalDateTime;

/**
 * The tall screen qualifier gives the RecyclerView room to lay out every result as a child view,
 * because only laid-out rows can be found with getChildAt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class SearchActivityTest {

    private ActivityController<MainActivity> main;
    private ActivityController<SearchActivity> search;

    /**
     * Destroys the search screen before the main screen, the reverse of the order openSearch
     * creates them in, and skips whichever one a test never built.
     */
    @After
    public void tearDown() {
        if (search != null) {
            search.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /** Taps the main screen's search button and starts what it asks for. */
    private SearchActivity openSearch() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.searchbutton).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Fails early if the search button started some other screen, before SearchActivity is
        // built from that intent.
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        // Building with the intent the button produced passes on whatever extras MainActivity put
        // in it.
        search = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return search.get();
    }

    /**
     * Sets the search field and idles the main looper so that work posted by the text change runs
     * before the returned list is read.
     */
    private static RecyclerView type(SearchActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.searchLabel)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.mylistview);
    }

    /** The shown row whose label with that id reads text. */
    private static View row(RecyclerView list, int id, String text, int occurrence) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(id);
            // The post-decrement runs only when the label matches, so occurrence counts matching
            // rows to skip. With occurrence 1, the first match turns it to 0 and is passed over,
            // and the second match is returned.
            if (label != null && label.getText().toString().equals(text) && occurrence-- == 0) {
                return list.getChildAt(i);
            }
        }
        // Throwing AssertionError makes a missing row fail the test instead of returning null.
        throw new AssertionError(text + " not shown");
    }

    private static String day(int week, int day) {
        // Builds a class section header such as "Week 1 • " followed by entry day of Singleton's
        // weekday list. A class stored with weeks [2] and days [3] is expected under day(2, 3).
        return "Week " + week + " \u2022 " + Singleton.getInstance().getWeekdays().get(day);
    }

    @Test
    public void typingFiltersTasksAndClassesIntoTheirSections() {
        MyClass physics = storeClass("Physics", asList(1), asList(1), "09:00", "10:00");
        storeClass("Chemistry", asList(2), asList(3), "11:00", "12:00");
        storeTask("Essay", physics, LocalDateTime.now().plusDays(1)).setCheckIfArchived(true);
        storeTask("Shopping", null, LocalDateTime.now().plusDays(2));
        SearchActivity activity = openSearch();
        RecyclerView list = activity.findViewById(R.id.mylistview);

        assertEquals(asList("Tasks", day(1, 1), day(2, 3)), texts(list, R.id.headerTitle));
        assertEquals(asList("Essay", "Shopping"), texts(list, R.id.taskNameLabel));
        // The archived Essay shows an archive drawable and the unarchived Shopping row shows none.
        assertNotNull(((ImageView) row(list, R.id.taskNameLabel, "Essay", 0).findViewById(R.id.archiveImage)).getDrawable());
        assertNull(((ImageView) row(list, R.id.taskNameLabel, "Shopping", 0).findViewById(R.id.archiveImage)).getDrawable());

        // "ESS" still finds Essay, so the match ignores case. No class matches, so only the Tasks
        // header is left.
        list = type(activity, "ESS");
        assertEquals(asList("Tasks"), texts(list, R.id.headerTitle));
        assertEquals(asList("Essay"), texts(list, R.id.taskNameLabel));

        // With no matching task the Tasks section disappears, leaving only Physics' day header.
        list = type(activity, "phys");
        assertEquals(asList(day(1, 1)), texts(list, R.id.headerTitle));
        assertEquals(asList("Physics"), texts(list, R.id.classNameLabel));
    }

    @Test
    public void anyTermMatchesAnyTaskOrClassField() {
        storeClass("Physics", asList(1), asList(1), "09:00", "10:00").getClassVariations().get(0).setRoom("Lab 4");
        storeClass("History", asList(1), asList(2), "09:00", "10:00").getClassVariations().get(0).setProfessor("Dr Smith");
        storeClass("Music", asList(1), asList(3), "09:00", "10:00").getClassVariations().get(0).setVariationTitle("Choir");
        storeClass("Art", asList(1), asList(4), "09:00", "10:00").getClassVariations().get(0).setNotes("Bring brushes");
        storeClass("Biology", asList(1), asList(5), "09:00", "10:00");
        storeTask("Shopping", null, LocalDateTime.now().plusDays(1)).setNotes("milk");
        storeTask("Essay", null, LocalDateTime.now().plusDays(2));
        SearchActivity activity = openSearch();

        // Each term matches a single field: Physics' room, History's professor, Music's variation
        // title, Art's notes and Shopping's notes. An item is kept when any term hits, so only
        // Biology and Essay drop out. Music's row shows its variation title after a bullet.
        RecyclerView list = type(activity, "lab SMITH choir Brush MILK");

        assertEquals(asList("Shopping"), texts(list, R.id.taskNameLabel));
        assertEquals(asList("Physics", "History", "Music \u2022 Choir", "Art"), texts(list, R.id.classNameLabel));
    }

    @Test
    public void reminderSwitchOnAResultChangesTheStoredItemAndReschedules() {
        MyClass physics = storeClass("Physics", asList(1, 2), asList(1), "09:00", "10:00");
        MyTask essay = storeTask("Essay", null, LocalDateTime.now().plusDays(1));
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
        // Physics is stored for weeks 1 and 2, so it is listed twice. The second row's switch is
        // off even though only the first was tapped.
        assertFalse(((CustomSwitch) row(list, R.id.classNameLabel, "Physics", 1).findViewById(R.id.reminderSwitch)).isChecked());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // Re-initialising the Singleton reloads stored data, so the next two checks read what was
        // saved, not the objects changed in memory.
        Singleton.getInstance().init(Singleton.getInstance().getApplicationContext());
        assertFalse(((List<MyClass>) Singleton.getInstance().getMyData().get("myclasses")).get(0).getClassVariations().get(0).isReminder());
        assertFalse(((List<MyTask>) Singleton.getInstance().getMyData().get("mytasks")).get(0).isReminder());
    }
}
