/*
 * Copies the files kept in a host folder into the app's files directory under Robolectric,
 * restarts the application so it loads them, and then opens MainActivity. It reads the week
 * buttons, the current day tab, that day's class rows and the tasks panel from the views and
 * prints them as text. The files are copied back afterwards, so anything the app wrote while
 * starting is kept for the next run.
 */
package com.zenletor.schooltimetable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a user would open it and prints the main screen. Run it with
 * `mvn -B test -Dtest=StartApp`. The app's files live in the folder named by -Dappdata (default
 * appdata/): they are copied in before the start and back after it, so what the app stores stays.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A relative appdata folder is resolved against the directory the test runs in.
        File store = new File(System.getProperty("appdata", "appdata"));
        Application application = RuntimeEnvironment.getApplication();
        copyFiles(store, application.getFilesDir());
        // The host created CustomApplication before the stored files were in place: start it again.
        application.onCreate();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper so work posted during setup has filled the lists before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder out = new StringBuilder("== School Timetable: main screen ==\nWeeks:");
        ViewGroup weeks = activity.findViewById(R.id.mySegmentedView);
        for (int i = 0; i < weeks.getChildCount(); i++) {
            String week = ((Button) weeks.getChildAt(i)).getText().toString();
            // currentWeek is compared with i + 1, so it counts from 1. The current week is printed
            // in brackets, for example "W1 [W2] W3".
            out.append(' ').append(i + 1 == Singleton.getInstance().currentWeek ? "[" + week + "]" : week);
        }
        ViewPager pager = activity.findViewById(R.id.viewPager);
        out.append("\nDay tab: ").append(pager.getAdapter().getPageTitle(pager.getCurrentItem()))
                .append(pager.getCurrentItem() % 7 == Singleton.getInstance().dayOfWeek ? " (today)" : "").append("\nClasses:");
        // Takes the DayFragment for the page shown and reads its view, whose list holds that day's
        // classes.
        View day = ((DayFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        // The order of the label ids sets the column order in each printed row.
        appendRows(out, day.findViewById(R.id.mylistview), R.id.breakLabel, R.id.classTimeLabel, R.id.classNameLabel, R.id.classDescriptionLabel);
        out.append("\nTasks panel:");
        appendRows(out, activity.findViewById(R.id.dragView).findViewById(R.id.mylistview), R.id.taskTimeLabel, R.id.taskNameLabel, R.id.taskDescriptionLabel);
        out.append("\nButtons: add (fab), week grid, search, more, tasks panel arrow\n");
        System.out.println(out);

        // Copying back after printing saves what the app stored into the host folder.
        copyFiles(application.getFilesDir(), store);
    }

    /**
     * Joins each row's non-empty labels with " | " and flattens their line breaks. Rows with none
     * of the given labels, or only empty ones, are left out, and " none" is printed when no row is
     * left.
     */
    private static void appendRows(StringBuilder out, RecyclerView list, int... labelIds) {
        int shown = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : labelIds) {
                TextView label = list.getChildAt(i).findViewById(id);
                if (label != null && label.getText().length() > 0) {
                    row.append(" | ").append(label.getText().toString().replace('\n', ' ').trim());
                }
            }
            if (row.length() > 0) {
                out.append("\n ").append(row);
                shown++;
            }
        }
        if (shown == 0) {
            out.append(" none");
        }
    }

    private static void copyFiles(File from, File to) throws Exception {
        // listFiles returns null for a missing source folder, so nothing is copied. The
        // destination folder is still created.
        File[] files = from.listFiles();
        to.mkdirs();
        for (int i = 0; files != null && i < files.length; i++) {
            Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
