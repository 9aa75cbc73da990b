/*
 * Custom view that draws the colors from Singleton.getColorsArray() as a centered grid of rounded
 * squares and lets the user pick one for a MyClass. doStuff computes one rect per palette entry
 * from the measured width, along with the total height. onMeasure reruns doStuff when the width
 * changes, and setMyClass always reruns it. onDraw fills each rect with the entry's second element
 * and draws a check icon on the tile whose index equals the class's color. Touch picks a tile on
 * down and commits its index on up, but only while a class is set.
 */
package com.zenletor.schooltimetable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ColorsView extends View {

    private Paint textPaint;

    private List<HashMap<String, Object>> arrayOfTagRects;


    private int parentWidth = 0;
    private float heightOfView = 0;
    private HashMap<String, Object> entryTouched;
    private int numberOfColorsPerLine = 10;
    /**
     * Computed once when the class loads, so Singleton.dpToPx must already work at that point.
     */
    private static final int sizeOfItem = Singleton.dpToPx(35); //35
    private static final int padding = Singleton.dpToPx(10); //10
    private static final int cornerRadius  = Singleton.dpToPx(6);

    private int imageInset = Singleton.dpToPx(8);

    private MyClass myClass;


    public ColorsView(Context context) {
        super(context);
        arrayOfTagRects = new ArrayList<HashMap<String, Object>>();
    }

    public ColorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arrayOfTagRects = new ArrayList<HashMap<String, Object>>();
    }

    public ColorsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arrayOfTagRects = new ArrayList<HashMap<String, Object>>();
    }

    public ColorsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        arrayOfTagRects = new ArrayList<HashMap<String, Object>>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);

        for (int i = 0; i < arrayOfTagRects.size(); i++) {
            HashMap<String, Object> mytag = arrayOfTagRects.get(i);

            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(Color.parseColor((String) mytag.get("startColor")));
            RectF myRect = ((RectF) mytag.get("bezierrect"));
            canvas.drawRoundRect(myRect, cornerRadius, cornerRadius, fillPaint);

            
            // The class color is a palette index; the check icon is inset imageInset from each
            // edge of the matching tile.
            if (myClass != null && i == myClass.getClassColor()) {
                Drawable drawable = getResources().getDrawable(R.drawable.done, null);
                drawable.setBounds((int) myRect.left + imageInset, (int) myRect.top + imageInset, (int) myRect.right - imageInset, (int) myRect.bottom - imageInset);
                drawable.draw(canvas);
            }
        }
    }

    public void setMyClass(MyClass myClass) {
        this.myClass = myClass;

        doStuff();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int previousParentWidth = parentWidth;
        // The layout is rebuilt when the measured width differs from the previous one. The
        // reported height comes from the last doStuff pass.
        int previousHeightOfView = (int) Math.ceil(heightOfView);
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        if (previousParentWidth != parentWidth || previousHeightOfView != (int) Math.ceil(heightOfView)) {
            doStuff();
        }
        setMeasuredDimension(parentWidth, (int) Math.ceil(heightOfView));

    }

    private void doStuff() {
        // CALCULATE HOW MANY ENTRIES FIT IN ONE LINE
        numberOfColorsPerLine = Singleton.getInstance().getColorsArray().length;
        // Example: a palette of 10 with 35dp tiles and 10dp gaps needs 10*35 + 9*10 = 440dp. At a
        // width of 300dp the count drops to 6 (260dp), since 7 would need 305dp.
        while ((numberOfColorsPerLine * sizeOfItem) + ((numberOfColorsPerLine - 1) * padding) > parentWidth) {
            numberOfColorsPerLine--;
        }


        arrayOfTagRects.clear();

        // NOW PREPARE THE RECT'S POSITIONING AND SIZING
        float startPointX;
        float startPointY = 0;
        heightOfView = 0;

        // Splits the leftover width evenly for centering; the division is done in integer
        // arithmetic before the float assignment. Example: 300dp with 6 tiles gives (300 - 260) /
        // 2 = 20dp on the left.
        startPointX = (parentWidth - ((numberOfColorsPerLine * sizeOfItem) + ((numberOfColorsPerLine - 1) * padding))) / 2;
        float startPointXPlusWidth = startPointX;



        Rect textBounds = new Rect();

        for (int i = 0; i < Singleton.getInstance().getColorsArray().length; i++) {

            String[] entry = Singleton.getInstance().getColorsArray()[i];

            // Wraps to a new row when the next tile would pass the right edge or when i reaches a
            // multiple of the per-line count. Each new row restarts at the same centered x and
            // moves down by one tile plus one gap.
            if ((i != 0 && startPointXPlusWidth + sizeOfItem > parentWidth) || (i > 0 && (i % numberOfColorsPerLine) == 0)) {
                startPointX = (parentWidth - ((numberOfColorsPerLine * sizeOfItem) + ((numberOfColorsPerLine - 1) * padding))) / 2;
                startPointXPlusWidth = startPointX;
                startPointY += (sizeOfItem + padding);
            }

            HashMap<String, Object> mytag = new HashMap<String, Object>();
            mytag.put("startColor", entry[1]);
            mytag.put("endColor", entry[1]);
            mytag.put("bezierrect", new RectF(startPointX, startPointY, startPointX + sizeOfItem, startPointY + sizeOfItem));
            mytag.put("tag", i);

            arrayOfTagRects.add(mytag);

            startPointX += (sizeOfItem + padding);
            startPointXPlusWidth = startPointX;

            // Ends as the bottom of the last row. Example: 10 entries at 6 per line give two rows,
            // 35 + 10 + 35 = 80dp.
            heightOfView = startPointY + sizeOfItem;
        }
        invalidate();
        // Makes onMeasure run again so the new height is reported.
        requestLayout();

    }


    public boolean onTouchEvent(MotionEvent event) {
        if (myClass != null) {

            // A down on a tile returns true so the view keeps receiving events until the up; a
            // down outside every tile falls through to super.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                for (HashMap<String, Object> op : arrayOfTagRects) {
                    RectF myRect = (RectF) op.get("bezierrect");
                    if (myRect.contains(x, y)) {
                        entryTouched = op;
                        return true;
                    }
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (entryTouched != null) {

                    // Commits the tile chosen on down even if the finger moved off it, then
                    // redraws so the check moves to that tile.
                    myClass.setClassColor((int) entryTouched.get("tag"));
                    entryTouched = null;
                    invalidate();
                    requestLayout();
                    return false;
                }
            }
        }

        return super.onTouchEvent(event);
    }
}
