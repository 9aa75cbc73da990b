/*
 * Draws one horizontal row of equal rounded tags, for either weeks 1..countOfWeeks or weekdays
 * 0..6, and lets taps toggle them in a ClassVariation. setClassVariation must come before drawing
 * or touching, since both read that variation's week or day list. doStuff lays the tags out
 * centered in the current width and runs again when the measured width changes. A tag is drawn
 * with the gradient when its number is in the variation's list; a tap adds or removes that number
 * and redraws.
 */
package com.zenletor.schooltimetable;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectionTaggedView extends View {
    // Tag type for weeks; any other value shows weekdays
    private static final int WEEKLOOP = 1;
    /**
     * These sizes are converted from dp once, when the class loads.
     */
    private static int sizeOfItem = Singleton.dpToPx(35);
    private static int padding = Singleton.dpToPx(10);
    private int parentWidth = 0;
    private float heightOfView = 0;
    private static int cornerRadius = Singleton.dpToPx(6);
    private int typeOfTags;
    /**
     * Each entry holds the tag number under "tag" and its bounds under "bezierrect"; draw order
     * and hit-testing both follow this list.
     */
    private List<HashMap<String, Object>> arrayOfTagRects = new ArrayList<>();
    /**
     * Holds the tag hit by the last ACTION_DOWN until the matching ACTION_UP toggles it.
     */
    private HashMap<String, Object> entryTouched;
    private ClassVariation classVariation;


    public SelectionTaggedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SelectionTaggedView);
        // The first attribute of the styleable selects the tag type, and weeks are the default.
        typeOfTags = a.getInteger(0, WEEKLOOP);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);
        Paint deselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        deselectedPaint.setColor(this.getContext().getResources().getColor(R.color.colorDeselectedIndexes));
        Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient runs vertically over the view's height, so each selected tag shows the full
        // color range.
        selectedPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, this.getHeight(), this.getContext().getResources().getColor(R.color.startGradientColor), this.getContext().getResources().getColor(R.color.endGradientColor), Shader.TileMode.MIRROR));
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        int notesLabelFontSize = (int) this.getContext().getResources().getDimension(R.dimen.notesLabelFontSize);
        textPaint.setTextSize(notesLabelFontSize);
        textPaint.setColor(Color.parseColor("#FFFFFF"));


        for (HashMap<String, Object> x : arrayOfTagRects) {
            float xPos = ((RectF)(x.get("bezierrect"))).left + ((RectF)(x.get("bezierrect"))).width() / 2;
            // Tag tops are at 0, so height/2 is the vertical center. Subtracting the mean of
            // descent and ascent (ascent is negative) moves the baseline so the text sits
            // centered.
            float yPos = ((RectF)(x.get("bezierrect"))).height() / 2 - ((textPaint.descent() + textPaint.ascent()) / 2);
            if (this.typeOfTags == WEEKLOOP) {
                canvas.drawRoundRect(((RectF)(x.get("bezierrect"))), cornerRadius, cornerRadius, (classVariation.getArrayOfWeeks().contains((Integer)x.get("tag"))) ? selectedPaint : deselectedPaint);
                canvas.drawText(Integer.toString((Integer)x.get("tag")), xPos, yPos, textPaint);
            }
            else {
                canvas.drawRoundRect(((RectF)(x.get("bezierrect"))), cornerRadius, cornerRadius, (classVariation.getArrayOfDays().contains((Integer)x.get("tag"))) ? selectedPaint : deselectedPaint);
                String day = Singleton.getInstance().getWeekdays().get((Integer)x.get("tag"));
                // Weekdays are labeled with the first two characters of their name, so each name
                // needs at least two characters.
                canvas.drawText(day.substring(0,2), xPos, yPos, textPaint);
            }
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Tags are rebuilt only on a size change, because doStuff calls requestLayout. Rebuilding
        // on every measure would trigger measurement again without end.
        int previousParentWidth = parentWidth;
        int previousHeightOfView = (int) Math.ceil(heightOfView);
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (parentWidth != previousParentWidth || previousHeightOfView != (int) Math.ceil(heightOfView)) {
            doStuff();
        }
        // The height is always one tag tall, whatever the height spec asks for.
        this.setMeasuredDimension(parentWidth, sizeOfItem);
    }

    public void setClassVariation(final ClassVariation classVariation) {
        this.classVariation = classVariation;
        doStuff();
    }

    private void doStuff() {
        arrayOfTagRects.clear();
        heightOfView = 0;
        SharedPreferences pref = Singleton.getInstance().getPreferences();
        int weekCount = pref.getInt("countOfWeeks", 4);
        List<Integer> array = new ArrayList<>(4);
        for (int i = 1; i <= weekCount; i++) {
            array.add(i);
        }
        List<Integer> arrayOfDays = new ArrayList<>(7);
        for (int i = 0; i < 7; i++) {
            arrayOfDays.add(i);
        }
        // The week list is built in any case, but only one of the two lists is laid out.
        array = (typeOfTags == WEEKLOOP) ? array : arrayOfDays;

        // The row is centered by integer arithmetic. For example, width 1000, tag 100, padding 30
        // and 4 tags give a row of 490 and a start of (1000−490)/2 = 255.
        float x = (parentWidth - (((sizeOfItem * array.size()) + (padding * (array.size() - 1))))) / 2;
        for (final Integer i : array){
            HashMap<String, Object> map = new HashMap<>();
            map.put("tag", i);
            map.put("bezierrect", new RectF(x, 0, x + sizeOfItem, 0 + sizeOfItem));
            arrayOfTagRects.add(map);
            x += sizeOfItem + padding;
        }

        this.invalidate();
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //handle the touch
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            for (HashMap<String, Object> map : arrayOfTagRects) {
                if (((RectF)(map.get("bezierrect"))).contains(x, y)) {
                    this.entryTouched = map;
                    return true;
                }
            }
        }
        else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The tag recorded on down is toggled wherever the finger lifts. The Integer casts
            // select remove(Object) rather than remove(int index), so the value is removed, not a
            // position.
            if (entryTouched != null) {
                if (typeOfTags == WEEKLOOP) {
                    if (classVariation.getArrayOfWeeks().contains((Integer)entryTouched.get("tag"))){
                        classVariation.getArrayOfWeeks().remove((Integer)entryTouched.get("tag"));
                    }
                    else {
                        classVariation.getArrayOfWeeks().add((Integer)entryTouched.get("tag"));
                    }
                }
                else {
                    if (classVariation.getArrayOfDays().contains((Integer)entryTouched.get("tag"))){
                        classVariation.getArrayOfDays().remove((Integer)entryTouched.get("tag"));
                    }
                    else {
                        classVariation.getArrayOfDays().add((Integer)entryTouched.get("tag"));
                    }
                }
                entryTouched = null;
                this.invalidate();
                return false;
            }
        }

        return super.onTouchEvent(event);
    }

}
