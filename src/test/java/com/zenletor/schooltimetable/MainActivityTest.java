/*
 * Robolectric tests of the main screen and of the data kept in Singleton. storeClass and storeTask
 * (both also used by HorizontalActivityTest) append classes and tasks to Singleton's in-memory
 * lists. The tests then either start MainActivity through start() or call Singleton methods
 * directly. They check the week buttons, the day pager and its tab strip, the tasks panel, pages
 * after recreation, reloading saved data through cacheStuff and init, and how updateDayDataStuff
 * groups classes by week and day. texts() and currentDayList() read labels from the rows a
 * RecyclerView currently shows.
 */
package com.zenletor.schooltimetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start() and destroyed in tearDown; recreate() in one test swaps the activity it
     * holds.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Builds a class with a single schedule by editing the first variation of a new MyClass, then
     * appends it to the "myclasses" list. Weeks and days are copied into mutable lists, and the
     * times must be in "HH:mm" form, since LocalTime.parse throws on other text. The class is
     * returned so tasks can be linked to it.
     */
    static MyClass storeClass(String title, List<Integer> weeks, List<Integer> days, String startsAt, String endsAt) {
        MyClass myClass = new MyClass();
        myClass.setClassTitle(title);
        ClassVariation variation = myClass.getClassVariations().get(0);
        variation.setArrayOfWeeks(new ArrayList<>(weeks));
        variation.setArrayOfDays(new ArrayList<>(days));
        variation.setStartsAt(LocalTime.parse(startsAt));
        variation.setEndsAt(LocalTime.parse(endsAt));
        ((List<MyClass>) Singleton.getInstance().getMyData().get("myclasses")).add(myClass);
        return myClass;
    }

    /**
     * Links the task to the class through the class's unique identifier; with a null class the
     * task has no class link. The task is appended to the "mytasks" list.
     */
    static MyTask storeTask(String title, MyClass myClass, LocalDateTime dueDate) {
        MyTask myTask = new MyTask();
        myTask.setTaskTitle(title);
        myTask.setDueDate(dueDate);
        if (myClass != null) {
            myTask.setClassUniqueIdentifier(myClass.getClassUniqueIdentifier());
        }
        ((List<MyTask>) Singleton.getInstance().getMyData().get("mytasks")).add(myTask);
        return myTask;
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work the screen posted while setting up, such as filling the pager and the tab
        // strip.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Reads only rows the RecyclerView has laid out as children, not every adapter item, and skips
     * rows without the given label id.
     */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(id);
            if (label != null) {
                texts.add(label.getText().toString());
            }
        }
        return texts;
    }

    private RecyclerView currentDayList(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // instantiateItem at the current position is used to get the fragment for that page, then
        // its list.
        DayFragment fragment = (DayFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return fragment.getView().findViewById(R.id.mylistview);
    }

    @Test
    public void openingTheAppShowsTodaysClassesWeekButtonsAndTasksPanel() {
        int today = Singleton.getInstance().dayOfWeek;
        storeClass("Physics", Arrays.asList(1), Arrays.asList(today), "09:00", "10:00");
        // Writes the stored data out before the screen starts.
        Singleton.getInstance().cacheStuff();

        MainActivity activity = start();

        LinearLayout weeks = activity.findViewById(R.id.mySegmentedView);
        assertEquals(4, weeks.getChildCount());
        // The week buttons are labelled W1 to W4 in order.
        assertEquals("W1", ((Button) weeks.getChildAt(0)).getText().toString());
        assertEquals("W4", ((Button) weeks.getChildAt(3)).getText().toString());
        assertEquals(Arrays.asList("Physics"), texts(currentDayList(activity), R.id.classNameLabel));
        RecyclerView tabs = activity.findViewById(R.id.myTabLayout);
        assertTrue(tabs.getAdapter().getItemCount() > 0);
        // The sliding panel holds its own task list, separate from the pager's day lists.
        assertNotNull(activity.findViewById(R.id.dragView).findViewById(R.id.mylistview));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void tappingAWeekButtonShowsThatWeeksClasses() {
        int today = Singleton.getInstance().dayOfWeek;
        storeClass("Week one", Arrays.asList(1), Arrays.asList(today), "09:00", "10:00");
        storeClass("Week two", Arrays.asList(2), Arrays.asList(today), "09:00", "10:00");
        MainActivity activity = start();

        ((LinearLayout) activity.findViewById(R.id.mySegmentedView)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Weeks are counted from 1, so the second button selects week 2 and only that week's class
        // is listed.
        assertEquals(2, Singleton.getInstance().currentWeek);
        assertEquals(Arrays.asList("Week two"), texts(currentDayList(activity), R.id.classNameLabel));
    }

    private static TextView tab(RecyclerView tabs, int page) {
        // Tab positions match pager pages; findViewByPosition returns null for a tab that is not
        // laid out.
        return (TextView) tabs.getLayoutManager().findViewByPosition(page);
    }

    @Test
    public void tabsFollowThePagerAndGoToTodayReturnsToTodaysPage() {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        RecyclerView tabs = activity.findViewById(R.id.myTabLayout);
        int todayPage = pager.getCurrentItem();
        // The pager opens on today's page, whose tab shows the weekday name at index dayOfWeek.
        assertEquals(Singleton.getInstance().getWeekdays().get(Singleton.getInstance().dayOfWeek), tab(tabs, todayPage).getText().toString());

        tab(tabs, todayPage + 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(todayPage + 1, pager.getCurrentItem());
        pager.setCurrentItem(todayPage + 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The tab for the current page is white and the others are gray, so the tabs follow the
        // pager even when the page changes without a tab click.
        assertEquals(Color.WHITE, tab(tabs, todayPage + 2).getCurrentTextColor());
        assertEquals(Color.GRAY, tab(tabs, todayPage).getCurrentTextColor());
        activity.findViewById(R.id.goToTodayButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(todayPage, pager.getCurrentItem());
    }

    @Test
    public void tasksPanelListsTasksAndShowsEmptyImageWhenAllAreArchived() {
        MyClass myClass = storeClass("Maths", Arrays.asList(1), Arrays.asList(1), "09:00", "10:00");
        MyTask task = storeTask("Homework", myClass, LocalDateTime.now().plusDays(2));
        MainActivity activity = start();
        View panel = activity.findViewById(R.id.dragView);

        assertEquals(Arrays.asList("Homework"), texts(panel.findViewById(R.id.mylistview), R.id.taskNameLabel));
        assertEquals(View.INVISIBLE, panel.findViewById(R.id.noDataView).getVisibility());

        // Archiving the only task and rebuilding the day data makes the panel show its empty
        // image.
        task.setCheckIfArchived(true);
        Singleton.getInstance().updateDayDataStuff(activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.noDataView).getVisibility());
    }

    @Test
    public void aRecreatedScreenKeepsEachPagesDay() {
        // The class is stored for days 1 to 6 only, so one day in each week of pages has no class.
        storeClass("Physics", Arrays.asList(1), Arrays.asList(1, 2, 3, 4, 5, 6), "09:00", "10:00");
        start();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Pages whose index is a multiple of 7 are moved one on, to a page that has the class;
        // e.g. page 14 becomes 15.
        int page = pager.getCurrentItem() % 7 == 0 ? pager.getCurrentItem() + 1 : pager.getCurrentItem();
        DayFragment restored = (DayFragment) pager.getAdapter().instantiateItem(pager, page);
        assertEquals(Arrays.asList("Physics"), texts(restored.getView().findViewById(R.id.mylistview), R.id.classNameLabel));
    }

    @Test
    public void storedDataIsReadBackAfterARestart() {
        MyClass myClass = storeClass("Chemistry", Arrays.asList(1, 3), Arrays.asList(2), "11:00", "12:00");
        storeTask("Lab report", myClass, LocalDateTime.now().plusDays(1));
        MyClassSuperClass category = new MyClassSuperClass();
        category.setClassTitle("Chores");
        ((List<MyClassSuperClass>) Singleton.getInstance().getMyData().get("customcategories")).add(category);
        // cacheStuff writes the data and init reloads it from the application context, so the
        // assertions below read the reloaded lists.
        Singleton.getInstance().cacheStuff();

        Singleton.getInstance().init(Singleton.getInstance().getApplicationContext());

        List<MyClass> classes = (List<MyClass>) Singleton.getInstance().getMyData().get("myclasses");
        assertEquals("Chemistry", classes.get(0).getClassTitle());
        assertEquals(Arrays.asList(1, 3), classes.get(0).getClassVariations().get(0).getArrayOfWeeks());
        assertEquals("Lab report", ((List<MyTask>) Singleton.getInstance().getMyData().get("mytasks")).get(0).getTaskTitle());
        assertEquals(category, ((List<MyClassSuperClass>) Singleton.getInstance().getMyData().get("customcategories")).get(0));
    }

    @Test
    public void backKeyMovesTheAppToTheBackground() {
        MainActivity activity = start();
        // Back is consumed (onKeyDown returns true) and the activity is not finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void dayDataHoldsEachWeeksDaysInStartOrderWithBreaks() {
        MyClass late = storeClass("Late", Arrays.asList(2), Arrays.asList(3), "13:30", "14:30");
        MyClass early = storeClass("Early", Arrays.asList(2), Arrays.asList(3), "08:00", "09:00");
        // Three classes on the same day of week 2: Early 08:00–09:00, Overlap 08:30–10:00 and Late
        // 13:30–14:30, stored out of start order.
        storeClass("Overlap", Arrays.asList(2), Arrays.asList(3), "08:30", "10:00");
        MyTask task = storeTask("Essay", late, LocalDateTime.now().plusDays(3));

        Singleton.getInstance().updateDayDataStuff(Singleton.getInstance().getApplicationContext(), null);

        HashMap<String, Object> week2 = (HashMap<String, Object>) Singleton.getInstance().getDayData().get("2");
        List<HashMap<String, Object>> rows = (List<HashMap<String, Object>>) week2.get("3");
        // Rows come out sorted by start time: Early, Overlap, Late.
        assertEquals(3, rows.size());
        assertEquals(early, rows.get(0).get("class"));
        // Overlap starts before Early ends, so its row has no break entry.
        assertFalse(rows.get(1).containsKey("breakTime"));
        assertEquals(late, rows.get(2).get("class"));
        // The break is measured from 10:00, the end of Overlap, the row before Late, so 13:30 −
        // 10:00 gives "3 hr 30 min break".
        assertEquals("3 hr 30 min break", rows.get(2).get("breakTime"));
        // The task is attached to the row of the class it is linked to.
        assertEquals(Arrays.asList(task), rows.get(2).get("tasks"));
        // Days without classes still get an empty list, in this week and in the other weeks.
        assertTrue(((List) week2.get("2")).isEmpty());
        assertTrue(((List) ((HashMap<String, Object>) Singleton.getInstance().getDayData().get("1")).get("3")).isEmpty());
        // The top-level "tasks" list holds one row per task, and each row carries its linked
        // class.
        HashMap<String, Object> taskRow = ((List<HashMap<String, Object>>) Singleton.getInstance().getDayData().get("tasks")).get(0);
        assertEquals(late, taskRow.get("class"));
    }
}
