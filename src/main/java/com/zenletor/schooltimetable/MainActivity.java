/*
 * Main timetable screen. It builds a row of week buttons, a pager of weekday pages, a "go to
 * today" button, an add menu, a settings menu and a sliding tasks panel. Shared state lives in
 * Singleton: the selected week, today's weekday index, preferences and the stored class and task
 * lists. Week changes are broadcast on EventBus. onCreate must run first, because
 * onAttachedToWindow sizes the panel and moves fab and goToTodayButton using the views it found.
 * onResume later re-centers the pager on today if at least a minute has passed.
 */
package com.zenletor.schooltimetable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends AppCompatActivity {

    private SlidingUpPanelLayout slidingPaneLayout;
    private DayPagerAdapter myViewPagerAdapter;
    private ViewPager myViewPager;
    private FloatingActionButton fab;
    private RecyclerView tasksListView;
    /**
     * Free-tier cap. A user who is not pro and already has 6 or more classes (or tasks) is sent to
     * IAPActivity instead of the create screen, so 5 existing items still open the editor and 6 do
     * not.
     */
    final int iapOverObjectsCount = 6;
    private TextView tasksTitle;
    private ImageButton expandCollapseButton;
    private Button goToTodayButton;
    /**
     * Tracks whether goToTodayButton is currently shown, so the scroll listener starts a scale
     * animation only when the state flips and not on every scroll callback.
     */
    private boolean goToTodayVisible;
    /**
     * Latest ViewPager scroll state, written by the page-change listener below.
     */
    private int mScrollState;
    private LinearLayout mySegmentedView;
    private List<Button> weekButtons = new ArrayList<>();

    /**
     * Compared in onResume; it is refreshed only when the pager is actually re-centered, so the
     * re-center can happen at most once per elapsed minute.
     */
    private Long viewPagerResetDate = Calendar.getInstance().getTimeInMillis(); //used for onResume to check if viewpager should be reset

    public SlidingUpPanelLayout getSlidingPaneLayout() {
        return slidingPaneLayout;
    }


    /**
     * Fills mySegmentedView with one button per week, labelled "W1" to "Wn", where n comes from
     * the "countOfWeeks" preference (default 4). The button matching Singleton.currentWeek gets a
     * filled gradient background and white text; the others get no background and gradient-shaded
     * text. weekButtons is rebuilt in the same order, so week w is at index w-1, and the click
     * handler relies on that mapping.
     */
    private void weekButtonsStuff(){
        weekButtons.clear();
        // The loop is 1-based because the week numbers shown, stored in the tag and held in
        // currentWeek all start at 1.
        for (int i=1;i<=Singleton.getInstance().getPreferences().getInt("countOfWeeks",4); i++) {
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.mySegmentStyle);
            Button button = new Button(ctw,null,0);
            button.setText("W"+i);
            LinearLayoutCompat.LayoutParams lp = new LinearLayoutCompat.LayoutParams(Singleton.dpToPx(45),ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            button.setLayoutParams(lp);
            button.setGravity(Gravity.CENTER);

            // currentWeek must lie between 1 and the week count, both here and in the click
            // handler, which indexes weekButtons with currentWeek-1.
            if(i==Singleton.getInstance().currentWeek){
                button.setBackgroundResource(R.drawable.gradientbutton);
                button.setTextColor(Color.parseColor("#FFFFFF"));
                button.getPaint().setShader(null);
            }
            else{
                button.setBackgroundResource(0);
                // Vertical gradient from the top of the text to its text-size height. With stops
                // 0.3 and 1, the top 30% is the solid start color, which then blends into the end
                // color. Clearing the shader (set to null) is what lets the selected button's
                // plain white text show.
                Shader textShader=new LinearGradient(0, 0, 0, button.getPaint().getTextSize(),
                        new int[]{getResources().getColor(R.color.startGradientColor),
                                getResources().getColor(R.color.endGradientColor)},
                        new float[]{0.3f, 1}, Shader.TileMode.CLAMP);
                button.getPaint().setShader(textShader);
            }

            mySegmentedView.addView(button);
            // The tag carries the week number that the click handler reads back and casts to
            // Integer.
            button.setTag(i);
            weekButtons.add(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the already selected week does nothing. Otherwise the old selection
                    // is restyled as unselected, currentWeek is updated, and then the new button
                    // is styled as selected.
                    if(((Integer)button.getTag())!=Singleton.getInstance().currentWeek) {

                        // Before currentWeek changes it still points at the old selection, so this
                        // index addresses the button being deselected.
                        weekButtons.get(Singleton.getInstance().currentWeek-1).setBackgroundResource(0);
                        Shader textShader=new LinearGradient(0, 0, 0, weekButtons.get(Singleton.getInstance().currentWeek-1).getPaint().getTextSize(),
                                new int[]{getResources().getColor(R.color.startGradientColor),
                                        getResources().getColor(R.color.endGradientColor)},
                                new float[]{0.3f, 1}, Shader.TileMode.CLAMP);
                        weekButtons.get(Singleton.getInstance().currentWeek-1).getPaint().setShader(textShader);
                        // From here on, currentWeek-1 addresses the newly clicked button.
                        Singleton.getInstance().currentWeek = (int) button.getTag();
                        weekButtons.get(Singleton.getInstance().currentWeek-1).setBackgroundResource(R.drawable.gradientbutton);
                        weekButtons.get(Singleton.getInstance().currentWeek-1).setTextColor(Color.parseColor("#FFFFFF"));
                        weekButtons.get(Singleton.getInstance().currentWeek-1).getPaint().setShader(null);

                        // Tells subscribers to reload their data for the newly chosen week.
                        EventBus.getDefault().post(new Notification("refreshData"));
                    }
                }
            });
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); //initialize parent object
        Window window = this.getWindow();
        setContentView(R.layout.activity_main); //set layout



        // Asks for a 32-bit RGBA window surface.
        window.setFormat(PixelFormat.RGBA_8888);

        mySegmentedView = findViewById(R.id.mySegmentedView);

        // mySegmentedView must be looked up before this call, since the buttons are added to it.
        weekButtonsStuff();


        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() { //fab on click listener
            @Override
            public void onClick(View view) {
                Context wrapper = new ContextThemeWrapper(MainActivity.this, R.style.MyPopupMenu);
                final PopupMenu popup = new PopupMenu(wrapper, fab); //create new popupmenu
                popup.getMenuInflater().inflate(R.menu.fab_menu, popup.getMenu()); //get menu xml and inflate it
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()){
                            case R.id.addClass:
                                // Example: a non-pro user with 6 stored classes gets the purchase
                                // screen, while one with 5 gets NewClassActivity. The "myclasses"
                                // entry in the data map is expected to be a List.
                                if(!Singleton.getInstance().checkIfPro() && ((List) Singleton.getInstance().getMyData().get("myclasses")).size()>=iapOverObjectsCount){

                                    Intent intent = new Intent(getApplicationContext(), IAPActivity.class);
                                    startActivity(intent);
                                }
                                else{
                                    Intent intent = new Intent(getApplicationContext(), NewClassActivity.class);
                                    startActivity(intent);
                                }
                                return true;

                            case R.id.addTask:
                                // The same free-tier check, applied to the "mytasks" list.
                                if(!Singleton.getInstance().checkIfPro() && ((List) Singleton.getInstance().getMyData().get("mytasks")).size()>=iapOverObjectsCount){
                                    Intent intent = new Intent(getApplicationContext(), IAPActivity.class);
                                    startActivity(intent);
                                }
                                else{
                                    Intent intent = new Intent(getApplicationContext(), NewTaskActivity.class);
                                    startActivity(intent);
                                }
                                return true;

                            default:
                                return false;
                        }

                    }
                });
                popup.show(); //show popup
            }
        });

        final ImageButton moreButton = findViewById(R.id.more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context wrapper = new ContextThemeWrapper(MainActivity.this, R.style.MyPopupMenu);
                PopupMenu popup = new PopupMenu(wrapper, findViewById(R.id.more)); //create new popupmenu
                popup.getMenuInflater().inflate(R.menu.settings_menu, popup.getMenu()); //get menu xml and inflate it
                // The purchase entry is added only for non-pro users, in group 1 with item id 0.
                // The "case 0" below dispatches it.
                if(!Singleton.getInstance().checkIfPro()){
                    popup.getMenu().add(1,0,0,"Buy Premium");
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() { //menu item click listener
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()){
                            case R.id.feedback:
                                Singleton.getInstance().sendFeedback(MainActivity.this);
                                return true;



                            // Item id 0 is the dynamically added "Buy Premium" entry.
                            case 0:
                                Intent intent = new Intent(getApplicationContext(), IAPActivity.class);
                                startActivity(intent);
                                return true;

                            default:
                                return false;
                        }
                    }
                });
                popup.show(); //show popup
            }
        });

        // Runs before the adapter is built, presumably so the Singleton day data the pager uses is
        // ready.
        Singleton.getInstance().updateDayDataStuff(this,null);




        findViewById(R.id.myToolbar).setPadding(0,Singleton.getInstance().getStatusBarHeight(),0,0); //sets toolbar padding (transparent status bar padding)

        myViewPagerAdapter = new DayPagerAdapter(getSupportFragmentManager()); //creates viewpager adapter
        myViewPagerAdapter.addAll(Singleton.getInstance().getWeekdays()); //adds weekdays to the adapter

        myViewPager = findViewById(R.id.viewPager); //attaches variable to viewpager

        myViewPager.setAdapter(myViewPagerAdapter); //sets adapter to the viewpager
        // The pager starts on the centered copy of today, which leaves room to swipe in both
        // directions.
        myViewPager.setCurrentItem(myViewPagerAdapter.getCenterPosition(Singleton.getInstance().dayOfWeek)); //sets to current day

        goToTodayButton = findViewById(R.id.goToTodayButton); //finds and sets variable to button

        goToTodayButton.setOnClickListener(new View.OnClickListener() { //click listener
            @Override
            public void onClick(View v) {
                Singleton.getInstance().dayOfWeekStuff(); //dayofweek = today
                myViewPager.setCurrentItem(myViewPagerAdapter.getCenterPosition(Singleton.getInstance().dayOfWeek)); //set current page to that day
            }
        });

        // The hidden state is set here and matched by an immediate scale_down animation.
        goToTodayVisible = false; //initially hidden

        Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.scale_down); //load animation xml and play it
        goToTodayButton.startAnimation(animation);

        myViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() { //page change listener for viewpager
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The page index taken modulo the number of weekdays gives the weekday shown.
                // Example: with 5 weekdays, position 12 is weekday 2. If that differs from today's
                // index, the button is revealed; if it matches, the button is hidden.
                if(position%Singleton.getInstance().getWeekdays().size()!=Singleton.getInstance().dayOfWeek && !goToTodayVisible){ //when you are on a "wrong" day (not today) and it isn't visible
                    goToTodayVisible = true; //set it as true
                    goToTodayButton.setVisibility(View.VISIBLE); //make it visible
                    Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.scale_up); //load animation xml and play it
                    goToTodayButton.startAnimation(animation);
                }
                else if(position%Singleton.getInstance().getWeekdays().size()==Singleton.getInstance().dayOfWeek && goToTodayVisible){ //when you are on today and "go to today" button is visible
                    goToTodayVisible = false; //set it to false
                    Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.scale_down); //load animation xml and play it
                    goToTodayButton.startAnimation(animation);
                }
            }

            @Override
            public void onPageSelected(int position) { //when a page is selected
                // Pages within one week's length of either end of the adapter count as too close
                // to the edge. Landing there jumps back to the centered copy of today, so endless
                // swiping never reaches the real ends.
                boolean reachedBottom = position <= Singleton.getInstance().getWeekdays().size(); //variables for if it has gone too far
                boolean reachedTop = position >= myViewPagerAdapter.getCount() - Singleton.getInstance().getWeekdays().size();

               if (reachedBottom || reachedTop) {
                   myViewPager.setCurrentItem(myViewPagerAdapter.getCenterPosition(Singleton.getInstance().dayOfWeek)); //set current item to center
               }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mScrollState = state;
            }
        });

        // The tab strip follows the same pager, so its tabs and the pages stay in sync.
        RecyclerTabLayout recyclerTabLayout = findViewById(R.id.myTabLayout); //get variable for tablayout
        recyclerTabLayout.setUpWithViewPager(myViewPager); //send viewpager data to the tablayout

        ((ImageButton)findViewById(R.id.fullscreen)).setImageBitmap(Singleton.addGradient(BitmapFactory.decodeResource(getResources(),R.drawable.fullscreen))); //sets imagebutton with gradient
        ((ImageButton)findViewById(R.id.searchbutton)).setImageBitmap(Singleton.addGradient(BitmapFactory.decodeResource(getResources(),R.drawable.search))); //sets imagebutton with gradient


        ((ImageButton)findViewById(R.id.more)).setImageBitmap(Singleton.addGradient(BitmapFactory.decodeResource(getResources(),R.drawable.more))); //sets imagebutton with gradient

        ((ImageButton)findViewById(R.id.fullscreen)).setOnClickListener(new View.OnClickListener() { //on click listener
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HorizontalActivity.class);
                startActivity(intent);
            }
        });

        ((ImageButton)findViewById(R.id.searchbutton)).setOnClickListener(new View.OnClickListener() { //on click listener
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                startActivity(intent);
            }
        });


        // The task list inside dragView is registered as the panel's scrollable view, so the list
        // can scroll on its own inside the expanded panel.
        slidingPaneLayout = findViewById(R.id.slidingPaneLayout);
        tasksListView = findViewById(R.id.dragView).findViewById(R.id.mylistview);
        slidingPaneLayout.setScrollableView(tasksListView);


        expandCollapseButton = findViewById(R.id.expandcollapsebutton);
        expandCollapseButton.setImageBitmap(Singleton.getInstance().getArrowup());
        expandCollapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than EXPANDED (collapsed, dragging and so on) counts as closed
                // here and expands the panel.
                if(slidingPaneLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
                    slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                else{
                    slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        });

        tasksTitle = findViewById(R.id.dragView).findViewById(R.id.myTitle);
        // The title and list start invisible and are faded in by the slide listener as the panel
        // opens.
        tasksTitle.setAlpha(0f);
        tasksListView.setAlpha(0f);

        slidingPaneLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // The arrow switches to "down" once the panel is more than 15% open.
                if(slideOffset>0.15){
                    expandCollapseButton.setImageBitmap(Singleton.getInstance().getArrowdown());
                }
                else{
                    expandCollapseButton.setImageBitmap(Singleton.getInstance().getArrowup());
                }
                // The fade reaches full opacity at 10% open. Example: offset 0.05 gives alpha 0.5,
                // and any offset from 0.1 upward gives 1.
                float alpha = Math.min(slideOffset*10,1);
                tasksTitle.setAlpha(alpha);
                tasksListView.setAlpha(alpha);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {}

        });





    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Display cutout insets exist only from API 28. The stored cutOutHeight is the top plus
        // bottom of the first bounding rect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (displayCutout != null) {
                List<Rect> rects = displayCutout.getBoundingRects();
                for(int i = 0; i < 1; i++) {
                    int top = rects.get(i).top;
                    int bottom = rects.get(i).bottom;
                    Singleton.getInstance().cutOutHeight = top + bottom;
                }
            }
        }

        // The collapsed panel is 45dp of visible header plus the navigation bar height, so the
        // header sits above the nav bar.
        slidingPaneLayout.setPanelHeight(Singleton.getInstance().getNavBarHeight(this)+Singleton.dpToPx(45));

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
        // The FAB's bottom margin is set 28dp below the panel's top edge, so the FAB overlaps the
        // panel edge.
        params.bottomMargin = slidingPaneLayout.getPanelHeight() - Singleton.dpToPx(28);

        // Announces the new panel and nav-bar sizes so subscribers can adjust their own layout.
        EventBus.getDefault().post(new Notification("navBarHeightChange"));

        // goToTodayButton is assigned in onCreate; the null check covers an attach that happens
        // before that assignment.
        if(goToTodayButton!=null){
            ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) goToTodayButton.getLayoutParams();
            // Keeps the "go to today" button 15dp above the top of the panel.
            params2.bottomMargin = slidingPaneLayout.getPanelHeight() + Singleton.dpToPx(15);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-centering happens only when more than 60 whole seconds have passed since the last
        // reset. Example: returning after 45 s keeps the current page, while returning after 61 s
        // jumps to today.
        if(TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().getTimeInMillis()-viewPagerResetDate)>60){ //if the secs between current time and time when viewpager was reset is bigger than 60
            viewPagerResetDate = Calendar.getInstance().getTimeInMillis(); //reset the date
            myViewPager.setCurrentItem(myViewPagerAdapter.getCenterPosition(Singleton.getInstance().dayOfWeek)); //set current day as focus
        }

        // Called on every resume; whether to actually prompt is decided inside AppRater.
        AppRater.afterResumeAskForRatingStuff(this); //check if should ask for rating

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { //when user presses a button

        if (keyCode == KeyEvent.KEYCODE_BACK) { //back button
            // Back sends the whole task to the background instead of finishing this activity, so
            // the screen is kept when the app is reopened.
            this.moveTaskToBack(true); //move app to background
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the first entry of grantResults is checked, and the requestCode is not examined.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                System.out.println("Permission granted to make calls!");

            }


    }



}
