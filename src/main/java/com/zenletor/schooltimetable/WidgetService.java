/*
 * Supplies the rows of a home-screen collection widget from a cache file, not from live app data.
 * onGetViewFactory creates a ListProvider, whose onCreate fixes 24-hour or 12-hour formatters.
 * onDataSetChanged reads the chosen week, the chosen day and the actual day from MyPreferences,
 * then deserializes the cache. getCount and getViewAt index into that map, either the task list
 * under "tasks" or a week key leading to a map from day key to class rows, with weekTabIndex
 * picking the branch for every later call.
 */
package com.zenletor.schooltimetable;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.format.DateTimeFormatter;

public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListProvider(getApplicationContext());
    }

    class ListProvider implements RemoteViewsService.RemoteViewsFactory {
        private Context context = null;
        /**
         * Background colours indexed directly by a class's stored colour number, so that number
         * must lie from 0 to 17. A task without a class uses index 0.
         */
        private String[] colorsArray = new String[]{"#e14f59", "#c30026", "#db2c00", "#e15a00", "#e78604", "#379d0f", "#00a48f", "#0099c3", "#0079e1", "#0046b9", "#4c21b7", "#8208ac", "#d1277e", "#55575b", "#7e7a69", "#6e788e", "#49273F", "#0e0e0e"};
        private boolean checkIf24Hour;
        /**
         * Deserialized widget cache. It stays null until a read succeeds, and getCount then
         * reports no rows.
         */
        private HashMap<String, Object> dayData;
        /**
         * Keys kept as strings: weekTabIndex is a week number or "tasks", and dayTabIndex is a day
         * number. widget_actualDay is compared with dayTabIndex to tell whether the shown day is
         * today.
         */
        String widget_actualDay;
        String weekTabIndex;
        String dayTabIndex;
        private DateTimeFormatter dateFormatterForTasksToDisplay;
        private DateTimeFormatter timeFormatter;

        public ListProvider(Context c) {
            this.context = c;
        }

        /**
         * Reads one serialized HashMap from MyWidgetDatabase in the files directory. On any
         * failure it logs and keeps the previous dayData, which may still be null.
         */
        private void readWidgetCache() {
            try (FileInputStream file = new FileInputStream(getApplicationContext().getFilesDir() + File.separator + "MyWidgetDatabase");
                 ObjectInputStream getMyDatabase = new ObjectInputStream(file)) {
                dayData = (HashMap<String, Object>) getMyDatabase.readObject();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Error in reading MyWidgetDatabase cache: " + e.getLocalizedMessage() + " error:" + e.getCause());
            }
        }

        @Override
        public int getCount() {
            // Counts the task list for the tasks tab, or otherwise the row list for the selected
            // day inside the selected week's map. Both keys come from onDataSetChanged, which must
            // have run first.
            if (dayData == null) {
                return 0;
            } else {
                if (weekTabIndex.equals("tasks")) {
                    return ((ArrayList<HashMap<String, Object>>) dayData.get(weekTabIndex)).size();
                } else {
                    return ((ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) dayData.get(weekTabIndex)).get(dayTabIndex)).size();
                }
            }
        }
        @Override
        public void onCreate() {
            // The formatters are built once per factory, so a change to the system 24-hour setting
            // shows only after the factory is created again. Task times put weekday, month and day
            // above the time, on a second line.
            checkIf24Hour = android.text.format.DateFormat.is24HourFormat(this.context);
            dateFormatterForTasksToDisplay = DateTimeFormatter.ofPattern(checkIf24Hour ? "EEE, MMM d'\n'H:mm" : "EEE, MMM d'\n'h:mm a");
            timeFormatter = DateTimeFormatter.ofPattern(checkIf24Hour ? "H:mm" : "h:mm a");
        }
        @Override
        public void onDataSetChanged() {
            // The week value after the last week (the Tasks button) selects the task list. Other
            // values are used as the week key. Stored ints become string keys, with defaults of
            // week 1 and day 0.
            int selectedWeek = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("widget_currentWeek", 1);
            // Example: with countOfWeeks 4, a stored week of 5 gives "tasks" and a stored week of
            // 2 gives "2".
            if (selectedWeek == getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("countOfWeeks", 4) + 1) {
                weekTabIndex = "tasks";
            } else {
                weekTabIndex = Integer.toString(selectedWeek);
            }
            dayTabIndex = Integer.toString(getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("widget_currentDay", 0));
            widget_actualDay = Integer.toString(getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("widget_actualDay", 0));
            // Read last, after the keys are set, so getCount and getViewAt see a map and keys that
            // belong together.
            readWidgetCache();
        }
        @Override
        public void onDestroy() {
        }
        @Override
        public RemoteViews getViewAt(int position) {
            final RemoteViews remoteView;
            int color;
            if (weekTabIndex.equals("tasks")) {
                final HashMap<String, Object> mydata = ((ArrayList<HashMap<String, Object>>) dayData.get("tasks")).get(position);
                MyTask task = (MyTask) mydata.get("task");
                // Archived tasks keep their position but use the empty row layout.
                if (task.isCheckIfArchived()) {
                    remoteView = new RemoteViews(context.getPackageName(), R.layout.row_task_empty);
                } else {
                    color = 0;
                    // A task linked to a class shows that class's title as a second line and uses
                    // its colour. Otherwise the row uses the layout without a description and
                    // colour index 0.
                    if (mydata.containsKey("class")) {
                        remoteView = new RemoteViews(context.getPackageName(), R.layout.row_widget);
                        color = ((MyClassSuperClass) mydata.get("class")).getClassColor();
                        remoteView.setTextViewText(R.id.classDescriptionLabel, ((MyClassSuperClass) mydata.get("class")).getClassTitle());
                    } else {
                        remoteView = new RemoteViews(context.getPackageName(), R.layout.row_widget_no_description);
                    }
                    remoteView.setTextViewText(R.id.classNameLabel, task.getTaskTitle());
                    remoteView.setTextViewText(R.id.classTimeLabel, task.getDueDate().format(dateFormatterForTasksToDisplay));
                    // The now marker is for tasks due later today. At 14:00 a task due today at
                    // 15:30 shows it, while one due at 13:00 or tomorrow does not.
                    int compareTo = task.getDueDate().compareTo(LocalDateTime.now());

                    if (task.getDueDate().toLocalDate().equals(LocalDate.now()) && compareTo > 0) {
                        remoteView.setViewVisibility(R.id.nowImageView, View.VISIBLE);
                    } else {
                        remoteView.setViewVisibility(R.id.nowImageView, View.INVISIBLE);
                    }
                    remoteView.setInt(R.id.mygradient, "setBackgroundColor", Color.parseColor(colorsArray[color]));
                }
            } else {
                final HashMap<String, Object> mydata = ((ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) dayData.get(weekTabIndex)).get(dayTabIndex)).get(position);
                final MyClass myclass = (MyClass) mydata.get("class");
                final ClassVariation var = (ClassVariation) mydata.get("variation");
                // For class rows an empty room picks the layout without a description line, and a
                // variation title is joined to the class title with a bullet.
                if (TextUtils.isEmpty(var.getRoom())) {
                    remoteView = new RemoteViews(context.getPackageName(), R.layout.row_widget_no_description);
                } else {
                    remoteView = new RemoteViews(context.getPackageName(), R.layout.row_widget);
                    remoteView.setTextViewText(R.id.classDescriptionLabel, var.getRoom());
                }
                color = myclass.getClassColor();
                if (TextUtils.isEmpty(var.getVariationTitle())) {
                    remoteView.setTextViewText(R.id.classNameLabel, myclass.getClassTitle());
                } else {
                    remoteView.setTextViewText(R.id.classNameLabel, myclass.getClassTitle() + " \u2022 " + var.getVariationTitle());
                }
                remoteView.setTextViewText(R.id.classTimeLabel, var.getStartsAt().format(timeFormatter) + "\n" + var.getEndsAt().format(timeFormatter));
                LocalTime time = LocalTime.now();
                // Shown only when the shown day is the actual day and the time is strictly inside
                // the class. For 9:00–9:45 it is hidden at exactly 9:00 and at 9:45.
                if (widget_actualDay.equals(dayTabIndex) && time.isAfter(var.getStartsAt()) && time.isBefore(var.getEndsAt())) {
                    remoteView.setViewVisibility(R.id.nowImageView, View.VISIBLE);
                } else {
                    remoteView.setViewVisibility(R.id.nowImageView, View.INVISIBLE);
                }
                remoteView.setInt(R.id.mygradient, "setBackgroundColor", Color.parseColor(colorsArray[color]));
            }
            return remoteView;
        }
        @Override
        public RemoteViews getLoadingView() {
            return null;
        }
        @Override
        public int getViewTypeCount() {
            // getViewAt uses three layouts: row_task_empty, row_widget and
            // row_widget_no_description.
            return 3;
        }
        @Override
        public long getItemId(int position) {
            // Ids are just positions and are not marked stable, since rows shift whenever the
            // cache or the selection changes.
            return position;
        }
        @Override
        public boolean hasStableIds() {
            return false;
        }

    }
}
