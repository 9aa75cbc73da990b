/*
 * Robolectric tests that drive the class editor screen from start to finish. Each test opens the
 * editor from the main screen's floating button or with a hand-built intent, types a name, presses
 * drawn tags on the picker views and presses Done, then reads the shared Singleton data to check
 * what was stored. The static helpers are reused by the task editor tests. start records every
 * activity controller in one shared list, which tearDown winds down after each test. Most helpers
 * idle the main looper after acting, so posted work and dialogs have settled before the next
 * assertion.
 */
package com.zenletor.schooltimetable;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.RectF;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.LocalTime;

/**
 * Runs on a screen 2000dp tall, set through the Robolectric qualifier.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NewClassActivityTest {

    /**
     * Static so that another test class can call tearDown on a fresh instance and still reach the
     * controllers that start recorded.
     */
    static final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            // Steps each resumed activity back through pause, stop and destroy in lifecycle order.
            controller.pause().stop().destroy();
        }
        // Emptied so the next test does not destroy controllers that were already destroyed.
        controllers.clear();
    }

    /**
     * Builds the activity and runs setup, which takes it through create, start and resume, then
     * keeps the controller for tearDown. The cast to T is unchecked and relies on the controller
     * just added being the last in the list.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        controllers.add(Robolectric.buildActivity(type, intent).setup());
        idle();
        return (T) controllers.get(controllers.size() - 1).get();
    }

    static void idle() {
        // Runs the tasks queued on the main looper, such as clicks that were posted or dialogs
        // that are about to show.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the FAB, then the titled item of its popup; gives the started intent. */
    static Intent fabMenu(MainActivity main, String title) {
        main.findViewById(R.id.fab).performClick();
        idle();
        // The popup opens in its own window, and the last root name is taken as the newest one.
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        ListView menu = find(WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]), ListView.class);
        for (int i = 0; i < menu.getCount(); i++) {
            // Items are matched by their toString text. Every item with that title is clicked, not
            // only the first.
            if (title.equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        idle();
        // Gives null when nothing was started, and removes the intent from the shadow's queue.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Depth-first search that returns the view itself if it is of the type, otherwise the first
     * match in child order, or null. The loop condition stops the descent once the view itself
     * matches.
     */
    static <T> T find(View view, Class<T> type) {
        for (int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    /** Presses a drawn tag (title or number) at its place for holdMillis. */
    static void tapTag(View view, Object tag, long holdMillis) throws Exception {
        // getDeclaredField looks only at the view's own class, so the field must be declared
        // there. Each entry is a map holding the label under "string", a value under "tag" and the
        // drawn bounds under "bezierrect".
        java.lang.reflect.Field field = view.getClass().getDeclaredField("arrayOfTagRects");
        field.setAccessible(true);
        for (Map<String, Object> entry : (List<Map<String, Object>>) field.get(view)) {
            // Matching uses equals, so an Integer such as 2 matches only a tag stored as an
            // Integer, and a String matches only a label or a String tag.
            if (tag.equals(entry.get("string")) || tag.equals(entry.get("tag"))) {
                RectF rect = (RectF) entry.get("bezierrect");
                // Down and up use the same centre point, so the view sees a press with no
                // movement. holdMillis is real time slept between them, and 0 gives a plain tap.
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
                Thread.sleep(holdMillis);
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
                idle();
                return;
            }
        }
        // Reached when no entry's label or tag equals the given value.
        throw new AssertionError("No tag " + tag);
    }

    /** The message of the dialog showing now, which is then closed; null if none shows. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // The dialog is dismissed before its text is read, so a later call returns null unless a
        // new dialog has been shown.
        dialog.dismiss();
        // Assumes the dialog has a TextView with the framework message id.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Presses Done and returns the validation message. The tests treat a null result, meaning no
     * dialog, as a successful save.
     */
    static String tapDone(Activity activity) {
        activity.findViewById(R.id.donebutton).performClick();
        idle();
        return dialogMessage();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Sets the text without idling the looper.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the positive button of the dialog showing now. */
    static void ok() {
        // TimePickerDialog and DatePickerDialog extend the framework AlertDialog, so both dialog
        // families are handled.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE) : ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE)).performClick();
        idle();
    }

    private static List<MyClass> classes() {
        return (List<MyClass>) Singleton.getInstance().getMyData().get("myclasses");
    }

    private static List<?> rows(int week, int day) {
        // Day data is keyed first by week and then by day, with both numbers as strings, so week 1
        // day 2 is get("1").get("2").
        return (List<?>) ((HashMap<?, ?>) Singleton.getInstance().getDayData().get("" + week)).get("" + day);
    }

    @Test
    public void addClassFromTheFabShowsItOnChosenWeeksAndDay() throws Exception {
        // Opens the main screen, picks "Add Class" from the floating button's menu, and starts the
        // editor with the intent that was produced.
        NewClassActivity editor = start(NewClassActivity.class, fabMenu(start(MainActivity.class, null), "Add Class"));
        type(editor, R.id.classNameLabel, "Biology");
        // Weeks start out all selected, so tapping week 2 turns it off and leaves weeks 1, 3 and
        // 4.
        tapTag(editor.findViewById(R.id.weekPicker), 2, 0);
        tapTag(editor.findViewById(R.id.daysPicker), 1, 0);
        tapTag(editor.findViewById(R.id.myColorsView), 3, 0);
        assertNull(tapDone(editor));

        assertTrue(editor.isFinishing());
        // Colour tag 3 becomes the stored class colour.
        assertEquals(3, classes().get(0).getClassColor());
        for (int week = 1; week <= 4; week++) {
            // One row on day 1 in each selected week, and none in week 2, which was turned off.
            assertEquals(week == 2 ? 0 : 1, rows(week, 1).size());
        }
        // Adding a class writes the next class start time to the preferences as nanoseconds of the
        // day, here 10:00.
        assertEquals(LocalTime.of(10, 0).toNanoOfDay(), Singleton.getInstance().getPreferences().getLong("startTimeForNextClass", 0));
    }

    @Test
    public void doneShowsTheFirstBrokenRuleNameWeeksDaysTimes() throws Exception {
        NewClassActivity editor = start(NewClassActivity.class, new Intent());
        View weeks = editor.findViewById(R.id.weekPicker);
        // The checks run in a fixed order (name, weeks, days, times), and Done reports only the
        // first one that fails.
        assertEquals("Class name is missing!", tapDone(editor));
        type(editor, R.id.classNameLabel, "Biology");
        for (int week = 1; week <= 4; week++) {
            // Tapping all four weeks clears every week, because each tap toggles a week that
            // started out selected.
            tapTag(weeks, week, 0);
        }
        assertEquals("Please select at least 1 week in variation 1", tapDone(editor));
        tapTag(weeks, 1, 0);
        assertEquals("Please select at least 1 day in variation 1", tapDone(editor));
        tapTag(editor.findViewById(R.id.daysPicker), 1, 0);
        click(editor, R.id.startsAtButton);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(10, 0);
        ok();
        assertEquals("\"End Time\" must be after \"Start Time\" in variation 1", tapDone(editor));

        // No failed Done stores anything, and the editor stays open.
        assertTrue(classes().isEmpty());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void addedVariationCopiesLastWithoutDaysDeleteAsksFirst() throws Exception {
        NewClassActivity editor = start(NewClassActivity.class, new Intent());
        type(editor, R.id.classNameLabel, "Biology");
        // Turns week 4 off, so variation 1 covers weeks 1, 2 and 3.
        tapTag(editor.findViewById(R.id.weekPicker), 4, 0);
        tapTag(editor.findViewById(R.id.daysPicker), 1, 0);
        // The new variation copies the weeks of the last one but not its days, which is why Done
        // now reports variation 2.
        click(editor, R.id.addVariationButton);
        assertEquals("Please select at least 1 day in variation 2", tapDone(editor));

        click(editor, R.id.deleteButton);
        assertEquals("Confirm delete Variation 1?", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Confirming removes variation 1, so the copy remains with weeks 1, 2 and 3.
        ok();
        // With a single variation left, the delete button is hidden.
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.deleteButton).getVisibility());
        tapTag(editor.findViewById(R.id.daysPicker), 3, 0);
        assertNull(tapDone(editor));

        List<ClassVariation> variations = classes().get(0).getClassVariations();
        assertEquals(1, variations.size());
        assertEquals(asList(1, 2, 3), variations.get(0).getArrayOfWeeks());
        // Only day 3 remains, because day 1 belonged to the variation that was deleted.
        assertEquals(asList(3), variations.get(0).getArrayOfDays());
    }

    @Test
    public void minutesWrapSwitchesNeedNotificationsSoundPickerAnswers() {
        // Notifications are switched off before the editor opens, so turning the reminder on is
        // refused.
        shadowOf(Singleton.getInstance().getApplicationContext().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        NewClassActivity editor = start(NewClassActivity.class, new Intent());
        TextView minutes = editor.findViewById(R.id.whenToRemindLabel);
        click(editor, R.id.subtractButton);
        // From "at time of class", subtracting wraps round to 55 and adding goes back to the
        // start, so the counter wraps between 0 and 55.
        assertEquals("Remind me 55 minutes before class", minutes.getText().toString());
        click(editor, R.id.addButton);
        assertEquals("Remind me at time of class", minutes.getText().toString());

        Switch reminder = editor.findViewById(R.id.reminderSwitch);
        assertFalse(reminder.isChecked());
        // The switch stays off and a dialog explains why. dialogMessage then closes that dialog.
        click(editor, R.id.reminderSwitch);
        assertFalse(reminder.isChecked());
        assertTrue(dialogMessage().startsWith("Notifications are turned off"));

        click(editor, R.id.soundSelectionButton);
        // The sound button starts the system ringtone picker for a result.
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picker's silent choice hands back no tone.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void editReplacesTheClassAndKeepsNextClassTimes() {
        // Stores Art in week 1 on day 2 from 09:00 to 10:00.
        MyClass art = MainActivityTest.storeClass("Art", asList(1), asList(2), "09:00", "10:00");
        // The editor gets a serialized clone, so it works on a copy and not on the stored object.
        NewClassActivity editor = start(NewClassActivity.class, new Intent().putExtra("myClass", SerializationUtils.clone(art)));
        EditText name = editor.findViewById(R.id.classNameLabel);
        assertEquals("Art", name.getText().toString());
        name.setText("Art history");
        assertNull(tapDone(editor));

        // The class is replaced, not appended, so the list still holds one class equal to the
        // original.
        assertEquals(asList(art), classes());
        assertEquals("Art history", ((MyClass) ((Map) rows(1, 2).get(0)).get("class")).getClassTitle());
        // Saving an edit does not write startTimeForNextClass, unlike adding a class.
        assertFalse(Singleton.getInstance().getPreferences().contains("startTimeForNextClass"));
    }
}
