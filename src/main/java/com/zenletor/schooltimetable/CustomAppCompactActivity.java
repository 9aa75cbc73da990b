/*
 * Base activity that hides the soft keyboard each time it pauses, using the content view's window
 * token, so subclasses get this by extending it.
 */
package com.zenletor.schooltimetable;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

public class CustomAppCompactActivity extends AppCompatActivity {

    @Override
    protected void onPause() {
        super.onPause();

        // hide the keyboard
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // only when the content view is still there
        if (findViewById(android.R.id.content) != null) {
            keyboard.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
        }
    }

}
