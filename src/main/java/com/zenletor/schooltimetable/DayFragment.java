/*
 * Shows one weekday's classes in a vertical list. The day index comes from the arguments Bundle
 * and is given to a ClassesAdapter, along with the noDataView. Rows hand their URL, email and call
 * actions to the Singleton, using the hosting activity. While its view exists, the fragment is
 * registered on the default EventBus and redraws all sections on a refreshData or reloadDay
 * notification. Registration is the last step of onCreateView and is undone in onDestroyView, so
 * events arrive only while classesAdapter is set.
 */
package com.zenletor.schooltimetable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DayFragment extends Fragment {

    RecyclerView recyclerView;
    ClassesAdapter classesAdapter;
    private int dayNumber;

    public DayFragment() {

    }

    /**
     * Must be called before onCreateView, because the adapter reads dayNumber only when it is
     * built. The value is kept in the arguments Bundle, so a fragment the system recreates keeps
     * its day.
     */
    public void setDayNumber(int position) {
        dayNumber = position;
        Bundle arguments = new Bundle();
        arguments.putInt("dayNumber", position);
        setArguments(arguments);
    }

    @Subscribe
    public void onMessageEvent(Notification event) {

        // Event names are compared without regard to case, and any other name is ignored.
        if (event.getName().equalsIgnoreCase("refreshData") || event.getName().equalsIgnoreCase("reloadDay")) {
            // EventBus delivers on the posting thread by default, so the adapter update is posted
            // to the UI thread, where views must be changed.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    classesAdapter.notifyAllSectionsDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // This pairs with the register call in onCreateView, so no event reaches an adapter whose
        // view has been destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_day, container, false);
        // The day is read back from the arguments, which survive recreation. Without arguments the
        // field keeps its current value, which is 0 for a fresh instance.
        if (getArguments() != null) dayNumber = getArguments().getInt("dayNumber");

        recyclerView = v.findViewById(R.id.mylistview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        classesAdapter = new ClassesAdapter(new Singleton.MyRowInterface() {
            @Override
            public void openURL(String url) {
                Singleton.getInstance().openURL(getActivity(), url);
            }

            @Override
            public void sendEmail(String email) {
                Singleton.getInstance().sendEmail(getActivity(), email);
            }

            @Override
            public void makeCall(String number) {
                Singleton.getInstance().makeCallIfAllowed(getActivity(), number);
            }

            // Left empty, so notification errors from rows in this list give no feedback.
            @Override
            public void showNotificationError() {
            }
        }, v.findViewById(R.id.noDataView), dayNumber);
        recyclerView.setAdapter(classesAdapter);

        // Registered only after classesAdapter exists, so an event delivered at once already has
        // an adapter to notify.
        EventBus.getDefault().register(this);

        return v;
    }
}
