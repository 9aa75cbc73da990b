/*
 * Robolectric tests that open the week grid screen from the main screen's full-screen button, draw
 * its grid by hand and check the grid's pixel geometry, the week buttons, the one-time scroll to
 * the first class, and saving the grid as an image to the gallery. Each test stores classes
 * through MainActivityTest.storeClass before opening, then openFromMainScreen fills the two
 * controller fields that tearDown later destroys. ShadowFileImageDecoder is registered for the
 * whole class so that saving an image can decode the written file.
 */
package com.zenletor.schooltimetable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HorizontalActivityTest.ShadowFileImageDecoder.class)
public class HorizontalActivityTest {

    /**
     * insertImage(resolver, path, ...) decodes the file with ImageDecoder, whose SDK 35 native
     * nCreate(FileDescriptor, long, boolean, Source) has no legacy Robolectric shadow (it returns
     * null, then ImageDecoder throws a NullPointerException); this decodes the file as a stream.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class ShadowFileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
            // Wraps the descriptor in a stream and hands it to the stream overload with a
            // 4096-byte buffer, keeping the other arguments as given.
            return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, source);
        }
    }

    /**
     * Main screen that launches the grid screen; kept so tearDown can destroy it.
     */
    private ActivityController<MainActivity> main;
    /**
     * Grid screen built from the intent the main screen started.
     */
    private ActivityController<HorizontalActivity> controller;

    @After
    public void tearDown() {
        // The grid screen is torn down before the main screen that launched it; the null checks
        // cover tests that fail before opening either one.
        if (controller != null) controller.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
    }

    /**
     * Goes through the real button rather than building the grid screen directly, so the grid
     * screen receives exactly the intent the main screen sends, extras included.
     */
    private HorizontalActivity openFromMainScreen() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.fullscreen).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(HorizontalActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(HorizontalActivity.class, intent).setup();
        // Runs work the screen posted during setup, so the week buttons and fab state are settled
        // before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Robolectric lays the window out but does not draw it; this draws the grid as the screen would. */
    private HorizontalView drawGrid(HorizontalActivity activity) {
        HorizontalView grid = activity.findViewById(R.id.horizontalView);
        // The grid must already be laid out, since Bitmap.createBitmap throws on a zero width or
        // height.
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
        // Runs whatever the draw posted, such as fab visibility changes or the scroll to the first
        // class.
        shadowOf(Looper.getMainLooper()).idle();
        return grid;
    }

    @Test
    public void fullScreenButtonShowsTheWeekGridAndTheFabSavesItToTheGallery() {
        // One class in week 1 on day 1, from 09:00 to 10:00.
        MainActivityTest.storeClass("Physics", Arrays.asList(1), Arrays.asList(1), "09:00", "10:00");
        HorizontalActivity activity = openFromMainScreen();

        LinearLayout days = activity.findViewById(R.id.headerLinearLayout);
        assertEquals(7, days.getChildCount());
        // Index 1 of the header row holds the Monday label.
        assertEquals("MON", ((TextView) days.getChildAt(1)).getText().toString());
        HorizontalView grid = drawGrid(activity);
        // Each hour is 120dp tall with a 20dp margin above and below; e.g. height = 24 × 120 + 2 ×
        // 20 = 2920dp, summed in pixels term by term.
        int hour = Singleton.dpToPx(120), top = Singleton.dpToPx(20);
        assertEquals(24 * hour + 2 * top, grid.getHeight());
        // The 09:00 class's top is inset by 2dp from its hour line (20 + 1080 + 2 = 1102dp) and
        // its bottom is inset by 2dp above 10:00 (20 + 1200 − 2 = 1218dp).
        assertEquals(top + 9 * hour + Singleton.dpToPx(2), (int) grid.getTopPoint());
        assertEquals(top + 10 * hour - Singleton.dpToPx(2), (int) grid.getBottomPoint());

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Registers an output stream at the content URI with id 1, the row the first insert into
        // the images table refers to, so the saved bitmap bytes land in gallery.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);
        // With the permission already granted, the fab saves straight away instead of asking for
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.fab).performClick();

        // The save also leaves one JPEG in the app's files directory, and its name is matched
        // against the inserted row's display name below.
        String[] files = activity.getFilesDir().list((dir, name) -> name.startsWith("School_Timetable_") && name.endsWith(".jpg"));
        assertEquals(1, files.length);
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(files[0], resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // A successful save deletes no gallery rows.
        assertTrue(resolver.getDeleteStatements().isEmpty());
        assertTrue(gallery.size() > 0);
        assertEquals("Saved timetable to gallery!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weekButtonsSwitchTheGridAndTheFabHidesOnAWeekWithoutClasses() {
        // The only class is in week 2 on day 3, so week 1, the week shown first, is empty.
        MainActivityTest.storeClass("Week two", Arrays.asList(2), Arrays.asList(3), "14:00", "15:00");
        HorizontalActivity activity = openFromMainScreen();
        LinearLayout weeks = activity.findViewById(R.id.mySegmentedView);
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        assertEquals(4, weeks.getChildCount());

        HorizontalView grid = drawGrid(activity);
        // With no class in the shown week, the grid has no top point and the fab is hidden.
        assertNull(grid.getTopPoint());
        assertTrue(fab.isOrWillBeHidden());

        // The second of the four buttons selects week 2; the points are read again after a fresh
        // draw.
        weeks.getChildAt(1).performClick();
        drawGrid(activity);
        assertEquals(2, grid.getCurrentWeek());
        // 14:00 gives 20 + 14 × 120 + 2 = 1702dp.
        assertEquals(Singleton.dpToPx(20) + 14 * Singleton.dpToPx(120) + Singleton.dpToPx(2), (int) grid.getTopPoint());
        assertFalse(fab.isOrWillBeHidden());
    }

    @Test
    public void theGridScrollsToTheFirstClassOnceAndARedrawKeepsTheUsersScroll() {
        MainActivityTest.storeClass("Physics", Arrays.asList(1), Arrays.asList(1), "09:00", "10:00");
        HorizontalView grid = drawGrid(openFromMainScreen());
        ScrollView scroll = (ScrollView) grid.getParent();
        // Lets the delayed scroll run for one second; computeScroll then advances the scroller to
        // its target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scroll.computeScroll();
        // The scroll target is the class's top point minus the 20dp top margin: 9 × 120 + 2 =
        // 1082dp.
        assertEquals(9 * Singleton.dpToPx(120) + Singleton.dpToPx(2), scroll.getScrollY());

        // Simulates the user scrolling back to the top; after another draw the position must stay
        // at 0, so the automatic scroll happens only once.
        scroll.scrollTo(0, 0);
        drawGrid(controller.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scroll.computeScroll();
        assertEquals(0, scroll.getScrollY());
    }

    @Test
    public void oneWeekHidesTheWeekSelector() {
        // The week count is written before the screen opens, so the screen reads 1 when it builds.
        Singleton.getInstance().getEditor().putInt("countOfWeeks", 1).apply();
        assertEquals(View.GONE, openFromMainScreen().findViewById(R.id.mySegmentedView).getVisibility());
    }

    @Test
    public void withoutStoragePermissionTheFabAsksForItAndSavesOnceGranted() {
        MainActivityTest.storeClass("Physics", Arrays.asList(1), Arrays.asList(1), "09:00", "10:00");
        HorizontalActivity activity = openFromMainScreen();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Gives the later save a gallery target; the permission is deliberately not granted.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), new ByteArrayOutputStream());

        activity.findViewById(R.id.fab).performClick();
        // The first click only requests storage permission and writes no file.
        assertArrayEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, activity.getFilesDir().list((dir, name) -> name.endsWith(".jpg")).length);
        // A denied result still writes nothing; the granted result that follows saves one JPEG and
        // shows the same toast as a direct save.
        activity.onRequestPermissionsResult(6969, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, activity.getFilesDir().list((dir, name) -> name.endsWith(".jpg")).length);
        activity.onRequestPermissionsResult(6969, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, activity.getFilesDir().list((dir, name) -> name.endsWith(".jpg")).length);
        assertEquals("Saved timetable to gallery!", ShadowToast.getTextOfLatestToast());
    }
}
