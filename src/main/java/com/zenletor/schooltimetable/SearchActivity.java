/*
 * Shows a search screen that filters the shared timetable data by the text in the search field.
 * Each refilter deep-copies the day data from Singleton, so removals never touch the shared copy.
 * Entries are kept only if one of their text fields contains at least one space-separated term.
 * The result is wrapped in a new SearchAdapter. Refiltering happens on creation, on every edit, on
 * the keyboard's search action and on a "refreshData" EventBus notification. The activity
 * registers for those events after the first filter in onCreate and unregisters in onDestroy.
 */
package com.zenletor.schooltimetable;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.compatqual.NullableDecl;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SearchActivity extends CustomAppCompactActivity {

    RecyclerView recyclerView;
    SearchAdapter searchAdapter;
    private EditText searchLabel;
    private HashMap<String, Object> filteredDayData;
    private int weekCount;

    /**
     * EventBus delivers on the posting thread by default, and filterStuff replaces the
     * RecyclerView adapter, so the work is posted to the UI thread. Only a name equal to
     * "refreshData" (ignoring case) triggers a refilter; other notifications are only printed.
     */
    @Subscribe
    public void onMessageEvent(Notification notification) {
        System.out.println("Notification: " + notification.getName());
        if (notification.getName().equalsIgnoreCase("refreshData")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    filterStuff();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering before the superclass teardown stops refresh events from reaching a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        ((ImageButton)findViewById(R.id.backbutton)).setImageBitmap(Singleton.addGradient(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.back)));
        ((ImageButton)findViewById(R.id.backbutton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Mutating and cloning the drawable keeps the color filter below from tinting other users
        // of the same search icon resource.
        Drawable myDrawable = getDrawable(R.drawable.search).mutate().getConstantState().newDrawable();
        // setCompoundDrawables draws with the drawable's own bounds, so the icon is sized here to
        // a square the size of the notes font.
        myDrawable.setBounds(0, 0, (int) getResources().getDimension(R.dimen.notesLabelFontSize), (int) getResources().getDimension(R.dimen.notesLabelFontSize));
        myDrawable.setColorFilter(ContextCompat.getColor(this, R.color.placeholderColor), PorterDuff.Mode.MULTIPLY);
        ((EditText)findViewById(R.id.searchLabel)).setCompoundDrawables(myDrawable, null, null, null);
        recyclerView = findViewById(R.id.mylistview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchLabel = findViewById(R.id.searchLabel);
        searchLabel.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action refilters and hides the keyboard; returning false for
                // other actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    filterStuff();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        searchLabel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Refiltering after every edit keeps the list in step with the text, at the cost
                // of a fresh clone and adapter per keystroke.
                filterStuff();
            }
        });

        SharedPreferences pref = Singleton.getInstance().getPreferences();
        // The week count bounds the class-removal loop and is passed on to the adapter; it
        // defaults to 4 when the preference is unset.
        weekCount = pref.getInt("countOfWeeks", 4);

        // Filtering before registering means the list exists before any refresh notification can
        // arrive.
        filterStuff();
        EventBus.getDefault().register(this);

        // When the field starts empty, it takes focus and the soft keyboard is forced open so
        // typing can begin at once.
        if (TextUtils.isEmpty(((EditText)findViewById(R.id.searchLabel)).getText().toString())){
            ((EditText)findViewById(R.id.searchLabel)).requestFocus();
            InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Returns true on the first term found anywhere in inputStr, ignoring case. For example,
     * "Mathematics" with terms {"bio", "mat"} matches on "mat". An empty term array gives false,
     * and a null inputStr never matches.
     */
    public static boolean stringContainsItemFromList(String inputStr, String[] items) {
        for (int i = 0; i < items.length; i++) {
            if (StringUtils.containsIgnoreCase(inputStr, items[i])) {
                return true;
            }
        }
        return false;
    }

    private void filterStuff(){
        // The serialization clone is a deep copy, so the removals below do not alter Singleton's
        // data.
        filteredDayData = SerializationUtils.clone(Singleton.getInstance().getDayData());

        // An empty query keeps every task and class.
        if (!TextUtils.isEmpty(searchLabel.getText().toString())){
            // Terms are split on spaces and matched with OR. Leading, trailing and consecutive
            // spaces produce no empty terms.
            String[] searchstrings = StringUtils.split(searchLabel.getText().toString(), ' ');
            // Remove tasks that don't match
            Iterables.removeIf((ArrayList<HashMap<String, Object>>) filteredDayData.get("tasks"), new Predicate<HashMap<String, Object>>() {
                @Override
                public boolean apply(@NullableDecl HashMap<String, Object> objectObjectHashMap) {
                    MyTask task = (MyTask) objectObjectHashMap.get("task");
                    return !(stringContainsItemFromList(task.getTaskTitle(), searchstrings) || stringContainsItemFromList(task.getNotes(), searchstrings));
                }
            });
            // Remove classes that don't match
            for (int week = 1; week <= weekCount; week++) {
                for (int day = 0; day < 7 ; day++){
                    Iterables.removeIf((ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>)filteredDayData.get(Integer.toString(week))).get(Integer.toString(day)), new Predicate<HashMap<String, Object>>() {
                        @Override
                        public boolean apply(@NullableDecl HashMap<String, Object> objectObjectHashMap) {
                            MyClass mc = (MyClass) objectObjectHashMap.get("class");
                            ClassVariation c = (ClassVariation) objectObjectHashMap.get("variation");
                            // A class entry survives if any term appears in the class title, or in
                            // the variation's notes, professor, room or title.
                            return !(stringContainsItemFromList(mc.getClassTitle(), searchstrings) || stringContainsItemFromList(c.getNotes(), searchstrings) || stringContainsItemFromList(c.getProfessor(), searchstrings) ||
                                    stringContainsItemFromList(c.getRoom(), searchstrings) || stringContainsItemFromList(c.getVariationTitle(), searchstrings));
                        }
                    });
                }
            }
        }

        // Each refilter builds a new adapter. Its row callbacks forward link, email, call and
        // notification-error actions to Singleton, with this activity as the context.
        searchAdapter = new SearchAdapter(new Singleton.MyRowInterface() {
            @Override
            public void openURL(String url) {
                Singleton.getInstance().openURL(SearchActivity.this, url);
            }

            @Override
            public void sendEmail(String email) {
                Singleton.getInstance().sendEmail(SearchActivity.this, email);
            }

            @Override
            public void makeCall(String phone_no) {
                Singleton.getInstance().makeCallIfAllowed(SearchActivity.this, phone_no);
            }

            @Override
            public void showNotificationError() {
                Singleton.showNotificationNotAllowedError(SearchActivity.this);
            }
        }, findViewById(R.id.noDataView), filteredDayData, weekCount);
        recyclerView.setAdapter(searchAdapter);
    }

}
