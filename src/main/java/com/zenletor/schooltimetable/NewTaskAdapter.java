/*
 * Shows every editable field of one task except its title as a single row in a one-section list:
 * category, the reminder, vibrate and sound switches, notes, and the due date and time buttons.
 * Each bind copies values out of the shared MyTask and attaches listeners that write user changes
 * straight back into it. The date and time buttons open picker dialogs whose results replace only
 * the date or only the time of the due date-time, then rebind the row. When system notifications
 * are off, the three switches show off and refuse to turn on, reporting through NewTaskInterface
 * instead.
 */
package com.zenletor.schooltimetable;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.threeten.bp.LocalDate;

public class NewTaskAdapter extends SectioningAdapter {

    /**
     * Callback the host screen implements to show its notifications-disabled error. It is called
     * from the switch listeners.
     */
    public interface NewTaskInterface {
        void showNotificationError();
    }

    private NewTaskInterface newTaskInterface;
    /**
     * The same object the creating screen saves, so every listener below changes what gets stored.
     */
    private MyTask myTask;

    public NewTaskAdapter(NewTaskInterface newTaskInterface, MyTask myTask) {
        this.newTaskInterface = newTaskInterface;
        this.myTask = myTask;
    }

    @Override
    public int getNumberOfSections() {
        // Exactly one section holding one item, with no header or footer: the whole form is a
        // single row.
        return 1;
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        return 1;
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        return false;
    }

    @Override
    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) {
        // Kept for onBindItemViewHolder and the picker dialogs, which need a Context from it. This
        // method must therefore run before either of them is used.
        this.parent = parent;

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_new_task, null);

        return new ItemViewHolder(view);
    }

    /**
     * Set in onCreateItemViewHolder and null until the first item view has been created.
     */
    ViewGroup parent;

    @Override
    public int getSectionItemUserType(int sectionIndex, int itemIndex) {
        return 0;
    }

    @Override
    public void onBindItemViewHolder(final ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemUserType) {
        ((TasksTaggedView)viewHolder.itemView.findViewById(R.id.categoryPicker)).setMyTask(myTask);

        // mReminderDrawable
        Drawable mReminderDrawable;
        // Calling mutate() first detaches this drawable's state from other drawables loaded from
        // the same resource, so the bounds and tint set below stay on this label's icon.
        mReminderDrawable  = parent.getContext().getDrawable(R.drawable.reminder).mutate().getConstantState().newDrawable();
        // The icon is a square the size of the label font dimension, so it matches the text
        // height. getDimension returns pixels and the int cast truncates them.
        int minReminderDrawableWidth = (int)parent.getContext().getResources().getDimension(R.dimen.newObjectLabelFontSize);
        int minReminderDrawableHeight = (int)parent.getContext().getResources().getDimension(R.dimen.newObjectLabelFontSize);
        mReminderDrawable.setBounds(0, 0, minReminderDrawableWidth, minReminderDrawableHeight);
        // MULTIPLY with the accent color tints the icon's pixels toward that color.
        mReminderDrawable.setColorFilter(ContextCompat.getColor(parent.getContext(), R.color.colorAccent), PorterDuff.Mode.MULTIPLY);

        SpannableStringBuilder reminderSpan = new SpannableStringBuilder();
        // The single space is the character the image span draws over, and the flags argument is
        // 0. The two leading spaces of the label text then separate the icon from the word.
        reminderSpan.append(" ", new VerticalImageSpan(mReminderDrawable), 0);
        reminderSpan.append("  Reminder");

        ((TextView)viewHolder.itemView.findViewById(R.id.reminderLabel)).setText(reminderSpan);
        // end mReminderDrawable

        Drawable mVibrateDrawable;
        // The vibrate label repeats the reminder steps with its own icon.
        mVibrateDrawable  = parent.getContext().getDrawable(R.drawable.vibrate).mutate().getConstantState().newDrawable();
        int minVibrateDrawableWidth = (int)parent.getContext().getResources().getDimension(R.dimen.newObjectLabelFontSize);
        int minVibrateDrawableHeight = (int)parent.getContext().getResources().getDimension(R.dimen.newObjectLabelFontSize);
        mVibrateDrawable.setBounds(0, 0, minVibrateDrawableWidth, minVibrateDrawableHeight);
        mVibrateDrawable.setColorFilter(ContextCompat.getColor(parent.getContext(), R.color.colorAccent), PorterDuff.Mode.MULTIPLY);

        SpannableStringBuilder vibrateSpan = new SpannableStringBuilder();
        vibrateSpan.append(" ", new VerticalImageSpan(mVibrateDrawable), 0);
        vibrateSpan.append("  Vibrate");

        ((TextView)viewHolder.itemView.findViewById(R.id.vibrateLabel)).setText(vibrateSpan);

        Drawable mSoundDrawable;
        // The sound label repeats the same steps with its own icon.
        mSoundDrawable  = parent.getContext().getDrawable(R.drawable.sound).mutate().getConstantState().newDrawable();
        int minSoundDrawableWidth = (int)parent.getContext().getResources().getDimension(R.dimen.newObjectLabelFontSize);
        int minSoundDrawableHeight = (int)parent.getContext().getResources().getDimension(R.dimen.newObjectLabelFontSize);
        mSoundDrawable.setBounds(0, 0, minSoundDrawableWidth, minSoundDrawableHeight);
        mSoundDrawable.setColorFilter(ContextCompat.getColor(parent.getContext(), R.color.colorAccent), PorterDuff.Mode.MULTIPLY);

        SpannableStringBuilder soundSpan = new SpannableStringBuilder();
        soundSpan.append(" ", new VerticalImageSpan(mSoundDrawable), 0);
        soundSpan.append("  Sound");

        ((TextView)viewHolder.itemView.findViewById(R.id.soundNoSoundLabel)).setText(soundSpan);

        Drawable mNotesDrawable;
        mNotesDrawable  = parent.getContext().getDrawable(R.drawable.notes).mutate().getConstantState().newDrawable();
        // The notes icon uses the notes font size dimension. It is set as a left compound drawable
        // on the edit field rather than as a span.
        int minNotesDrawableWidth = (int)parent.getContext().getResources().getDimension(R.dimen.notesLabelFontSize);
        int minNotesDrawableHeight = (int)parent.getContext().getResources().getDimension(R.dimen.notesLabelFontSize);
        mNotesDrawable.setBounds(0, 0, minNotesDrawableWidth, minNotesDrawableHeight);
        mNotesDrawable.setColorFilter(ContextCompat.getColor(parent.getContext(), R.color.colorAccent), PorterDuff.Mode.MULTIPLY);

        ((CustomEditText)viewHolder.itemView.findViewById(R.id.notesLabel)).setCompoundDrawables(mNotesDrawable, null, null, null);

        // Notifications are checked at bind time and again inside each listener, so a change to
        // the system setting between the two is seen when the switch is toggled.
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(parent.getContext());

        ((Switch) viewHolder.itemView.findViewById(R.id.reminderSwitch)).setOnCheckedChangeListener(null);
        ((Switch) viewHolder.itemView.findViewById(R.id.reminderSwitch)).setChecked(notificationManager.areNotificationsEnabled() ? myTask.isReminder() : false);
        ((Switch) viewHolder.itemView.findViewById(R.id.reminderSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The listener was cleared before setChecked above, so restoring the stored value does
            // not write back into the task. With notifications off, the switch shows off while the
            // task's own reminder value stays as it was. Turning the switch off from inside this
            // listener fires it again with false, and that call takes this same else branch.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (notificationManager.areNotificationsEnabled()) {
                    myTask.setReminder(isChecked);
                } else {
                    // Notifications are not enabled, so reset the switch and show an error
                    System.out.println("Show notification error!");
                    ((Switch) viewHolder.itemView.findViewById(R.id.reminderSwitch)).setChecked(false);
                    // Lets the host screen explain why the switch was refused. The task's value is
                    // not changed on this path.
                    newTaskInterface.showNotificationError();
                }
            }
        });

        ((Switch) viewHolder.itemView.findViewById(R.id.vibrateSwitch)).setOnCheckedChangeListener(null);
        ((Switch) viewHolder.itemView.findViewById(R.id.vibrateSwitch)).setChecked(notificationManager.areNotificationsEnabled() ? myTask.isVibrate() : false);
        ((Switch) viewHolder.itemView.findViewById(R.id.vibrateSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Same rule as the reminder switch, applied to the vibrate flag.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (notificationManager.areNotificationsEnabled()) {
                    myTask.setVibrate(isChecked);
                } else {
                    // Notifications are not enabled, so reset the switch and show an error
                    System.out.println("Show vibrate error!");
                    ((Switch) viewHolder.itemView.findViewById(R.id.vibrateSwitch)).setChecked(false);
                    newTaskInterface.showNotificationError();
                }
            }
        });

        ((Switch) viewHolder.itemView.findViewById(R.id.soundNoSoundSwitch)).setOnCheckedChangeListener(null);
        ((Switch) viewHolder.itemView.findViewById(R.id.soundNoSoundSwitch)).setChecked(notificationManager.areNotificationsEnabled() ? myTask.isSoundNoSound() : false);
        ((Switch) viewHolder.itemView.findViewById(R.id.soundNoSoundSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Same rule as the reminder switch, applied to the sound flag.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (notificationManager.areNotificationsEnabled()) {
                    myTask.setSoundNoSound(isChecked);
                } else {
                    // Notifications are not enabled, so reset the switch and show an error
                    System.out.println("Show soundnosound error!");
                    ((Switch) viewHolder.itemView.findViewById(R.id.soundNoSoundSwitch)).setChecked(false);
                    newTaskInterface.showNotificationError();
                }
            }
        });

        ((CustomEditText)viewHolder.itemView.findViewById(R.id.notesLabel)).setText(myTask.getNotes());

        ((Button) viewHolder.itemView.findViewById(R.id.dueDateButton)).setText(myTask.getDueDate().format(Singleton.getInstance().getDateFormatterForTasks()));
        ((Button) viewHolder.itemView.findViewById(R.id.dueDateButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker("Due date");
            }
        });

        ((Button) viewHolder.itemView.findViewById(R.id.dueDateTimeButton)).setText(myTask.getDueDate().format(Singleton.getInstance().getTimeFormatter()));
        ((Button) viewHolder.itemView.findViewById(R.id.dueDateTimeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker("Due time");
            }
        });

        ((CustomEditText)viewHolder.itemView.findViewById(R.id.notesLabel)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Writes the notes into the task on every edit.
                myTask.setNotes(editable.toString());
            }
        });
    }

    private void showDatePicker(String text) {
        // The picker opens on the current due date. DatePicker months are 0-based, so March is
        // passed as 2.
        DatePickerDialog datePickerDialog = new DatePickerDialog(parent.getContext(), R.style.MySpinnerDatePickerStyle, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                datePicker.requestFocus();
                // Keeps the time of day and swaps in the picked date, adding 1 back to the 0-based
                // month. A picked month index of 2 becomes month 3, with the old hour and minute
                // kept.
                myTask.setDueDate(myTask.getDueDate().toLocalTime().atDate(LocalDate.of(datePicker.getYear(), datePicker.getMonth()+1, datePicker.getDayOfMonth())));
                // Rebinds the single row so the date and time buttons show the new value.
                notifySectionDataSetChanged(0);
            }
        }, myTask.getDueDate().getYear(), myTask.getDueDate().getMonthValue()-1, myTask.getDueDate().getDayOfMonth());
        datePickerDialog.setTitle(text);
        datePickerDialog.show();
    }

    private void showTimePicker(String text) {
        // Opens on the current due hour and minute, in 24-hour form when Singleton's checkIf24Hour
        // flag says so.
        TimePickerDialog timePickerDialog = new TimePickerDialog(parent.getContext(), R.style.MySpinnerTimePickerStyle, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                timePicker.requestFocus();
                // Keeps the date and replaces the hour and minute. atTime(hour, minute) sets
                // seconds and nanoseconds to zero.
                myTask.setDueDate((myTask.getDueDate().toLocalDate().atTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute())));
                notifySectionDataSetChanged(0);
            }
        }, myTask.getDueDate().getHour(), myTask.getDueDate().getMinute(),
                Singleton.getInstance().checkIf24Hour);
        timePickerDialog.setTitle(text);
        timePickerDialog.show();
    }

    @Override
    public GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        // An empty full-width view with wrap-content height serves as the ghost header holder.
        View view = new View(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new GhostHeaderViewHolder(view);
    }
}
