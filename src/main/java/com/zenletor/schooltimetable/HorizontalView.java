/*
 * Draws one week of the timetable as a scrollable grid: 25 hour lines with time labels down the
 * left, seven day columns to their right, and one block per class placed by its start and end
 * times. onMeasure records the available width and fixes the height to a whole day, and onDraw
 * uses that width to size the day columns. Each class block is a layout that is inflated, sized to
 * its rectangle and painted straight onto the canvas. While drawing, onDraw records the vertical
 * span of all blocks in topPoint and bottomPoint, uses it to scroll the parent ScrollView after a
 * week change, and shows or hides the floating button.
 */
package com.zenletor.schooltimetable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.threeten.bp.LocalTime;

public class HorizontalView extends View {
    private final static int sizeOfItem = Singleton.dpToPx(35);
    private final static int padding = Singleton.dpToPx(10);
    private final static int cornerRadius = Singleton.dpToPx(6);

    /**
     * Week number whose entries are drawn; used in string form as the outer key into Singleton's
     * day data.
     */
    private int currentWeek = 1;

    public int getCurrentWeek() {
        return currentWeek;
    }

    /**
     * Only marks the first class for scrolling and schedules a redraw; the scroll itself happens
     * in the next onDraw.
     */
    public void setCurrentWeek(int currentWeek) {
        this.currentWeek = currentWeek;
        scrollToFirstClass = true;
        invalidate();
        requestFocus();
    }

    /**
     * Pixel top of the highest class block and bottom of the lowest, rebuilt on each draw; both
     * stay null when the week has no classes.
     */
    private Integer topPoint = null, bottomPoint = null;
    // Set by setCurrentWeek: only the next draw scrolls to the first class, so later redraws keep
    // the user's scroll position.
    private boolean scrollToFirstClass;

    public Integer getTopPoint() {
        return topPoint;
    }

    public Integer getBottomPoint() {
        return bottomPoint;
    }

    /**
     * Width given by the last onMeasure; stays 0 until the view is first measured.
     */
    private int parentWidth = 0;
    private float heightOfView = 0f;

    /**
     * Optional button, shown when the drawn week has at least one class and hidden when it has
     * none.
     */
    FloatingActionButton fab;

    public HorizontalView(Context context) {
        super(context);
    }

    public HorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HorizontalView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    private int numberOfColorsPerLine = 10;


    /**
     * Gap kept between a class block and its neighbours and cell edges.
     */
    private int rectInset = Singleton.dpToPx(2);
    private int heightOfHour = Singleton.dpToPx(120);
    private int widthOfTimeColumn = Singleton.dpToPx(60);

    private int startingYPosition = Singleton.dpToPx(20);

    public int getWidthOfTimeColumn() {
        return widthOfTimeColumn;
    }

    public int getStartingYPosition() {
        return startingYPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        topPoint = null;
        bottomPoint = null;

        canvas.drawColor(Color.TRANSPARENT);

        // Integer division, so leftover pixels stay empty at the right edge, e.g. (1080 - 180) / 7
        // = 128 with 4 pixels left over.
        final int widthOfDay = (parentWidth - widthOfTimeColumn) / 7;

        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getContext().getResources().getColor(R.color.horizontalLineSeperator));
        mPaint.setStrokeWidth(Singleton.dpToPx(1));

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(Color.parseColor("#FFFFFF"));

        // Runs 25 times so the 24:00 line closes the day; its label is formatted as hour 0 because
        // LocalTime only accepts hours 0 to 23.
        for (int i = 0; i <= 24; i++) {
            canvas.drawLine(widthOfTimeColumn, startingYPosition + i * heightOfHour, parentWidth, startingYPosition + i * heightOfHour, mPaint);
            // Adding minus half of (descent + ascent) centres the label vertically on its hour
            // line.
            canvas.drawText(LocalTime.of(i >= 24 ? 0 : i, 0).format(Singleton.getInstance().getTimeFormatterWithout00()), widthOfTimeColumn / 2, startingYPosition + i * heightOfHour - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }

        for (int i = 0; i < 7; i++) {
            // Entries are looked up by week string, then by day index "0" to "6"; each day's list
            // is walked in stored order, and only each entry and the one after it are compared.
            ArrayList<HashMap<String, Object>> dayData = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) Singleton.getInstance().getDayData().get(Integer.toString(currentWeek))).get(Integer.toString(i));
            for (int j = 0; j < dayData.size(); j++) {
                HashMap<String, Object> data = dayData.get(j);
                MyClassSuperClass cl = (MyClassSuperClass) data.get("class");
                ClassVariation cv = (ClassVariation) data.get("variation");
                // Minutes since midnight, e.g. 09:30 gives 570.
                int timeFromStartInMinutes = (int) (cv.getStartsAt().getHour() * 60f + cv.getStartsAt().getMinute());
                int lengthInMinutes = (int) (cv.getEndsAt().getHour() * 60f + cv.getEndsAt().getMinute()) - timeFromStartInMinutes;
                // When the next entry starts before this one ends, this block is cut off at the
                // next start so the two don't overlap, e.g. 09:00 to 10:30 followed by 10:00 gives
                // 60 minutes instead of 90.
                if (j < dayData.size() - 1) {
                    if (((ClassVariation) dayData.get(j + 1).get("variation")).getStartsAt().isBefore(cv.getEndsAt())) {
                        int timeFromStartInMinutesNextClass = (int) (((ClassVariation) dayData.get(j + 1).get("variation")).getStartsAt().getHour() * 60f + ((ClassVariation) dayData.get(j + 1).get("variation")).getStartsAt().getMinute());
                        lengthInMinutes = timeFromStartInMinutesNextClass - timeFromStartInMinutes;
                    }
                }
                // heightOfHour / 60 pixels per minute, so a 45-minute class is three quarters of
                // an hour row high.
                int pixelHeight = (int) ((float) lengthInMinutes * ((float) heightOfHour / 60f));

                // Left and top are moved in by rectInset and right and bottom are pulled in by it,
                // so adjacent blocks keep a gap.
                RectF rectF = new RectF(rectInset + widthOfTimeColumn + i * widthOfDay,
                        rectInset + startingYPosition + ((float) timeFromStartInMinutes * ((float) heightOfHour / 60f)),
                        widthOfTimeColumn + i * widthOfDay + widthOfDay - rectInset,
                        startingYPosition + ((float) timeFromStartInMinutes * ((float) heightOfHour / 60f)) + pixelHeight - rectInset);
                topPoint = topPoint == null ? (int) rectF.top : Math.min(topPoint, (int) rectF.top);
                bottomPoint = bottomPoint == null ? (int) rectF.bottom : Math.max(bottomPoint, (int) rectF.bottom);

                // The view is never attached to a parent, so it must be measured and laid out by
                // hand before draw will paint it at the block's size.
                View v = LayoutInflater.from(getContext()).inflate(R.layout.horizontal_class_view, null);
                ((TextView) v.findViewById(R.id.classNameLabel)).setText(TextUtils.isEmpty(cv.getVariationTitle()) ? cl.getClassTitle() : cl.getClassTitle() + " \u2022 " + cv.getVariationTitle());
                ((TextView) v.findViewById(R.id.classTimeLabel)).setText(cv.getStartsAt().format(Singleton.getInstance().getTimeFormatter()) + "\n" + cv.getEndsAt().format(Singleton.getInstance().getTimeFormatter()));
                ((GradientDrawable) v.getBackground()).setColor(Color.parseColor(Singleton.getInstance().getColorsArray()[cl.getClassColor()][1]));

                v.measure(View.MeasureSpec.makeMeasureSpec((int) rectF.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) rectF.height(), View.MeasureSpec.EXACTLY));
                v.layout((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);

                // The detached view paints from its own origin, so the canvas is moved to the
                // block's corner and restored afterwards to keep later drawing in place.
                canvas.save();
                canvas.translate(rectF.left, rectF.top);
                v.draw(canvas);
                canvas.restore();
            }
        }


        if (topPoint != null && bottomPoint != null) {
            // Scrolls so the earliest class sits near the top, keeping the same top margin the
            // grid has above 0:00; the parent must be a ScrollView.
            if (scrollToFirstClass)
                ((ScrollView) getParent()).smoothScrollTo(0, topPoint - startingYPosition);
            if (fab != null)
                fab.show();
        } else {
            if (fab != null)
                fab.hide();
        }
        // Cleared after every draw so only the first draw after a week change moves the scroll
        // position.
        scrollToFirstClass = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Height covers 24 hour rows plus a startingYPosition margin above the 0:00 line and below
        // the 24:00 line, whatever height the parent offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), heightOfHour * 24 + startingYPosition * 2);
    }
}
