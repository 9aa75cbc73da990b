/*
 * Shows the day's tasks in a RecyclerView backed by TasksAdapter. It reacts to EventBus
 * notifications by name: "refreshData" or "reloadTasks" reload the list, and "navBarHeightChange"
 * resizes the toolbar. It registers on the bus at the end of onCreateView and unregisters in
 * onDestroyView, so events arrive only while the view and adapter exist.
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

public class TasksFragment extends Fragment {
    RecyclerView recyclerView;
    TasksAdapter tasksAdapter;
    private View rootView;

    public TasksFragment() {
    }

    @Subscribe
    public void onMessageEvent(final Notification notification) {
        // Names are compared ignoring case. Work is posted to the UI thread because the subscriber
        // runs on whatever thread posted the event.
        if (notification.getName().equalsIgnoreCase("refreshData") || notification.getName().equalsIgnoreCase("reloadTasks")) {
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            tasksAdapter.notifyAllSectionsDataSetChanged();
                        }
                    }
            );
        } else if (notification.getName().equalsIgnoreCase("navBarHeightChange")) {
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            heightChange();
                        }
                    }
            );
        }
    }

    /**
     * Sets the toolbar height to the nav bar height plus 45dp. It does nothing before onCreateView
     * has set rootView.
     */
    void heightChange() {
        if (rootView != null) {
            View toolbar = rootView.findViewById(R.id.myToolbar);
            toolbar.getLayoutParams().height = Singleton.getInstance().getNavBarHeight(getContext(), true) + Singleton.dpToPx(45);
            toolbar.requestLayout();
            System.out.println("onAttach!!!! " + toolbar.getLayoutParams().height);
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_tasks, container, false);

        // Sizes the toolbar right after inflation, before any height-change event can arrive.
        heightChange();

        recyclerView = rootView.findViewById(R.id.mylistview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Row callbacks forward links, emails and calls to Singleton with this fragment's
        // activity. The notification-error callback does nothing.
        recyclerView.setAdapter(tasksAdapter = new TasksAdapter(new Singleton.MyRowInterface() {
            @Override
            public void openURL(String url) {
                Singleton.getInstance().openURL(getActivity(), url);
            }

            @Override
            public void sendEmail(String email) {
                Singleton.getInstance().sendEmail(getActivity(), email);
            }

            @Override
            public void makeCall(String phoneNumber) {
                Singleton.getInstance().makeCallIfAllowed(getActivity(), phoneNumber);
            }

            @Override
            public void showNotificationError() {

            }
        }, rootView.findViewById(R.id.noDataView)));

        // Registered only after tasksAdapter is assigned, so event handlers never see it null.
        EventBus.getDefault().register(this);

        return rootView;
    }

}
