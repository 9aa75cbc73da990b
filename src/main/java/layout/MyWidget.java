/*
 * Runs a home-screen timetable widget whose selection state lives in the "MyPreferences" shared
 * preferences: a chosen week, a chosen day and the last widget id. Widget lifecycle callbacks
 * reset the week to 1 and the day to today. Taps on week or day buttons come back as broadcasts
 * whose action string names the button, and onReceive stores that choice. It then tells the
 * WidgetService-backed list to reload and rebuilds the widget through updateAppWidget, which reads
 * the stored selection to highlight one week and one day button.
 */
package layout;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RemoteViews;

import com.zenletor.schooltimetable.MainActivity;
import com.zenletor.schooltimetable.R;
import com.zenletor.schooltimetable.WidgetService;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.threeten.bp.LocalDateTime;

/**
 * Implementation of App Widget functionality.
 */
public class MyWidget extends AppWidgetProvider {


    /**
     * Stores the id because button broadcasts carry no widget id; onReceive reads it back, so only
     * the most recently updated widget is refreshed after a tap.
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences sp = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("widget_appWidgetId", appWidgetId);
        spe.apply();

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.my_widget);

        Intent openAppIntent = new Intent(context, MainActivity.class);
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, openAppIntent, 0);
        views.setOnClickPendingIntent(R.id.fab, openAppPendingIntent);

        // addView appends, so without clearing first every refresh would add another full row of
        // buttons.
        views.removeAllViews(R.id.mySegmentedView);
        views.removeAllViews(R.id.myDaySegmentedView);
        weekButtonsStuff(context, views);
        dayButtonsStuff(context, views);

        Intent intent = new Intent(context, WidgetService.class);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(appWidgetId, R.id.mylistview, intent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private void weekButtonsStuff(Context context, RemoteViews views) {
        // With the default countOfWeeks of 4 this builds five buttons, W1 to W4 at i 1 to 4 and
        // Tasks at i 5.
        int numberOfButtons = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("countOfWeeks", 4) + 1;
        for (int i = 1; i <= numberOfButtons; i++) {
            RemoteViews subView = new RemoteViews(context.getPackageName(), R.layout.remote_view_button);
            String label;
            // Tasks is highlighted when widget_currentWeek equals this count, which onReceive
            // stores for it.
            if (i == numberOfButtons) {
                label = "Tasks";
            } else {
                label = "W" + i;
            }
            subView.setTextViewText(R.id.mySegment, label);

            views.addView(R.id.mySegmentedView, subView);

            // The action is the button label, for example "W3" or "Tasks", which onReceive parses
            // to tell the buttons apart.
            Intent intent = new Intent(context, getClass());
            intent.setAction(label);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent, 0);
            subView.setOnClickPendingIntent(R.id.mySegment, pendingIntent);
            // Exactly one week button is highlighted, the one whose i equals the stored week,
            // which defaults to 1.
            if (i == context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("widget_currentWeek", 1)) {
                subView.setInt(R.id.mySegment, "setBackgroundResource", R.drawable.gradientbutton);
                subView.setTextColor(R.id.mySegment, Color.parseColor("#FFFFFF"));
            } else {
                subView.setInt(R.id.mySegment, "setBackgroundResource", 0);
                subView.setTextColor(R.id.mySegment, context.getResources().getColor(R.color.colorAccent));
            }
        }

    }

    private void dayButtonsStuff(Context context, RemoteViews views) {
        // getWeekdays is indexed by Calendar constants with index 0 unused and Sunday at 1, so
        // after removing index 0 the list runs Sunday to Saturday at 0 to 6, labelled by their
        // first two letters in the default locale.
        DateFormatSymbols dfs = new DateFormatSymbols();
        List<String> days = new LinkedList<>(Arrays.asList(dfs.getWeekdays()));
        days.remove(0);
        for (int i = 0; i < days.size(); i++) {
            RemoteViews subView = new RemoteViews(context.getPackageName(), R.layout.remote_view_button_day);
            subView.setTextViewText(R.id.mySegment, days.get(i).substring(0, 2));

            views.addView(R.id.myDaySegmentedView, subView);

            Intent intent = new Intent(context, getClass());
            // Actions run "D0" to "D6", with D0 as Sunday, matching the numbering that
            // dayAndWeekStuff stores.
            intent.setAction("D" + i);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent, 0);
            subView.setOnClickPendingIntent(R.id.mySegment, pendingIntent);
            if (i == context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getInt("widget_currentDay", 0)) {
                subView.setInt(R.id.mySegment, "setBackgroundResource", R.drawable.gradientbutton);
                subView.setTextColor(R.id.mySegment, Color.parseColor("#FFFFFF"));
            } else {
                subView.setInt(R.id.mySegment, "setBackgroundResource", 0);
                subView.setTextColor(R.id.mySegment, context.getResources().getColor(R.color.colorAccent));
            }
        }

    }

    /**
     * Resets the selection once, then rebuilds each widget id it is given.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        dayAndWeekStuff(context);
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        dayAndWeekStuff(context);
    }

    /**
     * getValue is ISO numbering, Monday 1 to Sunday 7, so Monday to Saturday already match their
     * day-button index, for example Wednesday 3 is the fourth button.
     */
    private void dayAndWeekStuff(Context context) {
        // Sunday (7) maps to index 0
        int today = LocalDateTime.now().getDayOfWeek().getValue();
        if (today == 7) today = 0;
        SharedPreferences sp = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("widget_currentWeek", 1);
        spe.putInt("widget_currentDay", today);
        spe.putInt("widget_actualDay", today);
        spe.apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate and the other
        // callbacks, so an update broadcast resets the selection both there and in the branch
        // below.
        super.onReceive(context, intent);

        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            dayAndWeekStuff(context);
        } else if (intent.getAction().startsWith("W") && intent.getAction().length() == 2 || intent.getAction().equals("Tasks")) {
            SharedPreferences sp = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();

            // Tasks is stored as countOfWeeks plus one, the same index weekButtonsStuff gives the
            // Tasks button, so that button becomes the highlighted one.
            if (intent.getAction().equals("Tasks")) {
                spe.putInt("widget_currentWeek", sp.getInt("countOfWeeks", 4) + 1);
            } else {
                // Character.getNumericValue reads the single digit, so "W3" stores 3; the length
                // check of 2 limits this branch to W1 to W9.
                spe.putInt("widget_currentWeek", Character.getNumericValue(intent.getAction().charAt(1)));
            }
            spe.apply();
        } else if (intent.getAction().startsWith("D") && intent.getAction().length() == 2) {
            SharedPreferences sp = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();

            // Reads the digit of "D0" to "D6", so "D4" stores 4 and highlights the fifth day
            // button.
            spe.putInt("widget_currentDay", Character.getNumericValue(intent.getAction().charAt(1)));

            spe.apply();
        }

        // Runs after every broadcast, matched or not, using the stored id, or 0 if none was
        // stored.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        SharedPreferences sp = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        int widgetId = sp.getInt("widget_appWidgetId", 0);
        // The list is told to reload before the views are rebuilt, so WidgetService can produce
        // rows for the newly chosen week or day.
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.mylistview);
        updateAppWidget(context, appWidgetManager, widgetId);
    }

    /**
     * Leaves the stored selection and widget id in the preferences.
     */
    @Override
    public void onDisabled(Context context) {
    }
}
