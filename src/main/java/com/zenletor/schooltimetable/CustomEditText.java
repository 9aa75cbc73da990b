/*
 * An EditText that tracks one TextWatcher added through addTextChangedListener, and removes it
 * before each new one is added, so repeated calls replace the watcher instead of stacking several.
 */
package com.zenletor.schooltimetable;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText {

    private TextWatcher textWatcher;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only the tracked watcher is removed. With none tracked this does nothing, so a second call
     * has no further effect.
     */
    public void removetextWatchers() {
        if (textWatcher != null) {
            this.removeTextChangedListener(textWatcher);
            textWatcher = null;
        }
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        // Clearing first means at most one watcher added through this method is attached at any
        // time.
        removetextWatchers();
        textWatcher = watcher;
        super.addTextChangedListener(watcher);
    }
}
