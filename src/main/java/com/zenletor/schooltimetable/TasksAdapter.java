/*
 * Feeds a single section, with no header or footer, from the "tasks" list in Singleton's day data.
 * Each item there is a map with a "task" and an optional "class". Archived tasks get user type 1,
 * which inflates an empty row and is never bound. Other rows are filled by configureRow.
 * configureRow is static and takes a checkIfFromSearchScreen flag, so it can also fill rows for a
 * search screen. Counting items also toggles the no-data image as a side effect.
 */
package com.zenletor.schooltimetable;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;

public class TasksAdapter extends SectioningAdapter {
    /**
     * Callbacks passed through to the row menu opened by configureRow.
     */
    private Singleton.MyRowInterface myRowInterface;
    /**
     * Image shown in place of the list when there is nothing active to show.
     */
    private ImageView noDataView;

    public TasksAdapter(Singleton.MyRowInterface myRowInterface, ImageView noDataView) {
        this.myRowInterface = myRowInterface;
        this.noDataView = noDataView;
    }

    @Override
    public int getNumberOfSections() {
        return 1;
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        // Stays 0 when no day data is loaded.
        int count = 0;

        if (Singleton.getInstance().getDayData() != null) {
            count = ((ArrayList) Singleton.getInstance().getDayData().get("tasks")).size();
        }

        // true when at least one task is not archived
        boolean hasUnarchivedTask = false;

        if (count > 0) {
            for (HashMap<String, Object> hashMap : (ArrayList<HashMap<String, Object>>) Singleton.getInstance().getDayData().get("tasks")) {
                if (!((MyTask) hashMap.get("task")).isCheckIfArchived()) {
                    hasUnarchivedTask = true;
                    break;
                }
            }
        }
        // The placeholder shows when there are no tasks or every task is archived. Example: 3
        // tasks, all archived, give count 3 with the image visible over three empty rows.
        noDataView.setVisibility(((count > 0) && hasUnarchivedTask) ? View.INVISIBLE : View.VISIBLE);
        return count;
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
    public int getSectionItemUserType(int section, int itemIndex) {
        // Runs only for existing items, so day data is non-null here. Archived tasks map to type 1
        // and all others to type 0.
        MyTask myTask = (MyTask)((HashMap<String, Object>)((ArrayList) Singleton.getInstance().getDayData().get("tasks")).get(itemIndex)).get("task");
        if (myTask.isCheckIfArchived()) {
            return 1;
        }
        return 0;
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) {
        // Kept for onBindItemViewHolder, which passes it to configureRow for its context. Each
        // call replaces the previously stored parent.
        this.parent = parent;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = null;
        if (itemUserType == 1) {
            v = inflater.inflate(R.layout.row_task_empty, null);
        } else {
            v = inflater.inflate(R.layout.row_task, null);
        }
        return new ItemViewHolder(v);
    }

    ViewGroup parent;

    @Override
    public void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemUserType) {
        // Type 1 (archived) rows use the empty layout and need no data.
        if (itemUserType == 0) {
            HashMap<String, Object> dataToUse = ((ArrayList<HashMap<String, Object>>) Singleton.getInstance().getDayData().get("tasks")).get(itemIndex);
            configureRow(viewHolder, parent, dataToUse, myRowInterface, this, false);
        }
    }

    /**
     * Fills one task row from a data map with "task" and an optional "class". It sets the class
     * tag and gradient, title, due time, notes, "now" marker and reminder switch. It also attaches
     * click handlers that open the row menu.
     */
    public static void configureRow(final ItemViewHolder viewHolder, final ViewGroup parent, HashMap<String, Object> dataToUse, final Singleton.MyRowInterface myRowInterface, final SectioningAdapter sectioningAdapter, final boolean checkIfFromSearchScreen) {
        int classColor = 0;
        // With a class, the row's TaggedView shows the class title as its only tag and takes the
        // class colour. Without one, the tags are cleared and the colour stays 0.
        if (dataToUse.containsKey("class")) {
            classColor = ((MyClassSuperClass) dataToUse.get("class")).getClassColor();
            ((TaggedView)viewHolder.itemView.findViewById(R.id.myTaggedView)).setTags(new ArrayList<>(Arrays.asList(((MyClassSuperClass) dataToUse.get("class")).getClassTitle())));
        } else {
            ((TaggedView)viewHolder.itemView.findViewById(R.id.myTaggedView)).setTags(null);
        }
        Singleton.getInstance().gradientColorForCellStuff(viewHolder.itemView.findViewById(R.id.mygradient), classColor);
        final MyTask myTask = (MyTask) dataToUse.get("task");

        // The archive icon is resized only for search-screen rows. Elsewhere it keeps its layout
        // size. An archived task shows a 20dp icon, and an active one collapses it to zero width.
        if (checkIfFromSearchScreen) {
            ViewGroup.MarginLayoutParams archiveLayoutParams = (ViewGroup.MarginLayoutParams)viewHolder.itemView.findViewById(R.id.archiveImage).getLayoutParams();
            if (myTask.isCheckIfArchived()) {
                archiveLayoutParams.width = Singleton.dpToPx(20);
                archiveLayoutParams.rightMargin = Singleton.dpToPx(10);
                viewHolder.itemView.findViewById(R.id.archiveImage).setLayoutParams(archiveLayoutParams);
                ((ImageView) viewHolder.itemView.findViewById(R.id.archiveImage)).setImageDrawable(parent.getContext().getDrawable(R.drawable.archive));
            } else {
                archiveLayoutParams.width = Singleton.dpToPx(0);
                archiveLayoutParams.rightMargin = Singleton.dpToPx(0);
                viewHolder.itemView.findViewById(R.id.archiveImage).setLayoutParams(archiveLayoutParams);
                ((ImageView) viewHolder.itemView.findViewById(R.id.archiveImage)).setImageDrawable(null);
            }
        }
        ((TextView)viewHolder.itemView.findViewById(R.id.taskNameLabel)).setText(myTask.getTaskTitle());
        ((TextView)viewHolder.itemView.findViewById(R.id.taskTimeLabel)).setText(myTask.getDueDate().format(Singleton.getInstance().getDateFormatterForTasksToDisplay()));

        // Empty or null notes collapse the description to 0 height so it leaves no gap. The text
        // is cleared so a recycled row keeps no old notes.
        if (TextUtils.isEmpty(myTask.getNotes())) {
            ViewGroup.LayoutParams noteLayoutDefault = viewHolder.itemView.findViewById(R.id.taskDescriptionLabel).getLayoutParams();
            noteLayoutDefault.height = 0;
            viewHolder.itemView.findViewById(R.id.taskDescriptionLabel).setLayoutParams(noteLayoutDefault);
            viewHolder.itemView.findViewById(R.id.taskDescriptionLabel).setVisibility(View.INVISIBLE);
            ((TextView)viewHolder.itemView.findViewById(R.id.taskDescriptionLabel)).setText(null);
        } else {
            ViewGroup.LayoutParams noteLayoutDefault = viewHolder.itemView.findViewById(R.id.taskDescriptionLabel).getLayoutParams();
            noteLayoutDefault.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            viewHolder.itemView.findViewById(R.id.taskDescriptionLabel).setLayoutParams(noteLayoutDefault);
            viewHolder.itemView.findViewById(R.id.taskDescriptionLabel).setVisibility(View.VISIBLE);

            // Builds "icon, two spaces, notes", where the 16dp notes drawable replaces the single
            // leading space character.
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            Drawable d = parent.getContext().getDrawable(R.drawable.notes);
            d.setBounds(0, 0, Singleton.dpToPx(16), Singleton.dpToPx(16));
            VerticalImageSpan imageSpan = new VerticalImageSpan(d);
            ssb.append(" ", imageSpan, 0);
            ssb.append("  " + myTask.getNotes());
            ((TextView)viewHolder.itemView.findViewById(R.id.taskDescriptionLabel)).setText(ssb);
        }

        // show the "now" marker for tasks due later today
        int dueDateComparedToNow = myTask.getDueDate().compareTo(LocalDateTime.now());

        // Row layouts without this view skip the step.
        if (viewHolder.itemView.findViewById(R.id.nowImageView) != null) {
            // Example: due today at 15:00 and checked at 14:00, so the date matches and the
            // comparison is positive, and the marker is 35dp wide. A task due yesterday collapses
            // it to 0.
            if (myTask.getDueDate().toLocalDate().equals(LocalDate.now()) && dueDateComparedToNow > 0) {
                ViewGroup.LayoutParams reminderLayout = viewHolder.itemView.findViewById(R.id.nowImageView).getLayoutParams();
                reminderLayout.width = Singleton.dpToPx(35);
                viewHolder.itemView.findViewById(R.id.nowImageView).setLayoutParams(reminderLayout);
                viewHolder.itemView.findViewById(R.id.nowImageView).setVisibility(View.VISIBLE);
            } else {
                ViewGroup.LayoutParams reminderLayout = viewHolder.itemView.findViewById(R.id.nowImageView).getLayoutParams();
                reminderLayout.width = Singleton.dpToPx(0);
                viewHolder.itemView.findViewById(R.id.nowImageView).setLayoutParams(reminderLayout);
                viewHolder.itemView.findViewById(R.id.nowImageView).setVisibility(View.INVISIBLE);
            }
        }

        if (viewHolder.itemView.findViewById(R.id.reminderSwitch) != null) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(parent.getContext());
            // The listener is removed around setChecked so the programmatic change does not fire
            // it, then put back. With app notifications disabled the switch shows off whatever the
            // task's reminder flag is.
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = ((CustomSwitch)viewHolder.itemView.findViewById(R.id.reminderSwitch)).getOnCheckedChangeListener();
            ((CustomSwitch) viewHolder.itemView.findViewById(R.id.reminderSwitch)).setOnCheckedChangeListener(null);
            ((CustomSwitch)viewHolder.itemView.findViewById(R.id.reminderSwitch)).setChecked(notificationManager.areNotificationsEnabled() ? myTask.isReminder() : false);
            ((CustomSwitch) viewHolder.itemView.findViewById(R.id.reminderSwitch)).setOnCheckedChangeListener(onCheckedChangeListener);
        }

        // Tap and long press both open the same row menu. The long press returns true to consume
        // the event.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Singleton.showTaskRowmenu(parent, myRowInterface, ((TextView)viewHolder.itemView.findViewById(R.id.taskNameLabel)), ((TextView)viewHolder.itemView.findViewById(R.id.taskDescriptionLabel)), myTask, sectioningAdapter, checkIfFromSearchScreen);
            }
        });
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Singleton.showTaskRowmenu(parent, myRowInterface, ((TextView)viewHolder.itemView.findViewById(R.id.taskNameLabel)), ((TextView)viewHolder.itemView.findViewById(R.id.taskDescriptionLabel)), myTask, sectioningAdapter, checkIfFromSearchScreen);
                return true;
            }
        });
    }

    @Override
    public GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        // An empty full-width view used as the ghost header.
        View ghostHeaderView = new View(parent.getContext());
        ghostHeaderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new GhostHeaderViewHolder(ghostHeaderView);
    }
}
