/*
 * Drives a sectioned list that edits one MyClass. Section 0 has only a header, which holds a
 * ColorsView. Each variation k (0-based) gets section k+1, with a title header and one item row
 * for its times, room, professor, notes, week and day pickers and reminder settings. A last
 * section has only a footer with add-variation and help buttons. Row edits are written straight
 * into the shared MyClass variation objects, while adding, deleting, help screens and the sound
 * picker go through NewClassInterface. The parent field is captured in each onCreate*ViewHolder
 * and read during binding and by showTimePicker, so holders must be created before anything is
 * bound.
 */
package com.zenletor.schooltimetable;

import android.app.TimePickerDialog;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.threeten.bp.LocalTime;

public class NewClassAdapter extends SectioningAdapter {

    /**
     * Receives actions that change the variation list or need UI outside this adapter: help
     * screens, the sound picker, the notification error, and adding or deleting variations.
     */
    private NewClassInterface newClassInterface;
    /**
     * The class being edited; its variation list is read on every count query and is changed
     * directly by the bound editors and listeners.
     */
    private MyClass myClass;
    /**
     * Parent from the most recent onCreate*ViewHolder call; binding uses it for context, resources
     * and the time picker dialog, so it is null until the first holder is created.
     */
    ViewGroup parent;

    /**
     * The adapter keeps the given MyClass reference, so edits made here are visible to the caller
     * through the same object.
     */
    public NewClassAdapter(NewClassInterface newClassInterface, MyClass myClass){
        this.newClassInterface = newClassInterface;
        this.myClass = myClass;
    }

    @Override
    public int getNumberOfSections() {
        // One section per variation plus the leading colors section and the trailing add-variation
        // section; with 3 variations this gives 5 sections, indexed 0 to 4.
        return myClass.getClassVariations().size() + 2;
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        // Always only 1 item unless section is 0 (colors view) or
        // last section (add variation)
        if (sectionIndex == 0 || sectionIndex == myClass.getClassVariations().size() + 1) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        // Section 0 shows the colors header, each variation section shows its title header, and
        // the trailing section has no header; with 2 variations, sections 0, 1 and 2 have headers
        // and section 3 does not.
        if (sectionIndex == 0) {
            return true;
        } else if (sectionIndex == myClass.getClassVariations().size() + 1) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean doesSectionHaveFooter(int sectionIndex) {
        // Only the trailing section, at index size + 1, has a footer, which holds the
        // add-variation and help buttons.
        if (sectionIndex == myClass.getClassVariations().size() + 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) {
        // Remembered so that onBindItemViewHolder and showTimePicker can reach a context and
        // resources later.
        this.parent = parent;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_new_class, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) {
        this.parent = parent;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int headerLayoutID;
        // Type 0 comes from getSectionHeaderUserType for section 0 and inflates the colors header;
        // type 1 inflates the editable variation title header.
        if (headerUserType == 0) {
            headerLayoutID = R.layout.new_class_header;
        } else {
            headerLayoutID = R.layout.new_class_section_header;
        }
        View view = inflater.inflate(headerLayoutID, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public FooterViewHolder onCreateFooterViewHolder(ViewGroup parent, int footerUserType) {
        this.parent = parent;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int footerLayoutID = R.layout.new_class_footer;
        View view = inflater.inflate(footerLayoutID, parent, false);
        return new FooterViewHolder(view);
    }

    @Override
    public int getSectionHeaderUserType(int sectionIndex) {
        // Must match the header types tested in onCreateHeaderViewHolder: 0 for the colors section
        // and 1 for every other header.
        if (sectionIndex == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getSectionItemUserType(int sectionIndex, int itemIndex) {
        // Every item row uses the same row_new_class layout, so a single type is enough.
        return 0;
    }

    @Override
    public void onBindHeaderViewHolder(final HeaderViewHolder viewHolder, final int sectionIndex, final int headerUserType) {
        // Section 0 only passes the class to its ColorsView; other headers map section k to
        // variation k-1, so section 2 gets the hint "Variation 2" and the title of variation 1.
        if (sectionIndex == 0) {
            ((ColorsView) viewHolder.itemView.findViewById(R.id.myColorsView)).setMyClass(myClass);
        } else {
            ((CustomEditText) viewHolder.itemView.findViewById(R.id.headerTitle)).setHint("Variation " + sectionIndex);
            ((CustomEditText) viewHolder.itemView.findViewById(R.id.headerTitle)).setText(myClass.getClassVariations().get(sectionIndex - 1).getVariationTitle());
            ((CustomEditText) viewHolder.itemView.findViewById(R.id.headerTitle)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Reads the holder's section when the text changes rather than the index
                    // captured at bind time, so the write follows the holder if sections have
                    // shifted since binding.
                    myClass.getClassVariations().get(viewHolder.getSection() - 1).setVariationTitle(editable.toString());
                }
            });
            ((ImageButton) viewHolder.itemView.findViewById(R.id.deleteButton)).setVisibility(myClass.getClassVariations().size() > 1 ? View.VISIBLE : View.INVISIBLE);
            ((ImageButton) viewHolder.itemView.findViewById(R.id.deleteButton)).setImageBitmap(Singleton.addGradient(BitmapFactory.decodeResource(parent.getResources(), R.drawable.delete)));
            ((ImageButton) viewHolder.itemView.findViewById(R.id.deleteButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletion is left to the interface with a 0-based variation index; the
                    // adapter does not refresh its own sections here.
                    newClassInterface.deleteVariation(viewHolder.getSection() - 1);
                }
            });
        }
    }

    @Override
    public void onBindFooterViewHolder(FooterViewHolder viewHolder, int sectionIndex, int footerUserType) {
        ((Button) viewHolder.itemView.findViewById(R.id.addVariationButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding a variation is also left to the interface, which must update myClass and
                // refresh the list.
                newClassInterface.addVariation();
            }
        });

        ((ImageButton) viewHolder.itemView.findViewById(R.id.helpButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newClassInterface.showAddVariationHelp();
            }
        });
    }

    @Override
    public void onBindItemViewHolder(final ItemViewHolder viewHolder, final int sectionIndex, final int itemIndex, int itemUserType) {
        // The drawable is mutated and rebuilt from its constant state, so the bounds and tint set
        // below apply to this copy instead of to other users of the resource.
        Drawable reminderDrawable = parent.getContext().getDrawable(R.drawable.reminder).mutate().getConstantState().newDrawable();
        // Square bounds the size of the newObjectLabelFontSize dimension make the icon match the
        // label text; getDimension returns pixels as a float, which the cast truncates.
        reminderDrawable.setBounds(
                0,
                0,
                (int)parent.getContext().getResources().getDimension(R.dimen.newObjectLabelFontSize),
                (int)parent.getContext().getResources().getDimension(R.dimen.newObjectLabelFontSize)
        );
        // MULTIPLY with the accent color tints the icon's drawn pixels and leaves transparent
        // areas clear.
        reminderDrawable.setColorFilter(
                ContextCompat.getColor(parent.getContext(), R.color.colorAccent),
                PorterDuff.Mode.MULTIPLY
        );
        SpannableStringBuilder reminderBuilder = new SpannableStringBuilder();
        // The VerticalImageSpan covers only the leading space, so the icon replaces that character
        // and the label text follows after two more spaces.
        reminderBuilder.append(" ", new VerticalImageSpan(reminderDrawable), 0)
                .append("  Reminder");
        ((TextView) viewHolder.itemView.findViewById(R.id.reminderLabel)).setText(reminderBuilder);

        // Same icon-label pattern as the reminder label, using the vibrate drawable.
        Drawable vibrateDrawable = parent.getContext().getDrawable(R.drawable.vibrate).mutate().getConstantState().newDrawable();
        vibrateDrawable.setBounds(
                0,
                0,
                (int)parent.getContext().getResources().getDimension(R.dimen.newObjectLabelFontSize),
                (int)parent.getContext().getResources().getDimension(R.dimen.newObjectLabelFontSize)
        );
        vibrateDrawable.setColorFilter(
                ContextCompat.getColor(parent.getContext(), R.color.colorAccent),
                PorterDuff.Mode.MULTIPLY
        );
        SpannableStringBuilder vibrateBuilder = new SpannableStringBuilder();
        vibrateBuilder.append(" ", new VerticalImageSpan(vibrateDrawable), 0)
                .append("  Vibrate");
        ((TextView) viewHolder.itemView.findViewById(R.id.vibrateLabel)).setText(vibrateBuilder);

        // Same icon-label pattern again, using the sound drawable.
        Drawable soundDrawable = parent.getContext().getDrawable(R.drawable.sound).mutate().getConstantState().newDrawable();
        soundDrawable.setBounds(
                0,
                0,
                (int)parent.getContext().getResources().getDimension(R.dimen.newObjectLabelFontSize),
                (int)parent.getContext().getResources().getDimension(R.dimen.newObjectLabelFontSize)
        );
        soundDrawable.setColorFilter(
                ContextCompat.getColor(parent.getContext(), R.color.colorAccent),
                PorterDuff.Mode.MULTIPLY
        );
        SpannableStringBuilder soundBuilder = new SpannableStringBuilder();
        soundBuilder.append(" ", new VerticalImageSpan(soundDrawable), 0)
                .append("  Sound");
        ((TextView) viewHolder.itemView.findViewById(R.id.soundNoSoundLabel)).setText(soundBuilder);

        Drawable notesDrawable = parent.getContext().getDrawable(R.drawable.notes).mutate().getConstantState().newDrawable();
        // The notes, professor and room icons use the larger notesLabelFontSize and are set as
        // left compound drawables; setCompoundDrawables uses the bounds already on the drawable,
        // so setBounds must run first.
        notesDrawable.setBounds(
                0,
                0,
                (int)parent.getContext().getResources().getDimension(R.dimen.notesLabelFontSize),
                (int)parent.getContext().getResources().getDimension(R.dimen.notesLabelFontSize)
        );
        notesDrawable.setColorFilter(
                ContextCompat.getColor(parent.getContext(), R.color.colorAccent),
                PorterDuff.Mode.MULTIPLY
        );
        ((CustomEditText) viewHolder.itemView.findViewById(R.id.notesLabel))
                .setCompoundDrawables(notesDrawable, null, null, null);

        // Same sizing and tint as the notes icon, applied to the professor field.
        Drawable profDrawable = parent.getContext().getDrawable(R.drawable.user).mutate().getConstantState().newDrawable();
        profDrawable.setBounds(
                0,
                0,
                (int)parent.getContext().getResources().getDimension(R.dimen.notesLabelFontSize),
                (int)parent.getContext().getResources().getDimension(R.dimen.notesLabelFontSize)
        );
        profDrawable.setColorFilter(
                ContextCompat.getColor(parent.getContext(), R.color.colorAccent),
                PorterDuff.Mode.MULTIPLY
        );
        ((CustomEditText) viewHolder.itemView.findViewById(R.id.profLabel))
                .setCompoundDrawables(profDrawable, null, null, null);

        // Same sizing and tint as the notes icon, applied to the room field.
        Drawable roomDrawable = parent.getContext().getDrawable(R.drawable.location).mutate().getConstantState().newDrawable();
        roomDrawable.setBounds(
                0,
                0,
                (int)parent.getContext().getResources().getDimension(R.dimen.notesLabelFontSize),
                (int)parent.getContext().getResources().getDimension(R.dimen.notesLabelFontSize)
        );
        roomDrawable.setColorFilter(
                ContextCompat.getColor(parent.getContext(), R.color.colorAccent),
                PorterDuff.Mode.MULTIPLY
        );
        ((CustomEditText) viewHolder.itemView.findViewById(R.id.roomLabel))
                .setCompoundDrawables(roomDrawable, null, null, null);

        ((SelectionTaggedView) viewHolder.itemView.findViewById(R.id.weekPicker))
                .setClassVariation(myClass.getClassVariations().get(viewHolder.getSection() - 1));
        ((SelectionTaggedView) viewHolder.itemView.findViewById(R.id.daysPicker))
                .setClassVariation(myClass.getClassVariations().get(viewHolder.getSection() - 1));

        // Each switch has its listener cleared before setChecked, so the programmatic state change
        // does not fire a listener left on a recycled view and write into another variation. While
        // notifications are disabled the switch shows off, but the stored flag is kept.
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(parent.getContext());
        ((Switch) viewHolder.itemView.findViewById(R.id.reminderSwitch))
                .setOnCheckedChangeListener(null);
        ((Switch) viewHolder.itemView.findViewById(R.id.reminderSwitch))
                .setChecked(notificationManager.areNotificationsEnabled() ? myClass.getClassVariations().get(viewHolder.getSection() - 1).isReminder() : false);
        ((Switch) viewHolder.itemView.findViewById(R.id.reminderSwitch))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Notification permission is checked again at toggle time; if it is off,
                        // the stored flag is left as it was, the switch is forced back off and the
                        // host shows its error.
                        if (notificationManager.areNotificationsEnabled()) {
                            myClass.getClassVariations().get(viewHolder.getSection() - 1).setReminder(b);
                        } else {
                            System.out.println("Show notification error!");
                            ((Switch) viewHolder.itemView.findViewById(R.id.reminderSwitch))
                                    .setChecked(false);
                            newClassInterface.showNotificationError();
                        }
                    }
                });

        ((Switch) viewHolder.itemView.findViewById(R.id.vibrateSwitch))
                .setOnCheckedChangeListener(null);
        ((Switch) viewHolder.itemView.findViewById(R.id.vibrateSwitch))
                .setChecked(notificationManager.areNotificationsEnabled() ? myClass.getClassVariations().get(viewHolder.getSection() - 1).isVibrate() : false);
        ((Switch) viewHolder.itemView.findViewById(R.id.vibrateSwitch))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Same rule as the reminder switch, applied to the vibrate flag.
                        if (notificationManager.areNotificationsEnabled()) {
                            myClass.getClassVariations().get(viewHolder.getSection() - 1).setVibrate(b);
                        } else {
                            System.out.println("Show vibrate error!");
                            ((Switch) viewHolder.itemView.findViewById(R.id.vibrateSwitch))
                                    .setChecked(false);
                            newClassInterface.showNotificationError();
                        }
                    }
                });

        ((Switch) viewHolder.itemView.findViewById(R.id.soundNoSoundSwitch))
                .setOnCheckedChangeListener(null);
        ((Switch) viewHolder.itemView.findViewById(R.id.soundNoSoundSwitch))
                .setChecked(notificationManager.areNotificationsEnabled() ? myClass.getClassVariations().get(viewHolder.getSection() - 1).isSoundNoSound() : false);
        ((Switch) viewHolder.itemView.findViewById(R.id.soundNoSoundSwitch))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Same rule as the reminder switch, applied to the sound flag.
                        if (notificationManager.areNotificationsEnabled()) {
                            myClass.getClassVariations().get(viewHolder.getSection() - 1).setSoundNoSound(b);
                        } else {
                            System.out.println("Show soundnosound error!");
                            ((Switch) viewHolder.itemView.findViewById(R.id.soundNoSoundSwitch))
                                    .setChecked(false);
                            newClassInterface.showNotificationError();
                        }
                    }
                });


        // A stored value of 0 means remind at the start of the class; any other value is shown as
        // a number, so 15 gives "Remind me 15 minutes before class".
        if (myClass.getClassVariations().get(viewHolder.getSection() - 1).getReminderHowManyMinutesBefore() == 0) {
            ((TextView) viewHolder.itemView.findViewById(R.id.whenToRemindLabel)).setText("Remind me at time of class");
        } else {
            // The number is wrapped in a font tag and rendered with Html.fromHtml, so only the
            // minutes appear in white.
            String colorString = "<font color='#FFFFFF'>" +
                    myClass.getClassVariations().get(viewHolder.getSection() - 1).getReminderHowManyMinutesBefore() +
                    "</font>";
            ((TextView) viewHolder.itemView.findViewById(R.id.whenToRemindLabel)).setText(
                    Html.fromHtml("Remind me " + colorString +" minutes before class")
            );
        }

        ((CustomEditText) viewHolder.itemView.findViewById(R.id.roomLabel)).setText(
                myClass.getClassVariations().get(viewHolder.getSection() - 1).getRoom()
        );

        ((CustomEditText) viewHolder.itemView.findViewById(R.id.profLabel)).setText(
                myClass.getClassVariations().get(viewHolder.getSection() - 1).getProfessor()
        );

        ((CustomEditText) viewHolder.itemView.findViewById(R.id.notesLabel)).setText(
                myClass.getClassVariations().get(viewHolder.getSection() - 1).getNotes()
        );

        ((Button) viewHolder.itemView.findViewById(R.id.startsAtButton)).setText(
                myClass.getClassVariations().get(viewHolder.getSection() - 1).getStartsAt().
                        format(Singleton.getInstance().getTimeFormatter()));

        ((Button) viewHolder.itemView.findViewById(R.id.endsAtButton)).setText(
                myClass.getClassVariations().get(viewHolder.getSection() - 1).getEndsAt().
                        format(Singleton.getInstance().getTimeFormatter()));

        // Passes the holder's current 1-based section; showTimePicker subtracts one to find the
        // variation.
        viewHolder.itemView.findViewById(R.id.startsAtButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker("Starts at", viewHolder.getSection());
            }
        });

        viewHolder.itemView.findViewById(R.id.endsAtButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker("Ends at", viewHolder.getSection());
            }
        });

        // Opens the host's sound picker without passing a section or variation.
        viewHolder.itemView.findViewById(R.id.soundSelectionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newClassInterface.showSoundPicker();
            }
        });

        ((CustomEditText) viewHolder.itemView.findViewById(R.id.roomLabel)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This watcher is added after the setText calls above, so filling the field from
                // the model in this bind does not write back through it; each later edit stores
                // the whole field text.
                myClass.getClassVariations().get(viewHolder.getSection() - 1).setRoom(editable.toString());
            }
        });

        ((CustomEditText) viewHolder.itemView.findViewById(R.id.profLabel)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                myClass.getClassVariations().get(viewHolder.getSection() - 1).setProfessor(editable.toString());
            }
        });

        ((CustomEditText) viewHolder.itemView.findViewById(R.id.notesLabel)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                myClass.getClassVariations().get(viewHolder.getSection() - 1).setNotes(editable.toString());
            }
        });

        viewHolder.itemView.findViewById(R.id.subtractButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps down by 5 and wraps 0 to 55, so repeated presses from 10 give 5, 0, 55,
                // 50.
                int howManyBefore = myClass.getClassVariations().get(viewHolder.getSection() - 1).getReminderHowManyMinutesBefore();
                if (howManyBefore == 0) {
                    howManyBefore = 60 - 5;
                } else {
                    howManyBefore -= 5;
                }
                myClass.getClassVariations().get(viewHolder.getSection() - 1).setReminderHowManyMinutesBefore(howManyBefore);
                // Rebinding the section redraws the reminder label with the new value.
                notifySectionDataSetChanged(viewHolder.getSection());
            }
        });

        viewHolder.itemView.findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int howManyBefore = myClass.getClassVariations().get(viewHolder.getSection() - 1).getReminderHowManyMinutesBefore();
                // Steps up by 5 and wraps 55 to 0, so repeated presses from 45 give 50, 55, 0, 5.
                if (howManyBefore == 60 - 5) {
                    howManyBefore = 0;
                } else {
                    howManyBefore += 5;
                }
                myClass.getClassVariations().get(viewHolder.getSection() - 1).setReminderHowManyMinutesBefore(howManyBefore);
                notifySectionDataSetChanged(viewHolder.getSection());
            }
        });

        // Opens the host's week help from this row.
        viewHolder.itemView.findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newClassInterface.showWeekHelp();
            }
        });
    }

    /**
     * The title decides which time is edited: any title containing "Starts" edits the start time
     * and any other title edits the end time. sectionIndex is the 1-based section, so variation
     * sectionIndex - 1 is the one changed.
     */
    private void showTimePicker(final String title, final int sectionIndex) {
        // The dialog opens at the stored time; a start time of 08:30 gives hour 8 and minute 30.
        final int currentHour = (title.contains("Starts") ?
                myClass.getClassVariations().get(sectionIndex - 1).getStartsAt() : myClass.getClassVariations().get(sectionIndex - 1).getEndsAt()).getHour();
        final int currentMinute = (title.contains("Starts") ?
                myClass.getClassVariations().get(sectionIndex - 1).getStartsAt() : myClass.getClassVariations().get(sectionIndex - 1).getEndsAt()).getMinute();
        // The dialog uses the spinner style, and Singleton's checkIf24Hour flag chooses the
        // 12-hour or 24-hour picker.
        TimePickerDialog timePickerDialog = new TimePickerDialog(parent.getContext(),
                R.style.MySpinnerTimePickerStyle, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // The new time is read from the picker's getCurrentHour and getCurrentMinute, not
                // from the hour and minute arguments, and is stored as a LocalTime.
                timePicker.requestFocus();
                if (title.contains("Starts")) {
                    myClass.getClassVariations().get(sectionIndex - 1).setStartsAt(LocalTime.of(timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
                } else {
                    myClass.getClassVariations().get(sectionIndex - 1).setEndsAt(LocalTime.of(timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
                }
                // Rebinding the section shows the new time on the button in Singleton's time
                // format.
                notifySectionDataSetChanged(sectionIndex);
            }
        }, currentHour, currentMinute, Singleton.getInstance().checkIf24Hour);
        timePickerDialog.setTitle(title);
        timePickerDialog.show();
    }

    @Override
    public GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        // The ghost header is a blank view that fills the width and wraps its height.
        View v = new View(parent.getContext());
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new GhostHeaderViewHolder(v);
    }

    /**
     * Implemented by the host screen; deleteVariation receives a 0-based variation index, which is
     * the header's section minus one.
     */
    public interface NewClassInterface {
        void showAddVariationHelp();
        void showSoundPicker();
        void showNotificationError();
        void showWeekHelp();
        void addVariation();
        void deleteVariation(int variationIndex);
    }

}
