/*
 * Lays out the filtered search results as sections: section 0 holds tasks, and each following
 * section holds one weekday of one week, giving 1 + 7 × weekCount sections. The filtered map comes
 * from SearchActivity, and section numbers are turned into week and day keys with the same
 * arithmetic in several methods. Empty sections get no header. Rows are bound by the shared
 * TasksAdapter and ClassesAdapter configurators. A reminder switch toggled here updates both the
 * filtered copy and the stored object in Singleton's data, then caches and reschedules
 * notifications.
 */
package com.zenletor.schooltimetable;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchAdapter extends SectioningAdapter {
    ViewGroup parent;
    private ImageView noDataView;
    private HashMap<String, Object> filteredDayData;
    private Singleton.MyRowInterface myRowInterface;
    private int weekCount;

    /**
     * A null filteredDayData is allowed; every section then reports zero items.
     */
    public SearchAdapter(final Singleton.MyRowInterface myRowInterfaceObject, ImageView noDataViewImageView, HashMap<String, Object> filteredDayData, int weekCount){
        this.weekCount = weekCount;
        this.myRowInterface = myRowInterfaceObject;
        this.noDataView = noDataViewImageView;
        this.filteredDayData = filteredDayData;
    }

    /**
     * The no-data image is shown or hidden here, based on the total number of stored classes and
     * tasks in Singleton's data rather than the filtered results. A null filtered map counts as
     * zero, which shows the image.
     */
    public int getNumberOfSections() {
        int numberOfItems = 0;
        if (this.filteredDayData == null){
            numberOfItems = 0;
        }
        else {
            numberOfItems = ((List) Singleton.getInstance().getMyData().get("myclasses")).size() + ((List) Singleton.getInstance().getMyData().get("mytasks")).size();
        }
        if (numberOfItems > 0) {
            this.noDataView.setVisibility(View.INVISIBLE);
        }
        else{
            this.noDataView.setVisibility(View.VISIBLE);
        }
        // For example, weekCount 4 gives 1 + 28 = 29 sections, even when many of them are empty.
        return 1 + (7 * weekCount); //(7 days)*(x weeks) + 1 tasks (todos) section
    }

    private int getNumberOfItemsInMySection(int section) {
        int noOfItems = 0;
        if (section == 0){
            if (this.filteredDayData != null) {
                noOfItems = ((ArrayList<HashMap<String, Object>>) this.filteredDayData.get("tasks")).size();
            }
        }
        else {
            // Section s ≥ 1 maps to week (s−1)/7+1 and day (s−1)%7. For example, section 7 is week
            // 1, day 6, and section 8 is week 2, day 0.
            int week = (section - 1) / 7 + 1;
            int day = (section - 1) % 7;
            if (this.filteredDayData != null) {
                noOfItems = ((ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) this.filteredDayData.get(Integer.toString(week))).get(Integer.toString(day))).size();
            }
        }
        return noOfItems;
    }


    public int getNumberOfItemsInSection(int section) {
        return getNumberOfItemsInMySection(section);
    }

    /**
     * Only non-empty sections get a header, so weekdays with no matches take no space.
     */
    public boolean doesSectionHaveHeader(int section) {
        return (getNumberOfItemsInMySection(section)>0);
    }

    public boolean doesSectionHaveFooter(int section) {
        return false;
    }


    public SectioningAdapter.HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) {
        this.parent = parent;
        View search_section_header_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_section_header, parent, false);
        return new HeaderViewHolder(search_section_header_view);
    }


    /**
     * Headers read "Tasks" for section 0. Otherwise they read "Week <n> • <weekday name>", with
     * the day index looked up in Singleton's weekday list.
     */
    public void onBindHeaderViewHolder(final SectioningAdapter.HeaderViewHolder viewHolder, int section, int headerUserType) {
        String sectionName;
        if (section == 0){
            sectionName = "Tasks";
        }
        else {
            int week = (section - 1) / 7 + 1;
            int day = (section - 1) % 7;
            sectionName = "Week " + week + " \u2022 " + Singleton.getInstance().getWeekdays().get(day);
        }
        ((TextView) viewHolder.itemView.findViewById(R.id.headerTitle)).setText(sectionName);

    }

    /**
     * Type 0 marks task rows and type 1 class rows; onCreateItemViewHolder picks the row layout
     * from this value.
     */
    public int getSectionItemUserType(int section, int itemIndex) {
        if (section == 0) {
            return 0;
        }
        else{
            return 1;
        }
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, final int itemType) {
        this.parent = parent;
        View row_view = LayoutInflater.from(parent.getContext()).inflate((itemType == 0 ) ? R.layout.row_task_search : R.layout.row_class_search, null);
        final ItemViewHolder itemViewHolder = new ItemViewHolder(row_view);

        // The manager is captured once per holder and checked on every toggle, so permission
        // changes made later are still seen.
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(parent.getContext());
        ((CustomSwitch) itemViewHolder.itemView.findViewById(R.id.reminderSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // While notifications are disabled, the switch is turned back off and the error
                // callback runs, and nothing is saved.
                if (notificationManager.areNotificationsEnabled()){
                    // Section and position are read when the switch changes, so the holder's
                    // current binding decides which entry is updated.
                    if (itemViewHolder.getSection() == 0) {
                        // The filtered entries are deep copies, so the reminder is set on the copy
                        // for display and on the stored task. The stored task is found in
                        // "mytasks" with indexOf, which compares using equals.
                        MyTask t = (MyTask) ((ArrayList<HashMap<String, Object>>) filteredDayData.get("tasks")).get(itemViewHolder.getPositionInSection()).get("task");
                        t.setReminder(isChecked);
                        ((MyTask) ((List) Singleton.getInstance().getMyData().get("mytasks")).get(((List) Singleton.getInstance().getMyData().get("mytasks")).indexOf(t))).setReminder(isChecked);
                    }
                    else {
                        int week = (itemViewHolder.getSection() - 1) / 7 + 1;
                        int day = (itemViewHolder.getSection() - 1) % 7;
                        HashMap<String, Object> obj = ((ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) filteredDayData.get(Integer.toString(week))).get(Integer.toString(day))).get(itemViewHolder.getPositionInSection());
                        MyClass mc = (MyClass)obj.get("class");
                        ClassVariation v = (ClassVariation)obj.get("variation");
                        v.setReminder(isChecked);
                        // The stored class and its variation are located with equals-based
                        // indexOf, in the same way as tasks.
                        MyClass storedClass = (MyClass) ((List) Singleton.getInstance().getMyData().get("myclasses")).get(((List) Singleton.getInstance().getMyData().get("myclasses")).indexOf(mc));
                        storedClass.getClassVariations().get(storedClass.getClassVariations().indexOf(v)).setReminder(isChecked);
                        for (Integer w : v.getArrayOfWeeks()){
                            for (Integer d : v.getArrayOfDays()){
                                // This is the inverse of the section mapping: week w, day d gives
                                // section (w−1)×7+1+d. For example, w=2, d=3 gives section 11.
                                // Every section where this variation appears is refreshed, so its
                                // other rows show the new reminder state.
                                int sectionToBeUpdated = ((w-1)*7 + 1) + d;
                                notifySectionDataSetChanged(sectionToBeUpdated);
                            }
                        }
                    }
                    // Both the task and class branches end here, persisting the data and
                    // rebuilding notifications.
                    Singleton.getInstance().cacheStuff();
                    Singleton.getInstance().notificationStuff();
                }
                else{
                    System.out.println("Show notification error!");
                    ((CustomSwitch) itemViewHolder.itemView.findViewById(R.id.reminderSwitch)).setChecked(false);
                    myRowInterface.showNotificationError();
                }
            }
        });
        return itemViewHolder;
    }

    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, int section, int itemIndex, int itemType) {
        if (section == 0) {
            HashMap<String, Object> myTask = ((ArrayList<HashMap<String, Object>>) this.filteredDayData.get("tasks")).get(itemIndex);
            // Row content is filled by the shared configurators. The parent passed in is the
            // ViewGroup last stored by one of the create methods.
            TasksAdapter.configureRow(viewHolder, parent, myTask, myRowInterface, this, true);
        }
        else {
            int week = (section - 1) / 7 + 1;
            int day = (section - 1) % 7;
            HashMap<String, Object> obj = ((ArrayList<HashMap<String, Object>>) ((HashMap<String,Object>)filteredDayData.get(Integer.toString(week))).get(Integer.toString(day))).get(itemIndex);
            ClassesAdapter.configureRow(viewHolder, parent, obj, myRowInterface, null);
        }
    }

    /**
     * The ghost header is an empty view with full width and content height.
     */
    public SectioningAdapter.GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        View v = new View(parent.getContext());
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new GhostHeaderViewHolder(v);
    }


    public int getSectionHeaderUserType(int section) {
        return 0;
    }

}
