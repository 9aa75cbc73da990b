package com.zenletor.schooltimetable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Lists the classes of one weekday and refreshes when a "refreshData" or "reloadDay" event
 * arrives.
 */
public class DayFragment extends Fragment {

    RecyclerView recyclerView;
    ClassesAdapter classesAdapter;
    private int dayNumber;

    public DayFragment() {

    }

    /**
     * Must be called before onCreateView, because the adapter reads dayNumber only when it is
     * built. The value is not saved in the arguments Bundle, so a fragment the system recreates
     * starts at day 0.
     */
    public void setDayNumber(int position) {
        dayNumber = position;
    }

    @Subscribe
    public void onMessageEvent(Notification event) {

        // EventBus delivers on the poster's thread, so the adapter refresh is posted to the UI
        // thread.
        if (event.getName().equalsIgnoreCase("refreshData") || event.getName().equalsIgnoreCase("reloadDay")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    classesAdapter.notifyAllSectionsDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_day, container, false);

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

            @Override
            public void showNotificationError() {
            }
        }, (ImageView) v.findViewById(R.id.noDataView), dayNumber);
        recyclerView.setAdapter(classesAdapter);

        // Registered only after classesAdapter exists, because the event handler uses it.
        EventBus.getDefault().register(this);

        return v;
    }
}
