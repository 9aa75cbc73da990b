/*
 * Lets the user create or edit one class. It takes a MyClass from the "myClass" intent extra or
 * starts a fresh one, and lists its variations through a NewClassAdapter. The adapter calls back
 * here to add or delete variations, open the tone picker and show help text, while a watcher
 * copies the name field into the object. Tapping done checks the title and every variation, sorts
 * weeks and days, and swaps or appends the class in the shared "myclasses" list. It then caches
 * the data and closes only after the day data has been updated.
 */
package com.zenletor.schooltimetable;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;
import org.threeten.bp.LocalTime;

public class NewClassActivity extends CustomAppCompactActivity {
    /**
     * The one object under edit. The adapter, the title watcher and the done handler all change
     * this same instance, so their edits meet here.
     */
    private MyClass myClass;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 5 pairs with startActivityForResult in showSoundPicker. The picked tone is
        // only logged and never stored on myClass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 5:
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // A null URI comes back when no tone was chosen, and then only a log line is
                    // written.
                    if (uri != null) {
                        Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                        String name = ringtone.getTitle(this);

                        System.out.println("Sound selected: " + name + " uri: " + Singleton.getRealPathFromURI(getApplicationContext(), uri));
                    } else {
                        System.out.println("No sound selected");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_class);

        ((ImageButton) findViewById(R.id.backbutton)).setImageBitmap(Singleton.addGradient(BitmapFactory.decodeResource(getResources(), R.drawable.back)));
        ((ImageButton) findViewById(R.id.donebutton)).setImageBitmap(Singleton.addGradient(BitmapFactory.decodeResource(getResources(), R.drawable.done)));

        ((ImageButton) findViewById(R.id.backbutton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewClassActivity.this.finish();
            }
        });

        Intent myIntent = getIntent();
        // When editing, the class arrives as a Serializable extra. Because of that, saving later
        // finds the stored entry by equals rather than by reference.
        if (myIntent.hasExtra("myClass")) {
            myClass = (MyClass) myIntent.getSerializableExtra("myClass");
        }

        // Covers a missing extra and an extra that holds null, so myClass is never null from here
        // on.
        if (myClass == null) {
            myClass = new MyClass();
        }

        // The activity builds the adapter and recycler view and keeps them in fields, because the
        // anonymous callbacks below reuse them.
        recyclerView = findViewById(R.id.mylistview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        newClassAdapter = new NewClassAdapter(new NewClassAdapter.NewClassInterface() {
            @Override
            public void showSoundPicker() {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                // Passing a null existing URI means the picker opens with no tone preselected.
                startActivityForResult(intent, 5);
            }

            @Override
            public void showAddVariationHelp() {
                Singleton.showError("Variation are useful if you have a very mixed up schedule with the same class at different times on different days. No need to add the same class multiple times. Simply add a variation and choose the days and time. Variation can also be used if you have a class with labs/tutorials.\n\nVariations can be given a name too!", NewClassActivity.this);
            }

            @Override
            public void showWeekHelp() {
                Singleton.showError("Weeks is useful for students who have schedules which vary week by week and then repeat after it. A month has 4 weeks and a few students have different schedules for each week of the month and then the next month, the schedule repeats again. So it’s useful for those scenarios.\n\nIf you don’t have a variable weekly schedule, then you don’t need to worry about it.", NewClassActivity.this);
            }

            @Override
            public void addVariation() {
                // SerializationUtils deep-copies the last variation, so the new one starts with
                // the same weeks and times but owns separate lists. This needs at least one
                // variation, since an empty list would make the index -1.
                ClassVariation classVariationToAdd = SerializationUtils.clone(myClass.getClassVariations().get(myClass.getClassVariations().size() - 1));
                // Gives the copy a new identifier, clears its title and empties its days. Done
                // will then reject it until the user picks at least one day.
                classVariationToAdd.setClassVariationUniqueIdentifier(UUID.randomUUID().toString());
                classVariationToAdd.setVariationTitle(null);
                classVariationToAdd.getArrayOfDays().clear();
                myClass.getClassVariations().add(classVariationToAdd);
                // Variation i lives in adapter section i + 1. So adding a third variation inserts
                // section 3 and scrolls to that header.
                newClassAdapter.notifySectionInserted(myClass.getClassVariations().size());
                recyclerView.getLayoutManager().scrollToPosition(newClassAdapter.getAdapterPositionForSectionHeader(myClass.getClassVariations().size()));
                // Every header is refreshed, because the labels shown in the other headers can
                // depend on how many variations there are.
                for (int i = 0; i < myClass.getClassVariations().size(); i++) {
                    newClassAdapter.notifySectionHeaderChanged(i + 1);
                }
            }

            @Override
            public void deleteVariation(int variationToDelete) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(NewClassActivity.this, R.style.Theme_Dialog);
                dialog.setCancelable(true);
                dialog.setTitle("Confirm Delete?")
                        .setMessage("Confirm delete Variation " + (variationToDelete + 1) + "?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The index is 0-based, while the section and the message shown to
                                // the user are 1-based. Deleting index 1 ("Variation 2") removes
                                // section 2, and later variations shift down, so their headers are
                                // redrawn.
                                myClass.getClassVariations().remove(variationToDelete);
                                newClassAdapter.notifySectionRemoved(variationToDelete + 1);
                                for (int i = 0; i < myClass.getClassVariations().size(); i++) {
                                    newClassAdapter.notifySectionHeaderChanged(i + 1);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                AlertDialog alert = dialog.create();
                // requestWindowFeature has to run before show, or the window feature can no longer
                // be changed.
                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alert.show();
            }

            @Override
            public void showNotificationError() {
                Singleton.showNotificationNotAllowedError(NewClassActivity.this);
            }
        }, myClass);
        recyclerView.setAdapter(newClassAdapter);

        ((EditText) findViewById(R.id.classNameLabel)).setText(myClass.getClassTitle());
        ((EditText) findViewById(R.id.classNameLabel)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so the done handler always reads the current text without
                // querying the field.
                myClass.setClassTitle(s.toString());
            }
        });

        ((ImageButton) findViewById(R.id.donebutton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String errorMsg = null;
                // Stops at the first failing variation, checking weeks, then days, then times. The
                // message names that variation from 1. isBefore is strict, so a start of 10:00
                // with an end of 10:00 fails as "End Time must be after Start Time".
                if (!TextUtils.isEmpty(myClass.getClassTitle())) {
                    for (int i = 0; i < myClass.getClassVariations().size(); i++) {
                        if (myClass.getClassVariations().get(i).getArrayOfWeeks().size() == 0) {
                            errorMsg = "Please select at least 1 week in variation " + (i + 1);
                            break;
                        } else if (myClass.getClassVariations().get(i).getArrayOfDays().size() == 0) {
                            errorMsg = "Please select at least 1 day in variation " + (i + 1);
                            break;
                        } else if (!myClass.getClassVariations().get(i).getStartsAt().isBefore(myClass.getClassVariations().get(i).getEndsAt())) {
                            errorMsg = "\"End Time\" must be after \"Start Time\" in variation " + (i + 1);
                            break;
                        }
                    }
                } else {
                    errorMsg = "Class name is missing!";
                }
                if (errorMsg != null) {
                    Singleton.showError(errorMsg, NewClassActivity.this);
                } else {
                    // sort weeks and days
                    for (ClassVariation classVariation : myClass.getClassVariations()) {
                        // Weeks and days are sorted in place before saving, so they are stored in
                        // ascending order.
                        Collections.sort(classVariation.getArrayOfWeeks());
                        Collections.sort(classVariation.getArrayOfDays());
                    }
                    // remove returns true only if an entry equal to myClass was in the list, which
                    // marks an edit. The add below then puts the class back at the end of the list
                    // in either case.
                    boolean doesExistAlready = ((List<MyClass>) Singleton.getInstance().getMyData().get("myclasses")).remove(myClass);
                    if (!doesExistAlready) {
                        System.out.println("Doesn't exist already!");
                        // For a new class, the end of its last variation becomes the default start
                        // for the next class, stored as nanos of the day, and one hour later
                        // becomes the default end. For example, 14:30 gives 14:30 and 15:30, while
                        // 23:30 wraps to 00:30.
                        LocalTime endTime = myClass.getClassVariations().get(myClass.getClassVariations().size() - 1).getEndsAt();
                        LocalTime newEndTime = endTime.plusHours(1);
                        Singleton.getInstance().getEditor().putLong("startTimeForNextClass", endTime.toNanoOfDay());
                        Singleton.getInstance().getEditor().putLong("endTimeForNextClass", newEndTime.toNanoOfDay()); //+1hr
                        Singleton.getInstance().getEditor().apply();
                    } else {
                        System.out.println("Exists already!");

                    }
                    ((List<MyClass>) Singleton.getInstance().getMyData().get("myclasses")).add(myClass);
                    // The data is cached before the day data is rebuilt. The activity finishes
                    // only in the listener, so the screen stays open until the update reports that
                    // it is done.
                    Singleton.getInstance().cacheStuff();
                    Singleton.getInstance().updateDayDataStuff(NewClassActivity.this, new Singleton.UpdateDayDataStuffListener() {
                        @Override
                        public void finishedUpdated() {
                            NewClassActivity.this.finish();
                        }
                    });
                }
            }
        });

        // A class with no title, such as a new one, gets focus on the name field and a forced
        // keyboard so typing can start at once.
        if (TextUtils.isEmpty(myClass.getClassTitle())) {
            ((EditText) findViewById(R.id.classNameLabel)).requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    NewClassAdapter newClassAdapter;
    CustomRecyclerView recyclerView;
}
