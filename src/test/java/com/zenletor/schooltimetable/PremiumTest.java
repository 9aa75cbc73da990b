/*
 * Tests the limits of the free version, the purchase screen and the rating prompt of the main
 * screen. Paid status is read through Singleton.checkIfPro and set through setPRO. The rating
 * tests count how often the main screen is resumed and step the main looper clock to see when a
 * MaterialDialog appears. The two controller fields are set only by the tests that need them, and
 * tearDown destroys whichever are set.
 */
package com.zenletor.schooltimetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.LocalDateTime;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    private ActivityController<MainActivity> main;
    private ActivityController<IAPActivity> iap;

    @After
    public void tearDown() {
        if (iap != null) iap.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
    }

    /**
     * Unlike the shared helpers, this does not idle the main looper.
     */
    private MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Taps a button that opens a popup menu and returns its titles; taps the one named, if any. */
    private List<String> menu(MainActivity activity, int button, String tap) {
        activity.findViewById(button).performClick();
        // The most recent popup window of the application holds the menu as a ListView.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
            if (titles.get(i).equals(tap)) {
                // Taps every item with a matching title, passing no item view. All titles are
                // still returned.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        return titles;
    }

    /**
     * Gives the class name of the next started screen, or null if nothing was started. Reading it
     * removes it from the queue.
     */
    private String nextScreen(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void aSeventhClassWhileFreeOpensPremiumWhoseBuyLeavesTheAppUnpaidWithoutAStore() {
        // Six stored classes reach the free limit, so "Add Class" opens the purchase screen
        // instead of the editor.
        for (int i = 0; i < 6; i++) {
            MainActivityTest.storeClass("Class " + i, Arrays.asList(1), Arrays.asList(1), "09:00", "10:00");
        }
        MainActivity activity = start();
        menu(activity, R.id.fab, "Add Class");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IAPActivity.class.getName(), intent.getComponent().getClassName());

        iap = Robolectric.buildActivity(IAPActivity.class, intent).setup();
        Button buy = iap.get().findViewById(R.id.buybutton);
        assertEquals("Buy", buy.getText().toString());
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // In the Robolectric environment the purchase does not complete, so the app stays unpaid
        // and the purchase screen stays open.
        assertFalse(Singleton.getInstance().checkIfPro());
        assertFalse(iap.get().isFinishing());
    }

    @Test
    public void freeUsersGetBuyPremiumAndATaskLimitThatAPurchaseLifts() {
        // Six tasks reach the free limit for tasks.
        for (int i = 0; i < 6; i++) {
            MainActivityTest.storeTask("Task " + i, null, LocalDateTime.now().plusDays(1));
        }
        MainActivity activity = start();
        // While free, the more menu offers "Buy Premium" next to "Feedback", and tapping it opens
        // the purchase screen.
        assertTrue(menu(activity, R.id.more, "Buy Premium").contains("Feedback"));
        assertEquals(IAPActivity.class.getName(), nextScreen(activity));
        menu(activity, R.id.fab, "Add Task");
        assertEquals(IAPActivity.class.getName(), nextScreen(activity));

        // Marking the app's own product as bought takes effect in the screen that is already open.
        Singleton.getInstance().setPRO(activity.getString(R.string.productid));

        // Once paid, "Feedback" is the only entry left in the more menu.
        assertEquals(Arrays.asList("Feedback"), menu(activity, R.id.more, null));
        menu(activity, R.id.fab, "Add Task");
        assertEquals(NewTaskActivity.class.getName(), nextScreen(activity));
        // Started without an intent, the purchase screen shows that Premium is owned.
        iap = Robolectric.buildActivity(IAPActivity.class).setup();
        assertEquals("You already own Premium!", ((TextView) iap.get().findViewById(R.id.buybutton)).getText().toString());
    }

    @Test
    public void onlyAPurchaseOfTheAppsProductMarksItPaidAndThatSurvivesARestart() {
        // A product id other than the app's does not count as a purchase.
        Singleton.getInstance().setPRO("some.other.product");
        assertFalse(Singleton.getInstance().checkIfPro());

        Singleton.getInstance().setPRO(RuntimeEnvironment.getApplication().getString(R.string.productid));
        // Running init again reloads state the way a restart would.
        Singleton.getInstance().init(RuntimeEnvironment.getApplication());

        assertTrue(Singleton.getInstance().checkIfPro());
    }

    /** Resumes the main screen until it has been resumed `count` times; the dialog shown 2 s later, if any. */
    private MaterialDialog resumeUntil(int count, int resumed) {
        Dialog earlier = ShadowDialog.getLatestDialog();
        // Runs count minus resumed pause and resume pairs. For example, resumeUntil(25, 24) adds
        // one resume.
        for (int i = resumed; i < count; i++) {
            main.pause().resume();
        }
        // After 1990 ms no new dialog may have appeared, and the next 20 ms pass the 2000 ms mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1990));
        assertSame(earlier, ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Gives null when the latest dialog is still the one from before.
        return ShadowDialog.getLatestDialog() == earlier ? null : (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void every25thResumeAsksForARatingAfterTwoSecondsUntilRated() {
        MainActivity activity = start();
        // setup counts as the first resume, so resumes 1 to 24 bring no prompt.
        assertNull(resumeUntil(24, 1));

        MaterialDialog dialog = resumeUntil(25, 24);
        assertTrue(dialog.isShowing());
        assertEquals(((TextView) activity.getLayoutInflater().inflate(R.layout.ratepopup, null)).getText(), ((TextView) dialog.getCustomView()).getText());
        assertEquals("Remind me later", dialog.getActionButton(DialogAction.NEUTRAL).getText().toString());
        // "Remind me later" starts nothing, and the prompt comes back at resume 50.
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialog = resumeUntil(50, 25);
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button starts an email intent.
        assertEquals("mailto:", shadowOf(activity).getNextStartedActivity().getData().toString());

        dialog = resumeUntil(75, 50);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button opens the app's store page, after which resume 100 brings no prompt.
        assertEquals("market://details?id=com.zenletor.schooltimetable", shadowOf(activity).getNextStartedActivity().getData().toString());

        assertNull(resumeUntil(100, 75));
    }

    @Test
    public void theRatingPromptSkipsAClosedScreenAndRateWithoutAStoreStillCounts() {
        start();
        for (int i = 1; i < 25; i++) {
            main.pause().resume();
        }
        // The screen is destroyed before the 2 second delay runs out.
        main.pause().stop().destroy();
        main = null;
        // The delayed prompt is skipped because its screen is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowDialog.getLatestDialog());

        // The count carries over from before, so this start is resume 26.
        start();
        // Starting an intent that no activity handles now throws, as it would on a device without
        // a store.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        resumeUntil(50, 26).getActionButton(DialogAction.POSITIVE).performClick();
        // Pressing rate still marks this version as rated even though the store could not be
        // opened.
        assertTrue(AppRater.checkIfRatedThisVersion());
    }
}
