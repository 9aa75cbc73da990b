/*
 * Lets the user create or edit one task and store it in the app's shared task list. onCreate takes
 * a MyTask from the "myTask" intent extra or makes a new one, and can stamp it with the
 * "classUniqueIdentifier" extra. It hands that same object to a NewTaskAdapter, which writes the
 * other fields into it, while the title field here writes the title. The done button needs a
 * non-empty title, then moves the task to its sorted place in the "mytasks" list held by
 * Singleton, caches, and finishes only after the day data has been rebuilt.
 */
package com.zenletor.schooltimetable;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewTaskActivity extends CustomAppCompactActivity {

    CustomRecyclerView recyclerView;
    NewTaskAdapter newTaskAdapter;

    /**
     * The one task object this screen edits. The adapter gets the same reference, so edits from
     * both places land in this object before it is saved.
     */
    private MyTask myTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_task);

        ((ImageButton)findViewById(R.id.backbutton)).setImageBitmap(Singleton.addGradient(BitmapFactory.decodeResource(getResources(), R.drawable.back)));
        ((ImageButton)findViewById(R.id.donebutton)).setImageBitmap(Singleton.addGradient(BitmapFactory.decodeResource(getResources(), R.drawable.done)));
        ((ImageButton) findViewById(R.id.backbutton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without writing to the "mytasks" list or calling cacheStuff.
                finish();
            }
        });

        Intent startingIntent = getIntent();
        if(startingIntent.hasExtra("myTask")) {
            myTask = (MyTask)startingIntent.getSerializableExtra("myTask");
        }
        // Covers both a missing extra and one that came back null, so later code can assume a
        // non-null task.
        if(myTask==null) {
            myTask = new MyTask();
        }
        // Runs after the task is chosen, so an existing task that was passed in also gets its
        // class identifier replaced.
        if(startingIntent.hasExtra("classUniqueIdentifier")) {
            myTask.setClassUniqueIdentifier((String)startingIntent.getSerializableExtra("classUniqueIdentifier"));
        }

        recyclerView = findViewById(R.id.mylistview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        newTaskAdapter = new NewTaskAdapter(new NewTaskAdapter.NewTaskInterface() {
            @Override
            public void showNotificationError() {
                Singleton.showNotificationNotAllowedError(NewTaskActivity.this);
            }
        }, myTask);
        recyclerView.setAdapter(newTaskAdapter);

        ((EditText)findViewById(R.id.taskNameLabel)).setText(myTask.getTaskTitle());
        ((EditText)findViewById(R.id.taskNameLabel)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Copies the title on every edit, so the done button reads the current text from
                // the task rather than from the view.
                myTask.setTaskTitle(editable.toString());
            }
        });

        // An empty title, as on a brand-new task, gets focus and the soft keyboard so the user can
        // type straight away.
        if(TextUtils.isEmpty(myTask.getTaskTitle())) {
            ((EditText) findViewById(R.id.taskNameLabel)).requestFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        ((ImageButton)findViewById(R.id.donebutton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String errorMessage = null;
                // Only the title is checked. An empty or null title shows the error and keeps the
                // screen open.
                if(TextUtils.isEmpty(myTask.getTaskTitle())) {
                    errorMessage = "Task name is missing!";
                }

                if(errorMessage!=null) {
                    Singleton.showError(errorMessage, NewTaskActivity.this);
                }
                else {
                    ((List<Object>) Singleton.getInstance().getMyData().get("mytasks")).remove(myTask);
                    // The task was taken out of the list just before this, so an edited task is
                    // not stored twice. The comparator then finds where it belongs, which relies
                    // on the list already being sorted by that same comparator.
                    Comparator<MyTask> taskComparator = MyTask.getTaskComparator();
                    int index = Collections.binarySearch((ArrayList<MyTask>)Singleton.getInstance().getMyData().get("mytasks"), myTask, taskComparator);
                    if (index < 0) {
                        // binarySearch returns -(insertion point) - 1 when no equal element
                        // exists, so -3 means insert at 2. A non-negative result, from another
                        // task that compares equal, inserts at that position.
                        index = -index - 1;
                    }
                    ((List<Object>) Singleton.getInstance().getMyData().get("mytasks")).add(index, myTask);

                    // Persists the reordered list before the day data is refreshed.
                    Singleton.getInstance().cacheStuff();
                    Singleton.getInstance().updateDayDataStuff(NewTaskActivity.this, new Singleton.UpdateDayDataStuffListener() {
                        @Override
                        public void finishedUpdated() {
                            // Closes only once the day data update reports that it has finished.
                            finish();
                        }
                    });
                }
            }
        });
    }
}
