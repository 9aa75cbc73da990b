/*
 * Shows the week's timetable in one HorizontalView under a header of weekday labels. A row of
 * W1..Wn buttons switches which week the view draws, and a floating button exports the grid as a
 * JPEG to the gallery. onCreate builds the header, then sizes spacers, padding and margins from
 * the status and navigation bar heights. It finds the view before building the week buttons, which
 * read the view's current week. On export, saveImage renders the header and the view to bitmaps,
 * crops the view to its grid and stacks the two with mergeBitmaps. On Android 6 and later the
 * storage permission is checked first, and a grant reported to onRequestPermissionsResult resumes
 * the export.
 */
package com.zenletor.schooltimetable;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.LocalDateTime;

public class HorizontalActivity extends AppCompatActivity {

    private HorizontalView horizontalView;
    private FloatingActionButton fab;
    private LinearLayout mySegmentedView, headerLinearLayout;
    private List<Button> weekButtons = new ArrayList<>();

    /**
     * Adds TextViews with week day names to the header bar
     */
    private void dayButtonsStuff() {
        for (String day : Singleton.getInstance().getWeekdays()) {

            TextView myText = new TextView(getApplicationContext());
            // Keeps the first three letters in upper case, so "Monday" becomes "MON". Each weekday
            // name therefore needs at least three characters.
            myText.setText(day.substring(0, 3).toUpperCase());
            myText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            myText.setTextSize(18);
            myText.setTextColor(Color.parseColor("#FFFFFF"));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.gravity = Gravity.CENTER_VERTICAL;
            myText.setLayoutParams(params);
            myText.setGravity(Gravity.CENTER);

            headerLinearLayout.addView(myText);
        }
    }

    /**
     * Sets up the segmented control showing week numbers
     */
    private void weekButtonsStuff() {

        weekButtons.clear();
        // With one week or fewer (4 when the preference is unset), the control is hidden, no
        // buttons are made and weekButtons stays empty.
        if (Singleton.getInstance().getPreferences().getInt("countOfWeeks", 4) <= 1) {
            mySegmentedView.setVisibility(View.GONE);
        } else {
            for (int i = 1; i <= Singleton.getInstance().getPreferences().getInt("countOfWeeks", 4); i++) {

                // The button is themed through mySegmentStyle. A defStyleAttr of 0 keeps the
                // default button style from overriding that theme.
                ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.mySegmentStyle);
                Button button = new Button(ctw, null, 0);

                button.setText("W" + i);
                LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(
                        Singleton.dpToPx(45), ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER_VERTICAL;
                button.setLayoutParams(params);
                button.setGravity(Gravity.CENTER);

                // The selected week gets the filled gradient background and white text. Its shader
                // is cleared so the plain white shows.
                if (i == horizontalView.getCurrentWeek()) {
                    button.setBackgroundResource(R.drawable.gradientbutton);
                    button.setTextColor(Color.parseColor("#FFFFFF"));
                    button.getPaint().setShader(null);
                } else {
                    button.setBackgroundResource(0);
                    // An unselected week gets no background and a vertical gradient across its
                    // text, up to the text size. The start color holds until 30% and then blends
                    // to the end color at 100%.
                    Shader textShader = new LinearGradient(0, 0, 0, button.getPaint().getTextSize(),
                            new int[]{
                                    getResources().getColor(R.color.startGradientColor),
                                    getResources().getColor(R.color.endGradientColor),
                            }, new float[]{0.3f, 1}, Shader.TileMode.CLAMP);
                    button.getPaint().setShader(textShader);
                }
                mySegmentedView.addView(button);
                // The tag holds the 1-based week number, which the click handler reads back.
                button.setTag(i);
                weekButtons.add(button);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking the current week does nothing. Otherwise the old button (index
                        // week minus 1) is restyled as unselected, the view switches week, and the
                        // new button gets the selected style. Order matters: getCurrentWeek()
                        // names the old button before setCurrentWeek and the new one after it.
                        // Example: going from week 1 to 3 clears index 0 and fills index 2.
                        if ((int) button.getTag() != horizontalView.getCurrentWeek()) {
                            weekButtons.get(horizontalView.getCurrentWeek() - 1).setBackgroundResource(0);
                            Shader textShader = new LinearGradient(0, 0, 0,
                                    weekButtons.get(horizontalView.getCurrentWeek() - 1).getPaint().getTextSize(),
                                    new int[]{
                                            getResources().getColor(R.color.startGradientColor),
                                            getResources().getColor(R.color.endGradientColor),
                                    }, new float[]{0.3f, 1}, Shader.TileMode.CLAMP);
                            weekButtons.get(horizontalView.getCurrentWeek() - 1).getPaint().setShader(textShader);
                            horizontalView.setCurrentWeek((int) button.getTag());
                            weekButtons.get(horizontalView.getCurrentWeek() - 1).setBackgroundResource(R.drawable.gradientbutton);
                            weekButtons.get(horizontalView.getCurrentWeek() - 1).setTextColor(Color.parseColor("#FFFFFF"));
                            weekButtons.get(horizontalView.getCurrentWeek() - 1).getPaint().setShader(null);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the view its own current week, so whatever setCurrentWeek does runs again on
        // every resume.
        horizontalView.setCurrentWeek(horizontalView.getCurrentWeek());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android 9 and later the window may draw into a display cutout on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        setContentView(R.layout.activity_horizontal);

        headerLinearLayout = findViewById(R.id.headerLinearLayout);
        dayButtonsStuff();
        // Both spacers get the navigation bar size as their width, and the header is padded down
        // by the status bar height.
        findViewById(R.id.spacerview).getLayoutParams().width = Singleton.getInstance().getNavBarHeight(HorizontalActivity.this);
        findViewById(R.id.spacerview2).getLayoutParams().width = Singleton.getInstance().getNavBarHeight(HorizontalActivity.this);
        findViewById(R.id.header).setPadding(0, Singleton.getInstance().getStatusBarHeight(), 0, 0);

        fab = findViewById(R.id.fab);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
        params.bottomMargin = Singleton.dpToPx(15);
        // The fab sits 60 dp plus the navigation bar size from the right, and 15 dp from the
        // bottom.
        params.rightMargin = Singleton.getInstance().getNavBarHeight(HorizontalActivity.this) + Singleton.dpToPx(60);
        horizontalView = findViewById(R.id.horizontalView);
        horizontalView.fab = fab;

        mySegmentedView = findViewById(R.id.mySegmentedView);
        // This must follow the assignment of horizontalView, because the buttons compare against
        // its current week.
        weekButtonsStuff();
        ((ImageButton) findViewById(R.id.backbutton)).setImageBitmap(Singleton.addGradient(BitmapFactory.decodeResource(getResources(), R.drawable.back)));
        ((ImageButton) findViewById(R.id.backbutton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before Android 6 the permission is granted at install time, so the export runs
                // at once. Later versions check it at runtime.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        saveImage();
                    } else {
                        // The user's answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(HorizontalActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6969);
                    }
                } else {
                    saveImage();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since a single permission was requested. A denial, or
        // an empty result from a cancelled request, does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            saveImage();
    }

    private void saveImage() {
        try {
            // Both views are drawn into bitmaps of their full size. A view with zero width or
            // height makes createBitmap throw IllegalArgumentException, which neither catch below
            // handles.
            Bitmap headerBitmap = Bitmap.createBitmap(headerLinearLayout.getWidth(), headerLinearLayout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas1 = new Canvas(headerBitmap);
            headerLinearLayout.draw(canvas1);

            Bitmap horizontalViewBitmap = Bitmap.createBitmap(horizontalView.getWidth(), horizontalView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(horizontalViewBitmap);
            horizontalView.draw(canvas2);

            // Crops the view bitmap to the grid: it starts getStartingYPosition above topPoint and
            // keeps the grid height plus that margin on both sides. Example: top 200, bottom 900
            // and start 50 give y 150 and height 800.
            Bitmap onlyTheGridBitmap = Bitmap.createBitmap(horizontalViewBitmap, 0, horizontalView.getTopPoint().intValue() - horizontalView.getStartingYPosition(),
                    horizontalView.getWidth(), (horizontalView.getBottomPoint().intValue() - horizontalView.getTopPoint().intValue()) + (horizontalView.getStartingYPosition() * 2));

            Bitmap merged = mergeBitmaps(headerBitmap, onlyTheGridBitmap);
            // The current timestamp gives each export a separate file name.
            String imageTitle = "School_Timetable_" + LocalDateTime.now().toString() + ".jpg";
            // The JPEG is first written to app-private storage, because insertImage reads the
            // image from a file path into the gallery.
            File file = new File(getFilesDir(), imageTitle);
            OutputStream out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting.
            merged.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // insertImage returns null when the gallery insert fails.
            if (MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), imageTitle, "School Timetable app") == null)
                throw new IOException("Could not add " + imageTitle + " to the gallery");
            Toast.makeText(this, "Saved timetable to gallery!", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "Could not save timetable", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Could not save timetable", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stacks the header above the grid in a bitmap as wide as the grid. The header is shifted
     * right by getWidthOfTimeColumn(), so it starts where that column ends. Example: a header 100
     * tall over a grid 800 tall gives a bitmap 900 tall.
     */
    public Bitmap mergeBitmaps(Bitmap overlay, Bitmap bitmap) {
        Bitmap combined = Bitmap.createBitmap(bitmap.getWidth(), overlay.getHeight() + bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);
        canvas.drawBitmap(overlay, horizontalView.getWidthOfTimeColumn(), 0, null);
        canvas.drawBitmap(bitmap, 0, overlay.getHeight(), null);

        return combined;
    }
}
