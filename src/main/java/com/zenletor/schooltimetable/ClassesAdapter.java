/*
 * Adapter for a one-section list of the class rows for one day of the current week. Rows come from
 * Singleton.getDayData(), a map keyed by week number string, whose values are maps keyed by day
 * number string holding lists of row maps. Each row map carries "class", "variation", "tasks" and
 * optionally "breakTime". Counting the items also toggles the empty-state image. The static
 * configureRow fills a row from its map and is given the parent and callbacks as arguments, and
 * both tap and long press open Singleton.showClassRowmenu.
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
import java.util.HashMap;

import org.threeten.bp.LocalTime;

public class ClassesAdapter extends SectioningAdapter  {

    /**
     * Captured in onCreateItemViewHolder and passed to configureRow for its context and the row
     * menu, so binding relies on a holder having been created first.
     */
    ViewGroup parent;
    private Singleton.MyRowInterface myRowInterface;
    private ImageView noDataView;
    private int dayNumber;

    public ClassesAdapter(Singleton.MyRowInterface myRowInterface, ImageView noDataView, int dayNumber) {
        this.myRowInterface = myRowInterface;
        this.noDataView = noDataView;
        this.dayNumber = dayNumber;
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        // Example: with currentWeek 2 and dayNumber 3 the count is
        // getDayData().get("2").get("3").size(). Null day data gives 0. When day data exists, both
        // the week key and the day key must be present.
        int numberOfRows = (Singleton.getInstance().getDayData() == null) ?
                0 :
                ((ArrayList) ((HashMap) Singleton.getInstance().getDayData().get(Integer.toString(Singleton.getInstance().currentWeek)))
                        .get(Integer.toString(dayNumber))).size();
        // Shows the empty-state image exactly when there are no rows; INVISIBLE keeps its space in
        // the layout.
        noDataView.setVisibility((numberOfRows > 0) ? View.INVISIBLE : View.VISIBLE);
        return numberOfRows;
    }

    @Override
    public int getNumberOfSections() {
        // With one section and no headers or footers, itemIndex maps directly onto the day's list.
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
    public SectioningAdapter.ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) {
        this.parent = parent;

        // Inflated with a null root, so the layout params declared on row_class's root element are
        // not applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_class, null);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder itemViewHolder, int sectionIndex, int itemIndex, int itemUserType) {
        // Uses the same week-then-day lookup as the item count, and itemIndex indexes into the
        // day's list.
        HashMap<String, Object> rowData = (HashMap<String, Object>) ((ArrayList) ((HashMap)
                Singleton.getInstance().getDayData().get(Integer.toString(Singleton.getInstance().currentWeek)))
                .get(Integer.toString(dayNumber))).get(itemIndex);
        configureRow(itemViewHolder, parent, rowData, myRowInterface, dayNumber);
    }

    public static void configureRow(final SectioningAdapter.ItemViewHolder viewHolder,
                                    final ViewGroup parent,
                                    HashMap<String, Object> rowData,
                                    final Singleton.MyRowInterface myRowInterface,
                                    Integer dayNumber) {

        final MyClass myClass;
        final ClassVariation variation;

        // break stuff...
        if (rowData.containsKey("breakTime")) {
            // A row with "breakTime" shows a 25dp banner with that text. Any other row collapses
            // the banner to 0 height and clears its text, so a recycled holder does not keep an
            // earlier break.
            viewHolder.itemView.findViewById(R.id.breakLabel).getLayoutParams().height = Singleton.dpToPx(25);
            ((TextView) viewHolder.itemView.findViewById(R.id.breakLabel)).setText((String) rowData.get("breakTime"));
        } else {
            viewHolder.itemView.findViewById(R.id.breakLabel).getLayoutParams().height = Singleton.dpToPx(0);
            ((TextView) viewHolder.itemView.findViewById(R.id.breakLabel)).setText(null);
        }

        // other stuff...
        myClass = (MyClass) rowData.get("class");
        // Assumes the map holds a MyClass under "class" and a ClassVariation under "variation".
        // Example title: class "Math" with variation title "Lab" shows "Math • Lab"; a null or
        // empty variation title shows just "Math".
        variation = (ClassVariation) rowData.get("variation");

        // the colored cells
        Singleton.getInstance().gradientColorForCellStuff(viewHolder.itemView.findViewById(R.id.mygradient), myClass.getClassColor());

        // the class label
        ((TextView) viewHolder.itemView.findViewById(R.id.classNameLabel)).setText(
                (TextUtils.isEmpty(variation.getVariationTitle())) ? myClass.getClassTitle() : myClass.getClassTitle() + " • " + variation.getVariationTitle());

        // the times labels
        ((TextView)viewHolder.itemView.findViewById(R.id.classTimeLabel)).setMinWidth(Singleton.dpToPx(Singleton.getInstance().checkIf24Hour ? 45 : 70));
        ((TextView)viewHolder.itemView.findViewById(R.id.classTimeLabel)).setText(
                variation.getStartsAt().format(Singleton.getInstance().getTimeFormatter()) + "\n" + variation.getEndsAt().format(Singleton.getInstance().getTimeFormatter()));

        // the tags labels
        ((TaggedView) viewHolder.itemView.findViewById(R.id.myTaggedView)).setTags((ArrayList) rowData.get("tasks"));

        // the now view image.
        LocalTime now = LocalTime.now();
        // Some row layouts may lack the marker or the switch, so each is null-checked. The marker
        // shows only when dayNumber equals Singleton's dayOfWeek and the current time is strictly
        // between start and end. A 09:00 to 10:00 class shows it at 09:30 but not at exactly
        // 09:00. A width of 35dp or 0 keeps a hidden marker from taking horizontal space.
        if (viewHolder.itemView.findViewById(R.id.nowImageView) != null) {
            if (dayNumber == Singleton.getInstance().dayOfWeek && now.isAfter(variation.getStartsAt()) && now.isBefore(variation.getEndsAt())) {
                ViewGroup.LayoutParams params = viewHolder.itemView.findViewById(R.id.nowImageView).getLayoutParams();
                params.width = Singleton.dpToPx(35);
                viewHolder.itemView.findViewById(R.id.nowImageView).setLayoutParams(params);
                viewHolder.itemView.findViewById(R.id.nowImageView).setVisibility(View.VISIBLE);
            } else {
                ViewGroup.LayoutParams params = viewHolder.itemView.findViewById(R.id.nowImageView).getLayoutParams();
                params.width = Singleton.dpToPx(0);
                viewHolder.itemView.findViewById(R.id.nowImageView).setLayoutParams(params);
                viewHolder.itemView.findViewById(R.id.nowImageView).setVisibility(View.INVISIBLE);
            }
        }

        // the reminder switch, set without firing its listener
        if (viewHolder.itemView.findViewById(R.id.reminderSwitch) != null) {
            // With app notifications disabled, the switch shows off regardless of the variation's
            // reminder flag.
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(parent.getContext());
            CompoundButton.OnCheckedChangeListener checkedChangeListener = ((CustomSwitch) viewHolder.itemView.findViewById(R.id.reminderSwitch)).getOnCheckedChangeListener();
            ((CustomSwitch) viewHolder.itemView.findViewById(R.id.reminderSwitch)).setOnCheckedChangeListener(null);
            ((CustomSwitch) viewHolder.itemView.findViewById(R.id.reminderSwitch)).setChecked((notificationManagerCompat.areNotificationsEnabled()) ?  variation.isReminder() : false);
            ((CustomSwitch) viewHolder.itemView.findViewById(R.id.reminderSwitch)).setOnCheckedChangeListener(checkedChangeListener);
        }

        // the professor, class and notes label
        if (!TextUtils.isEmpty(variation.getRoom()) || !TextUtils.isEmpty(variation.getProfessor()) || !TextUtils.isEmpty(variation.getNotes())) {
            // set the height back to auto and show the label
            ViewGroup.LayoutParams params = viewHolder.itemView.findViewById(R.id.classDescriptionLabel).getLayoutParams();
            // WRAP_CONTENT restores the height that a recycled row may have left at 0.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            viewHolder.itemView.findViewById(R.id.classDescriptionLabel).setLayoutParams(params);
            viewHolder.itemView.findViewById(R.id.classDescriptionLabel).setVisibility(View.VISIBLE);

            // Builds up to three lines, for room, professor and notes, in that order. Each line
            // starts with a 16dp icon drawn by a VerticalImageSpan over a single placeholder
            // space. Example: a room and notes with no professor gives two lines.
            SpannableStringBuilder description = new SpannableStringBuilder();
            if (!TextUtils.isEmpty(variation.getRoom())) {
                Drawable drawable = parent.getContext().getDrawable(R.drawable.location);
                drawable.setBounds(0, 0, Singleton.dpToPx(16), Singleton.dpToPx(16));
                description.append(" ", new VerticalImageSpan(drawable), 0).append(" " + variation.getRoom());
            }

            if (!TextUtils.isEmpty(variation.getProfessor())) {
                // A newline is added only when something precedes it, so the text has no leading
                // blank line.
                if (description.length() > 0) description.append("\n");
                Drawable drawable = parent.getContext().getDrawable(R.drawable.user);
                drawable.setBounds(0, 0, Singleton.dpToPx(16), Singleton.dpToPx(16));
                description.append(" ", new VerticalImageSpan(drawable), 0).append(" " + variation.getProfessor());
            }

            if (!TextUtils.isEmpty(variation.getNotes())) {
                if (description.length() > 0) description.append("\n");
                Drawable drawable = parent.getContext().getDrawable(R.drawable.notes);
                drawable.setBounds(0, 0, Singleton.dpToPx(16), Singleton.dpToPx(16));
                description.append(" ", new VerticalImageSpan(drawable), 0).append(" " + variation.getNotes());
            }

            ((TextView)viewHolder.itemView.findViewById(R.id.classDescriptionLabel)).setText(description);
        } else {
            // set the height to zero and hide the label so it's not touchable
            ViewGroup.LayoutParams params = viewHolder.itemView.findViewById(R.id.classDescriptionLabel).getLayoutParams();
            // Besides the zero height, the text is cleared so a recycled row shows no stale
            // description.
            params.height = 0;
            viewHolder.itemView.findViewById(R.id.classDescriptionLabel).setLayoutParams(params);
            viewHolder.itemView.findViewById(R.id.classDescriptionLabel).setVisibility(View.INVISIBLE);

            ((TextView)viewHolder.itemView.findViewById(R.id.classDescriptionLabel)).setText(null);
        }


        // here do the touch and long touch listeners:
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the name and description labels and the MyClass captured when this row
                // was bound.
                Singleton.showClassRowmenu(parent, myRowInterface, (TextView) viewHolder.itemView.findViewById(R.id.classNameLabel), (TextView) viewHolder.itemView.findViewById(R.id.classDescriptionLabel), myClass);
            }
        });
        // A long press does the same as a tap and returns true to consume the event, so no click
        // follows it.
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Singleton.showClassRowmenu(parent, myRowInterface, (TextView) viewHolder.itemView.findViewById(R.id.classNameLabel), (TextView) viewHolder.itemView.findViewById(R.id.classDescriptionLabel), myClass);
                return true;
            }
        });

    }


    @Override
    public GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        // Supplies an empty full-width View as the ghost header holder.
        View layout = new View(parent.getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new GhostHeaderViewHolder(layout);
    }

    @Override
    public int getSectionItemUserType(int sectionIndex, int itemIndex){
        // Every row uses the same item type, 0.
        return 0;
    }

}
