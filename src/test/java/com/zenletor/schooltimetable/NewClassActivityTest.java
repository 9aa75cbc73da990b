package com.zenletor.schooltimetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NewClassActivityTest {

    private static final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        controllers.clear();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the FAB and the named item of the popup menu it shows; returns the started intent. */
    static Intent fabMenu(MainActivity main, String title) {
        main.findViewById(R.id.fab).performClick();
        idle();
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        ListView menu = find(WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]), ListView.class);
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
            }
        }
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses the drawn tag (its title or number) where it is drawn, for holdMillis. */
    static void tapTag(View view, Object tag, long holdMillis) throws Exception {
        java.lang.reflect.Field field = view.getClass().getDeclaredField("arrayOfTagRects");
        field.setAccessible(true);
        for (Map<String, Object> entry : (List<Map<String, Object>>) field.get(view)) {
            if (tag.equals(entry.get("string")) || tag.equals(entry.get("tag"))) {
                RectF rect = (RectF) entry.get("bezierrect");
                long time = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
                Thread.sleep(holdMillis);
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
                idle();
                return;
            }
        }
        throw new AssertionError("No tag " + tag);
    }

    /** The message of the dialog showing now (then closed), or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        dialog.dismiss();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String tapDone(Activity activity) {
        activity.findViewById(R.id.donebutton).performClick();
        idle();
        return dialogMessage();
    }

    private static List<View> views(Activity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.mylistview);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) {
                views.add(list.getChildAt(i).findViewById(id));
            }
        }
        return views;
    }

    private static List<MyClass> classes() {
        return (List<MyClass>) Singleton.getInstance().getMyData().get("myclasses");
    }

    private static List<HashMap<String, Object>> rows(int week, int day) {
        return (List<HashMap<String, Object>>) ((HashMap<String, Object>) Singleton.getInstance().getDayData().get("" + week)).get("" + day);
    }

    @Test
    public void addClassFromTheFabShowsItOnTheChosenWeeksAndDay() throws Exception {
        Intent intent = fabMenu(start(MainActivity.class, null), "Add Class");
        NewClassActivity editor = start(NewClassActivity.class, intent);

        ((EditText) editor.findViewById(R.id.classNameLabel)).setText("Biology");
        tapTag(editor.findViewById(R.id.weekPicker), 2, 0);
        tapTag(editor.findViewById(R.id.daysPicker), 1, 0);
        tapTag(editor.findViewById(R.id.myColorsView), 3, 0);
        assertNull(tapDone(editor));

        assertTrue(editor.isFinishing());
        MyClass saved = classes().get(0);
        assertEquals(3, saved.getClassColor());
        for (int week = 1; week <= 4; week++) {
            assertEquals(week != 2, rows(week, 1).size() == 1 && rows(week, 1).get(0).get("class") == saved);
        }
        assertEquals(LocalTime.of(10, 0).toNanoOfDay(), Singleton.getInstance().getPreferences().getLong("startTimeForNextClass", 0));
    }

    @Test
    public void doneShowsTheFirstBrokenRuleInOrderNameWeeksDaysTimes() throws Exception {
        NewClassActivity editor = start(NewClassActivity.class, new Intent());
        View weeks = editor.findViewById(R.id.weekPicker);

        assertEquals("Class name is missing!", tapDone(editor));
        ((EditText) editor.findViewById(R.id.classNameLabel)).setText("Biology");
        for (int week = 1; week <= 4; week++) {
            tapTag(weeks, week, 0);
        }
        assertEquals("Please select at least 1 week in variation 1", tapDone(editor));
        tapTag(weeks, 1, 0);
        assertEquals("Please select at least 1 day in variation 1", tapDone(editor));
        tapTag(editor.findViewById(R.id.daysPicker), 1, 0);
        editor.findViewById(R.id.startsAtButton).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(10, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("\"End Time\" must be after \"Start Time\" in variation 1", tapDone(editor));

        assertTrue(classes().isEmpty());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void addedVariationCopiesTheLastWithoutDaysAndDeleteAsksFirst() throws Exception {
        NewClassActivity editor = start(NewClassActivity.class, new Intent());
        ((EditText) editor.findViewById(R.id.classNameLabel)).setText("Biology");
        tapTag(editor.findViewById(R.id.weekPicker), 4, 0);
        tapTag(editor.findViewById(R.id.daysPicker), 1, 0);

        editor.findViewById(R.id.addVariationButton).performClick();
        idle();
        assertEquals("Please select at least 1 day in variation 2", tapDone(editor));
        views(editor, R.id.deleteButton).get(0).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Confirm delete Variation 1?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.INVISIBLE, views(editor, R.id.deleteButton).get(0).getVisibility());
        tapTag(views(editor, R.id.daysPicker).get(0), 3, 0);
        assertNull(tapDone(editor));

        List<ClassVariation> variations = classes().get(0).getClassVariations();
        assertEquals(1, variations.size());
        assertEquals(Arrays.asList(1, 2, 3), variations.get(0).getArrayOfWeeks());
        assertEquals(Arrays.asList(3), variations.get(0).getArrayOfDays());
    }

    @Test
    public void reminderMinutesWrapSwitchesNeedNotificationsAndSoundPickerAnswers() {
        NotificationManager notifications = (NotificationManager) Singleton.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        NewClassActivity editor = start(NewClassActivity.class, new Intent());

        editor.findViewById(R.id.subtractButton).performClick();
        idle();
        assertEquals("Remind me 55 minutes before class", ((TextView) editor.findViewById(R.id.whenToRemindLabel)).getText().toString());
        editor.findViewById(R.id.addButton).performClick();
        idle();
        assertEquals("Remind me at time of class", ((TextView) editor.findViewById(R.id.whenToRemindLabel)).getText().toString());

        Switch reminder = editor.findViewById(R.id.reminderSwitch);
        assertFalse(reminder.isChecked());
        reminder.performClick();
        idle();
        assertFalse(reminder.isChecked());
        assertTrue(dialogMessage().startsWith("Notifications are turned off"));

        editor.findViewById(R.id.soundSelectionButton).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/1")));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void editingAClassReplacesItAndKeepsTheNextClassTimes() {
        MyClass art = MainActivityTest.storeClass("Art", Arrays.asList(1), Arrays.asList(2), "09:00", "10:00");
        NewClassActivity editor = start(NewClassActivity.class, new Intent().putExtra("myClass", SerializationUtils.clone(art)));

        EditText name = editor.findViewById(R.id.classNameLabel);
        assertEquals("Art", name.getText().toString());
        name.setText("Art history");
        assertNull(tapDone(editor));

        assertEquals(1, classes().size());
        assertEquals(art, classes().get(0));
        assertEquals("Art history", ((MyClass) rows(1, 2).get(0).get("class")).getClassTitle());
        assertFalse(Singleton.getInstance().getPreferences().contains("startTimeForNextClass"));
    }
}
