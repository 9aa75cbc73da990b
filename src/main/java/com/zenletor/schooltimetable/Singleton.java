/*
 * Keeps the app's process-wide state in one instance created at class load, which init must fill
 * before anything else uses it. init loads the preferences, formatters that follow the 24-hour
 * setting, weekday names, the serialized store of classes, tasks and custom categories, and the
 * tinted arrow bitmaps. After the store changes, callers save it with cacheStuff and then call
 * updateDayDataStuff. That method builds the per-week and per-day rows, writes them for the
 * widget, refreshes the widget list, reschedules all reminders through notificationStuff and posts
 * a refresh event. The static row-menu helpers edit the store in place and then run the same
 * save-and-rebuild sequence.
 */
package com.zenletor.schooltimetable;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.common.collect.Collections2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import layout.MyWidget;

import org.apache.commons.lang3.SerializationUtils;
import org.greenrobot.eventbus.EventBus;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.Duration;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.temporal.TemporalAdjusters;

/**
 * The app's shared state: preferences, the stored classes and tasks ("myData"), the per-week and
 * per-day rows built from them ("dayData"), formatters, colours and the row menus.
 */
public class Singleton {

    /**
     * Created when the class loads; its fields stay unset until init runs.
     */
    private static final Singleton instance = new Singleton();

    public static Singleton getInstance() {
        return instance;
    }

    /**
     * Callbacks the row adapters hand to the row menus for the links found in a row.
     */
    public interface MyRowInterface {
        void openURL(String url);
        void sendEmail(String email);
        void makeCall(String number);
        void showNotificationError();
    }

    public interface UpdateDayDataStuffListener {
        void finishedUpdated();
    }

    private static final String MY_DATABASE = "MyDatabase";
    private static final String MY_WIDGET_DATABASE = "MyWidgetDatabase";
    /**
     * Number of tasks a user without the purchase may hold before Add Task opens the purchase
     * screen instead.
     */
    private static final int FREE_OBJECTS_COUNT = 6;

    /**
     * Set by init and used by every method that touches files, alarms, notifications, widgets or
     * resources.
     */
    private Context applicationContext;
    private SharedPreferences preferences;
    /**
     * One editor is shared by all writers in this class, and each write here ends with apply.
     */
    private SharedPreferences.Editor editor;
    private HashMap<String, Object> myData;
    /**
     * Built by updateDayDataStuff; it is null before that method first runs.
     */
    private HashMap<String, Object> dayData;
    private List<String> weekdays;
    private Bitmap arrowup, arrowdown;
    private DateTimeFormatter timeFormatter, timeFormatterWithout00, dateFormatterForTasksToDisplay, dateFormatterForTasks, dueDateFormatter;

    public int currentWeek = 1;
    public int dayOfWeek;
    public boolean checkIf24Hour;
    public int cutOutHeight = 0;
    public String iapPrice;

    /**
     * Pairs of display name and hex colour. gradientColorForCellStuff reads entry [i][1] for a
     * class's colour index, so stored indexes depend on this order.
     */
    private final String[][] colorsArray = {{"Coral", "#e14f59"}, {"Crimson", "#c30026"}, {"Vermilion", "#db2c00"}, {"Orange", "#e15a00"}, {"Amber", "#e78604"}, {"Green", "#379d0f"}, {"Teal", "#00a48f"}, {"Cyan", "#0099c3"}, {"Blue", "#0079e1"}, {"Navy", "#0046b9"}, {"Indigo", "#4c21b7"}, {"Purple", "#8208ac"}, {"Pink", "#d1277e"}, {"Graphite", "#55575b"}, {"Olive", "#7e7a69"}, {"Slate", "#6e788e"}, {"Plum", "#49273F"}, {"Black", "#0e0e0e"}};

    public void init(Context context) {
        applicationContext = context;
        preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
        checkIf24Hour = DateFormat.is24HourFormat(context);
        // These patterns follow the 24-hour setting read just above, so a later change to that
        // setting takes effect only on the next init.
        timeFormatter = DateTimeFormatter.ofPattern(checkIf24Hour ? "H:mm" : "h:mm a");
        timeFormatterWithout00 = DateTimeFormatter.ofPattern(checkIf24Hour ? "H:mm" : "h a");
        dateFormatterForTasksToDisplay = DateTimeFormatter.ofPattern(checkIf24Hour ? "EEE, MMM d'\n'H:mm" : "EEE, MMM d'\n'h:mm a");
        dateFormatterForTasks = DateTimeFormatter.ofPattern("EEE, MMM d, yyyy");
        dueDateFormatter = DateTimeFormatter.ofPattern(checkIf24Hour ? "EEE d MMM, H:mm" : "EEE d MMM, h:mm a");

        // Index 0 of the weekday array is empty; removing it puts Sunday at 0.
        weekdays = new ArrayList<>(Arrays.asList(new DateFormatSymbols().getWeekdays()));
        weekdays.remove(0);
        dayOfWeekStuff();
        currentWeek = 1;

        // Cleared before loading so that a missing, unreadable or non-HashMap file leaves an empty
        // store.
        myData = null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), MY_DATABASE)))) {
            myData = (HashMap<String, Object>) in.readObject();
        } catch (Exception e) {
            // On a first run there is no file, so the code lands here and goes on with an empty
            // store.
            System.out.println("No stored data: " + e);
        }
        if (myData == null) {
            myData = new HashMap<>();
        }
        // Makes sure all three lists exist, so later code can cast and iterate them without null
        // checks, even when a loaded store lacks one of them.
        myData.putIfAbsent("myclasses", new ArrayList<MyClass>());
        myData.putIfAbsent("mytasks", new ArrayList<MyTask>());
        myData.putIfAbsent("customcategories", new ArrayList<MyClassSuperClass>());

        // addGradient reads its colours through applicationContext, so this must run after that
        // field is set above.
        arrowup = addGradient(BitmapFactory.decodeResource(context.getResources(), R.drawable.arrowup));
        arrowdown = addGradient(BitmapFactory.decodeResource(context.getResources(), R.drawable.arrowdown));
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public SharedPreferences.Editor getEditor() {
        return editor;
    }

    public HashMap<String, Object> getMyData() {
        return myData;
    }

    public HashMap<String, Object> getDayData() {
        return dayData;
    }

    public List<String> getWeekdays() {
        return weekdays;
    }

    /**
     * Today's index, 0 for Sunday.
     */
    public void dayOfWeekStuff() {
        // threeten numbers Monday 1 to Sunday 7; % 7 turns Sunday into 0 and leaves Monday to
        // Saturday as 1 to 6, matching the order of the weekdays list.
        dayOfWeek = LocalDate.now().getDayOfWeek().getValue() % 7;
    }

    public DateTimeFormatter getTimeFormatter() {
        return timeFormatter;
    }

    public DateTimeFormatter getTimeFormatterWithout00() {
        return timeFormatterWithout00;
    }

    public DateTimeFormatter getDateFormatterForTasksToDisplay() {
        return dateFormatterForTasksToDisplay;
    }

    public DateTimeFormatter getDateFormatterForTasks() {
        return dateFormatterForTasks;
    }

    public DateTimeFormatter getDueDateFormatter() {
        return dueDateFormatter;
    }

    public String[][] getColorsArray() {
        return colorsArray;
    }

    public Bitmap getArrowup() {
        return arrowup;
    }

    public Bitmap getArrowdown() {
        return arrowdown;
    }

    public void gradientColorForCellStuff(View view, int classColor) {
        // classColor must be a valid index into colorsArray, 0 to 17.
        view.setBackgroundColor(Color.parseColor(colorsArray[classColor][1]));
    }

    public static int dpToPx(int dp) {
        // Uses the system display metrics instead of a context, so it works before init; for
        // example, 100 dp at density 2.75 gives 275.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Paints the opaque shape of an icon with the app's vertical start-to-end gradient.
     */
    public static Bitmap addGradient(Bitmap src) {
        // Needs init to have run, because the gradient colours are resolved through the stored
        // application context.
        Context context = getInstance().applicationContext;
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, src.getHeight(), ContextCompat.getColor(context, R.color.startGradientColor), ContextCompat.getColor(context, R.color.endGradientColor), Shader.TileMode.CLAMP));
        // SRC_IN keeps the gradient only where the copied icon is opaque, so transparent pixels
        // stay transparent and the icon's own colours are replaced.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawRect(0, 0, src.getWidth(), src.getHeight(), paint);
        return result;
    }

    public int getStatusBarHeight() {
        return systemDimension("status_bar_height");
    }

    public int getNavBarHeight(Context context) {
        return getNavBarHeight(context, false);
    }

    /**
     * In landscape the bar stands at the side, so its width is what the layout makes room for,
     * unless portrait asks for the portrait height.
     */
    public int getNavBarHeight(Context context, boolean portrait) {
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return systemDimension(landscape && !portrait ? "navigation_bar_width" : "navigation_bar_height");
    }

    private int systemDimension(String name) {
        int id = Resources.getSystem().getIdentifier(name, "dimen", "android");
        // Returns 0 when the platform has no such dimension, so callers add no padding instead of
        // failing.
        return id > 0 ? Resources.getSystem().getDimensionPixelSize(id) : 0;
    }

    public static void showError(String message, Activity activity) {
        new AlertDialog.Builder(activity, R.style.Theme_Dialog).setMessage(message).setPositiveButton("OK", null).show();
    }

    public static void showNotificationNotAllowedError(Activity activity) {
        showError("Notifications are turned off for this app. Turn them on in the system settings to get reminders.", activity);
    }

    public static String getRealPathFromURI(Context context, Uri uri) {
        // Asks the content provider for the DATA column. If no cursor, no row or an exception
        // comes back, the URI's own path is returned instead.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            System.out.println("No path for " + uri + ": " + e);
        }
        return uri.getPath();
    }

    /**
     * Writes the classes, tasks and custom categories to the files dir; init reads them back.
     */
    public void cacheStuff() {
        writeObject(MY_DATABASE, myData);
    }

    private void writeObject(String fileName, Serializable object) {
        // Overwrites the whole file each time; failures are printed and not thrown.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(applicationContext.getFilesDir(), fileName)))) {
            out.writeObject(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the day data: for each week "1".."countOfWeeks" and day "0".."6" the rows of the
     * classes held then, by start time, and under "tasks" every task with its class or category.
     */
    public void updateDayDataStuff(Context context, UpdateDayDataStuffListener listener) {
        // The lists are read live from the store, so the caller must change myData before calling
        // this method.
        List<MyClass> classes = (List<MyClass>) myData.get("myclasses");
        List<MyTask> tasks = (List<MyTask>) myData.get("mytasks");
        HashMap<String, Object> newDayData = new HashMap<>();
        // Weeks run from 1 to countOfWeeks (4 unless set) and days from 0 (Sunday) to 6; both are
        // used as string keys in the map.
        for (int week = 1; week <= preferences.getInt("countOfWeeks", 4); week++) {
            HashMap<String, Object> days = new HashMap<>();
            for (int day = 0; day < 7; day++) {
                ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
                for (MyClass myClass : classes) {
                    for (ClassVariation variation : myClass.getClassVariations()) {
                        // A variation gives one row for each week and day on which it is held, so
                        // two variations of one class on the same day give two rows.
                        if (variation.getArrayOfWeeks().contains(week) && variation.getArrayOfDays().contains(day)) {
                            HashMap<String, Object> row = new HashMap<>();
                            row.put("class", myClass);
                            row.put("variation", variation);
                            // Each row gets its own new list of the tasks that the class's
                            // predicate selects.
                            row.put("tasks", new ArrayList<Object>(Collections2.filter(tasks, MyTask.getTaskPredicate(myClass))));
                            rows.add(row);
                        }
                    }
                }
                Collections.sort(rows, new Comparator<HashMap<String, Object>>() {
                    @Override
                    public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
                        return ((ClassVariation) a.get("variation")).getStartsAt().compareTo(((ClassVariation) b.get("variation")).getStartsAt());
                    }
                });
                // A gap between the latest end so far and the next start is shown as a break.
                LocalTime latestEnd = null;
                for (HashMap<String, Object> row : rows) {
                    ClassVariation variation = (ClassVariation) row.get("variation");
                    if (latestEnd != null && variation.getStartsAt().isAfter(latestEnd)) {
                        row.put("breakTime", breakText(Duration.between(latestEnd, variation.getStartsAt())));
                    }
                    // Tracking the latest end so far, instead of the previous row's end, keeps
                    // overlapping classes from producing a false break. Example: 9:00–11:00, then
                    // 9:30–10:00, then a class at 11:15. latestEnd stays 11:00, so only the third
                    // row gets a 15 min break.
                    if (latestEnd == null || variation.getEndsAt().isAfter(latestEnd)) {
                        latestEnd = variation.getEndsAt();
                    }
                }
                days.put(Integer.toString(day), rows);
            }
            newDayData.put(Integer.toString(week), days);
        }

        // Classes come first, then custom categories. If more than one matches a task's
        // identifier, the last one wins because the loop does not stop at a match; a task with no
        // match has no "class" key.
        List<MyClassSuperClass> categories = new ArrayList<MyClassSuperClass>(classes);
        categories.addAll((List<MyClassSuperClass>) myData.get("customcategories"));
        ArrayList<HashMap<String, Object>> taskRows = new ArrayList<>();
        for (MyTask task : tasks) {
            HashMap<String, Object> row = new HashMap<>();
            row.put("task", task);
            for (MyClassSuperClass category : categories) {
                if (category.getClassUniqueIdentifier().equals(task.getClassUniqueIdentifier())) {
                    row.put("class", category);
                }
            }
            taskRows.add(row);
        }
        newDayData.put("tasks", taskRows);
        // Replaced as a whole after building, so getDayData never returns a half-built map from
        // this method.
        dayData = newDayData;

        // Saved to its own file for the widget, whose list view is then told to reload.
        writeObject(MY_WIDGET_DATABASE, dayData);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(applicationContext);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(applicationContext, MyWidget.class)), R.id.mylistview);
        // Reminders are rescheduled on every rebuild, so any edit to classes or tasks also updates
        // them.
        notificationStuff();
        EventBus.getDefault().post(new Notification("refreshData"));
        if (listener != null) {
            listener.finishedUpdated();
        }
    }

    private static String breakText(Duration duration) {
        long hours = duration.toHours();
        long minutes = duration.toMinutes() % 60;
        // For example, 75 minutes gives "1 hr 15 min break" and 60 gives "1 hr break"; a gap of
        // under a minute gives just "break".
        return (hours > 0 ? hours + " hr " : "") + (minutes > 0 ? minutes + " min " : "") + "break";
    }

    /**
     * Cancels the reminders set before, then sets one for the next time of each class variation
     * day and each coming task whose reminder is on.
     */
    public void notificationStuff() {
        AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        // Cancels ids 0 up to numberOfReminders − 1 from the last run. An alarm's PendingIntent is
        // matched by request code and intent target, not by extras, so this bare intent finds each
        // earlier alarm.
        for (int id = 0; id < preferences.getInt("numberOfReminders", 0); id++) {
            alarmManager.cancel(PendingIntent.getBroadcast(applicationContext, id, new Intent(applicationContext, NotificationPublisher.class), 0));
        }
        // Ids count up across both classes and tasks, so each alarm gets its own request code; the
        // final count is saved for the next cancel.
        int id = 0;
        LocalDateTime now = LocalDateTime.now();
        for (MyClass myClass : (List<MyClass>) myData.get("myclasses")) {
            for (ClassVariation variation : myClass.getClassVariations()) {
                if (!variation.isReminder()) {
                    continue;
                }
                String title = TextUtils.isEmpty(variation.getVariationTitle()) ? myClass.getClassTitle() : myClass.getClassTitle() + " \u2022 " + variation.getVariationTitle();
                String text = variation.getStartsAt().format(timeFormatter) + " - " + variation.getEndsAt().format(timeFormatter) + (TextUtils.isEmpty(variation.getRoom()) ? "" : ", " + variation.getRoom());
                for (Integer day : variation.getArrayOfDays()) {
                    // nextOrSame gives today or the next matching weekday; day 0 maps to Sunday
                    // and 1 to 6 map to Monday to Saturday. Example: on a Wednesday at 10:00, a
                    // Wednesday 9:00 class with a 10-minute reminder gives 8:50 today. That time
                    // has passed, so it moves one week on.
                    LocalDateTime time = now.toLocalDate().with(TemporalAdjusters.nextOrSame(day == 0 ? DayOfWeek.SUNDAY : DayOfWeek.of(day)))
                            .atTime(variation.getStartsAt()).minusMinutes(variation.getReminderHowManyMinutesBefore());
                    if (!time.isAfter(now)) {
                        time = time.plusWeeks(1);
                    }
                    setReminder(alarmManager, id++, time, title, text, variation.isVibrate(), variation.isSoundNoSound());
                }
            }
        }
        for (MyTask task : (List<MyTask>) myData.get("mytasks")) {
            // Archived tasks and tasks whose due time has passed get no alarm.
            if (task.isReminder() && !task.isCheckIfArchived() && task.getDueDate().isAfter(now)) {
                setReminder(alarmManager, id++, task.getDueDate(), task.getTaskTitle(), "Due " + task.getDueDate().format(timeFormatter), task.isVibrate(), task.isSoundNoSound());
            }
        }
        editor.putInt("numberOfReminders", id);
        editor.apply();
    }

    private void setReminder(AlarmManager alarmManager, int id, LocalDateTime time, String title, String text, boolean vibrate, boolean sound) {
        // On Android 8+ the channel decides vibration and sound, so each combination has its own.
        String channelId = "reminders" + (vibrate ? "_vibrate" : "") + (sound ? "_sound" : "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Reminders", NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(vibrate);
            if (!sound) {
                channel.setSound(null, null);
            }
            // Creating a channel that already exists does not change its vibration or sound, which
            // is why each vibrate/sound pair needs its own id.
            applicationContext.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // The notification is built now and carried inside the broadcast intent sent to
        // NotificationPublisher when the alarm fires; tapping it opens MainActivity.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, channelId)
                .setSmallIcon(R.drawable.reminder)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(applicationContext, 0, new Intent(applicationContext, MainActivity.class), 0))
                .setVibrate(vibrate ? new long[]{0, 300, 200, 300} : null)
                .setSound(sound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null);
        Intent intent = new Intent(applicationContext, NotificationPublisher.class);
        intent.putExtra("mynotification", builder.build());
        intent.putExtra("mynotificationid", id);
        long millis = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // FLAG_UPDATE_CURRENT with the id as request code replaces the extras of an earlier
        // PendingIntent with the same id, so each run reuses the same slots.
        alarmManager.set(AlarmManager.RTC_WAKEUP, millis, PendingIntent.getBroadcast(applicationContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public boolean checkIfPro() {
        // Premium only when the stored product id equals the app's own product id string; with no
        // purchase stored, the value is null and the result is false.
        return applicationContext.getString(R.string.productid).equals(preferences.getString("purchasedProductId", null));
    }

    /**
     * Records a completed purchase of productId; only the app's product unlocks premium.
     */
    public void setPRO(String productId) {
        editor.putString("purchasedProductId", productId);
        editor.apply();
    }

    public void sendFeedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // Only the subject is filled in; the bare mailto: leaves the recipient for the user's mail
        // app to fill.
        intent.putExtra(Intent.EXTRA_SUBJECT, "School Timetable feedback (version " + BuildConfig.VERSION_NAME + ", build " + BuildConfig.VERSION_CODE + ")");
        activity.startActivity(intent);
    }

    public void openURL(Activity activity, String url) {
        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            url = "http://" + url;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void sendEmail(Activity activity, String email) {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
    }

    /**
     * Calls at once when CALL_PHONE is granted, else asks for it; MainActivity hears the answer.
     */
    public void makeCallIfAllowed(Activity activity, String number) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
        } else {
            // Request code 1 is what the permission result handler receives; this method does not
            // keep the number.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 1);
        }
    }

    /**
     * Builds the class row's popup anchored at the name label, with edit, add task and delete
     * entries, then one entry per link found in descriptionLabel.
     */
    public static void showClassRowmenu(final ViewGroup parent, final MyRowInterface myRowInterface, TextView nameLabel, TextView descriptionLabel, final MyClass myClass) {
        final Context context = parent.getContext();
        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(context, R.style.MyPopupMenu), nameLabel);
        popup.getMenu().add("Edit Class").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The edit screen gets a serialized copy rather than the stored object.
                context.startActivity(new Intent(context, NewClassActivity.class).putExtra("myClass", SerializationUtils.clone(myClass)));
                return true;
            }
        });
        popup.getMenu().add("Add Task").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The free limit of the main screen's add button holds here too.
                if (!getInstance().checkIfPro() && ((List) getInstance().getMyData().get("mytasks")).size() >= FREE_OBJECTS_COUNT) {
                    context.startActivity(new Intent(context, IAPActivity.class));
                } else {
                    context.startActivity(new Intent(context, NewTaskActivity.class).putExtra("classUniqueIdentifier", myClass.getClassUniqueIdentifier()));
                }
                return true;
            }
        });
        popup.getMenu().add("Delete Class").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Deleting a class also removes every task its predicate selects. No adapter is
                // passed, so only the save, the rebuild and its refresh event follow.
                confirmDelete(context, "This will delete class \"" + myClass.getClassTitle() + "\" as well as all tasks associated with it.", new Runnable() {
                    @Override
                    public void run() {
                        ((List<MyClass>) getInstance().getMyData().get("myclasses")).remove(myClass);
                        ((List<MyTask>) getInstance().getMyData().get("mytasks")).removeAll(Collections2.filter((List<MyTask>) getInstance().getMyData().get("mytasks"), MyTask.getTaskPredicate(myClass)));
                    }
                }, null);
                return true;
            }
        });
        addLinkItems(popup, myRowInterface, descriptionLabel);
        popup.show();
    }

    /**
     * Like the class menu, but with an archive toggle in place of add task; sectioningAdapter is
     * told to rebind after an archive or a delete.
     */
    public static void showTaskRowmenu(final ViewGroup parent, final MyRowInterface myRowInterface, TextView nameLabel, TextView descriptionLabel, final MyTask myTask, final SectioningAdapter sectioningAdapter, boolean checkIfFromSearchScreen) {
        final Context context = parent.getContext();
        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(context, R.style.MyPopupMenu), nameLabel);
        popup.getMenu().add("Edit Task").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                context.startActivity(new Intent(context, NewTaskActivity.class).putExtra("myTask", SerializationUtils.clone(myTask)));
                return true;
            }
        });
        popup.getMenu().add(myTask.isCheckIfArchived() ? "Unarchive Task" : "Archive Task").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Search rows hold copies, so the stored task is looked up by its identifier.
                List<MyTask> tasks = (List<MyTask>) getInstance().getMyData().get("mytasks");
                boolean archived = !myTask.isCheckIfArchived();
                // indexOf finds the stored task by equals, so the stored object is updated. The
                // row's own object is set too, so it shows the new state at once.
                tasks.get(tasks.indexOf(myTask)).setCheckIfArchived(archived);
                myTask.setCheckIfArchived(archived);
                // Saves, rebuilds the day data, then rebinds the list, in the same order
                // confirmDelete uses.
                getInstance().cacheStuff();
                getInstance().updateDayDataStuff(context, null);
                sectioningAdapter.notifyAllSectionsDataSetChanged();
                return true;
            }
        });
        popup.getMenu().add("Delete Task").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                confirmDelete(context, "This will delete task \"" + myTask.getTaskTitle() + "\".", new Runnable() {
                    @Override
                    public void run() {
                        ((List<MyTask>) getInstance().getMyData().get("mytasks")).remove(myTask);
                    }
                }, sectioningAdapter);
                return true;
            }
        });
        addLinkItems(popup, myRowInterface, descriptionLabel);
        popup.show();
    }

    /**
     * Nothing changes unless Delete is pressed. Delete runs the removal, saves, rebuilds the day
     * data and, if an adapter was given, rebinds it; Cancel changes nothing.
     */
    private static void confirmDelete(final Context context, String message, final Runnable delete, final SectioningAdapter sectioningAdapter) {
        new AlertDialog.Builder(context, R.style.Theme_Dialog)
                .setTitle("Confirm Delete?")
                .setMessage(message)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete.run();
                        getInstance().cacheStuff();
                        getInstance().updateDayDataStuff(context, null);
                        if (sectioningAdapter != null) {
                            sectioningAdapter.notifyAllSectionsDataSetChanged();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * One entry for each web address, e-mail address and phone number in the label's text.
     */
    private static void addLinkItems(PopupMenu popup, final MyRowInterface myRowInterface, TextView descriptionLabel) {
        // With no label or empty text, the menu gets no link entries.
        if (descriptionLabel == null || TextUtils.isEmpty(descriptionLabel.getText())) {
            return;
        }
        SpannableString text = new SpannableString(descriptionLabel.getText().toString());
        // Linkify marks matches as URLSpans, and e-mail and phone matches carry mailto: and tel:
        // URLs; that prefix decides each entry's title and action.
        Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            // The entry shows and passes on the text as written in the label, not the span URL, so
            // the callbacks get, for example, an address without mailto:.
            final String found = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            final String url = span.getURL();
            String title = url.startsWith("mailto:") ? "Email " + found : url.startsWith("tel:") ? "Call " + found : "Open " + found;
            popup.getMenu().add(title).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (url.startsWith("mailto:")) {
                        myRowInterface.sendEmail(found);
                    } else if (url.startsWith("tel:")) {
                        myRowInterface.makeCall(found);
                    } else {
                        myRowInterface.openURL(found);
                    }
                    return true;
                }
            });
        }
    }
}
