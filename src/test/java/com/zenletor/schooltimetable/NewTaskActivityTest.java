/*
 * Robolectric tests for the task editor that reuse the static helpers of NewClassActivityTest.
 * They open the editor from the floating button, from a task tag in a class row or with a bare
 * intent. They choose a category by pressing drawn tags and a due date through the date picker,
 * then press Done and check the tasks, categories and day rows in the Singleton data, and the task
 * panel of the main screen.
 */
package com.zenletor.schooltimetable;

import static com.zenletor.schooltimetable.NewClassActivityTest.click;
import static com.zenletor.schooltimetable.NewClassActivityTest.dialogMessage;
import static com.zenletor.schooltimetable.NewClassActivityTest.fabMenu;
import static com.zenletor.schooltimetable.NewClassActivityTest.find;
import static com.zenletor.schooltimetable.NewClassActivityTest.ok;
import static com.zenletor.schooltimetable.NewClassActivityTest.start;
import static com.zenletor.schooltimetable.NewClassActivityTest.tapDone;
import static com.zenletor.schooltimetable.NewClassActivityTest.tapTag;
import static com.zenletor.schooltimetable.NewClassActivityTest.type;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NewTaskActivityTest {

    @After
    public void tearDown() {
        // Delegates to the shared teardown, so the controllers recorded by the reused start helper
        // are destroyed.
        new NewClassActivityTest().tearDown();
    }

    private static List<MyTask> tasks() {
        return (List<MyTask>) Singleton.getInstance().getMyData().get("mytasks");
    }

    private static List<MyClassSuperClass> categories() {
        // Custom categories are stored under their own key, apart from the classes.
        return (List<MyClassSuperClass>) Singleton.getInstance().getMyData().get("customcategories");
    }

    @Test
    public void addTaskFromTheFabPutsItByDueDateOnItsClassAndInThePanel() throws Exception {
        MainActivityTest.storeClass("Art", asList(1), asList(2), "09:00", "10:00");
        // Tasks due in 1 and 30 days bracket the new task, which is due in 3 days.
        MainActivityTest.storeTask("Soon", null, LocalDateTime.now().plusDays(1));
        MainActivityTest.storeTask("Later", null, LocalDateTime.now().plusDays(30));
        MainActivity main = start(MainActivity.class, null);
        NewTaskActivity editor = start(NewTaskActivity.class, fabMenu(main, "Add Task"));
        type(editor, R.id.taskNameLabel, "Essay");
        // A class can be chosen as the category by pressing the tag that shows its title.
        tapTag(editor.findViewById(R.id.categoryPicker), "Art", 0);
        click(editor, R.id.dueDateButton);
        LocalDate due = LocalDate.now().plusDays(3);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(due.getYear(), due.getMonthValue() - 1, due.getDayOfMonth());
        ok();
        // The due date button shows the chosen date in the app's task date format.
        assertEquals(due.format(Singleton.getInstance().getDateFormatterForTasks()), ((TextView) editor.findViewById(R.id.dueDateButton)).getText().toString());
        assertNull(tapDone(editor));

        assertTrue(editor.isFinishing());
        // Expects the stored list in due date order, which puts Essay between Soon and Later at
        // index 1.
        MyTask essay = tasks().get(1);
        // The due date takes the time 09:00, which is Art's start time in this setup.
        assertEquals(due.atTime(9, 0), essay.getDueDate());
        // Art's row in week 1 on day 2 lists the tasks that belong to the class.
        Map<?, ?> artRow = (Map<?, ?>) ((List<?>) ((HashMap<?, ?>) Singleton.getInstance().getDayData().get("1")).get("2")).get(0);
        assertEquals(asList(essay), artRow.get("tasks"));
        RecyclerView panel = main.findViewById(R.id.dragView).findViewById(R.id.mylistview);
        // The panel of the already running main screen shows the new task between the others, in
        // due date order.
        assertEquals(asList("Soon", "Essay", "Later"), MainActivityTest.texts(panel, R.id.taskNameLabel));
    }

    @Test
    public void doneNeedsANameAndNewCategoryAddsAndSelectsTheCategory() throws Exception {
        NewTaskActivity editor = start(NewTaskActivity.class, new Intent());
        // Without a name, Done stops and nothing is stored.
        assertEquals("Task name is missing!", tapDone(editor));
        assertTrue(tasks().isEmpty());

        // The "New Category" tag opens a dialog with a text field for the name.
        tapTag(editor.findViewById(R.id.categoryPicker), "New Category", 0);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Sports");
        ok();
        type(editor, R.id.taskNameLabel, "Practice");
        assertNull(tapDone(editor));

        assertEquals("Sports", categories().get(0).getClassTitle());
        // The new category is selected at once, so the saved task carries its identifier.
        assertEquals(categories().get(0).getClassUniqueIdentifier(), tasks().get(0).getClassUniqueIdentifier());
    }

    @Test
    public void holdingACustomCategoryDeletesItWithItsTasks() throws Exception {
        MyClassSuperClass chores = new MyClassSuperClass();
        chores.setClassTitle("Chores");
        // The category is placed straight into the shared list before the editor starts.
        categories().add(chores);
        // Sweep is linked to Chores through the category's identifier.
        MainActivityTest.storeTask("Sweep", null, LocalDateTime.now().plusDays(1)).setClassUniqueIdentifier(chores.getClassUniqueIdentifier());
        MainActivityTest.storeTask("Read", null, LocalDateTime.now().plusDays(30));
        NewTaskActivity editor = start(NewTaskActivity.class, new Intent());
        type(editor, R.id.taskNameLabel, "Wash");
        View picker = editor.findViewById(R.id.categoryPicker);

        tapTag(picker, "Chores", 0);
        // A short press selects the category and shows no dialog.
        assertNull(dialogMessage());
        // Holding for 900 ms asks to delete the category, and ok confirms.
        tapTag(picker, "Chores", 900);
        ok();
        assertTrue(categories().isEmpty());
        assertNull(tapDone(editor));

        assertEquals("Wash", tasks().get(0).getTaskTitle());
        // Wash was saved with no category because the category it had selected was deleted.
        assertNull(tasks().get(0).getClassUniqueIdentifier());
        assertEquals("Read", tasks().get(1).getTaskTitle());
        // Sweep is gone together with its category, which leaves Wash and Read.
        assertEquals(2, tasks().size());
    }

    @Test
    public void aTaskTagInAClassRowOpensTheTaskAndDoneReplacesIt() throws Exception {
        // The class is set on today's day number, so its row appears on the page shown at start.
        MyClass art = MainActivityTest.storeClass("Art", asList(1), asList(Singleton.getInstance().dayOfWeek), "09:00", "10:00");
        MyTask sketch = MainActivityTest.storeTask("Sketch", art, LocalDateTime.now().plusDays(1));
        MainActivity main = start(MainActivity.class, null);
        ViewPager pager = main.findViewById(R.id.viewPager);
        RecyclerView day = ((DayFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView().findViewById(R.id.mylistview);
        // The tag text in a class row is the task title, then " - ", then the due date in the due
        // date format.
        tapTag(day.getChildAt(0).findViewById(R.id.myTaggedView), "Sketch - " + sketch.getDueDate().format(Singleton.getInstance().getDueDateFormatter()), 0);

        // Pressing the tag starts the task editor, and that intent is reused here.
        NewTaskActivity editor = start(NewTaskActivity.class, shadowOf(main).getNextStartedActivity());
        EditText name = editor.findViewById(R.id.taskNameLabel);
        assertEquals("Sketch", name.getText().toString());
        name.setText("Sketch again");
        // "No Category" clears the task's link to the class.
        tapTag(editor.findViewById(R.id.categoryPicker), "No Category", 0);
        assertNull(tapDone(editor));

        // The edited task replaces the stored one, so the list still holds a single task equal to
        // the original.
        assertEquals(asList(sketch), tasks());
        assertEquals("Sketch again", tasks().get(0).getTaskTitle());
        assertNull(tasks().get(0).getClassUniqueIdentifier());
    }
}
