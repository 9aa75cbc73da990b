/*
 * Sets up process-wide state once at start: the ThreeTen time-zone data first, then the shared
 * Singleton with the application context.
 */
package com.zenletor.schooltimetable;

import android.app.Application;

import com.jakewharton.threetenabp.AndroidThreeTen;

public class CustomApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        AndroidThreeTen.init(this);
        Singleton.getInstance().init(getApplicationContext());
    }
}
