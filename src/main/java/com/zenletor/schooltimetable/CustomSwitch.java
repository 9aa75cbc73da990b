/*
 * A Switch that stores the listener last passed to setOnCheckedChangeListener and returns it from
 * a getter, which the platform Switch does not offer. A caller can therefore read the current
 * listener back, for example to detach it around a programmatic setChecked and then reattach the
 * same one.
 */
package com.zenletor.schooltimetable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

public class CustomSwitch extends Switch {

    /**
     * Null until a listener is set, and null again after setOnCheckedChangeListener(null).
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public CustomSwitch(Context context) {
        super(context);
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return onCheckedChangeListener;
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        // Stored before the super call, so the getter always reports the listener the platform
        // holds.
        this.onCheckedChangeListener = onCheckedChangeListener;
        super.setOnCheckedChangeListener(onCheckedChangeListener);
    }
}
