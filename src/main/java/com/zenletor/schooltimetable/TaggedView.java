/*
 * Lays out a list of tags as rounded rectangles that wrap left to right into rows, and draws them.
 * Each tag is either a plain string or a non-archived MyTask. setTags and onMeasure both call
 * doStuff. doStuff rebuilds arrayOfTagRects and heightOfView from the current parentWidth. onDraw
 * and onTouchEvent only read those cached maps. Pressing and then releasing on a task tag opens
 * NewTaskActivity with a copy of that task.
 */
package com.zenletor.schooltimetable;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

public class TaggedView extends View {
    /**
     * The task tag map hit on ACTION_DOWN, held until the following ACTION_UP uses and clears it.
     */
    private HashMap<String, Object> entryTouched;
    private Paint textPaint;
    private static final int textVerticalPadding = Singleton.dpToPx(6);
    private static final int textNoIconPadding = Singleton.dpToPx(10);
    private static final int textToIconPadding = 5;
    private static final int textWithIconAfterPadding = 6;
    private static final int tagMargin = Singleton.dpToPx(6);
    /**
     * Width used for the current layout. It is zero until the first onMeasure, so tags set earlier
     * are first laid out one per row and then re-laid out once the real width arrives.
     */
    private int parentWidth = 0;
    private static final int iconSize = 16;
    private float heightOfView = 0;

    /**
     * One map per drawn tag, holding "bezierrect" (the background), "string", "stringx" and
     * "stringy" (the text baseline), plus "myTask" for task tags only.
     */
    private List<HashMap<String, Object>> arrayOfTagRects = new ArrayList<>();
    public ArrayList<Object> tags;
    private static final int cornerRadius = Singleton.dpToPx(6);

    public TaggedView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public TaggedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TaggedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TaggedView(Context context)
    {
        super(context);
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);

        final Paint rectpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectpaint .setColor(getContext().getResources().getColor(R.color.colorTags));

        // Draws each cached background and its text with the textPaint built by the last doStuff
        // call.
        for (HashMap<String, Object> entry : arrayOfTagRects) {
            RectF bezierrect = (RectF)entry.get("bezierrect");
            canvas.drawRoundRect(bezierrect, cornerRadius, cornerRadius, rectpaint);
            canvas.drawText((String)entry.get("string"), (Float)entry.get("stringx"), (Float)entry.get("stringy"), textPaint);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int compareDifferenceWidth = parentWidth;
        int compareDifferenceHeight = (int)Math.ceil(heightOfView);

        parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        // The layout is rebuilt only when this measure pass differs from the values the current
        // layout was built for.
        if ((compareDifferenceWidth != parentWidth) || (compareDifferenceHeight != (int)Math.ceil(heightOfView))) {
            doStuff();
        }

        // Height comes from the laid-out rows, rounded up, so the view measures 0 tall when no tag
        // was laid out.
        setMeasuredDimension(parentWidth, (int) Math.ceil(heightOfView));
    }

    public void setTags(ArrayList<Object> tags) {
        this.tags = tags;
        doStuff();
    }

    /**
     * Recomputes every tag's position from tags and parentWidth, then asks for a redraw and a new
     * measure so the new height takes effect.
     */
    private void doStuff() {
        arrayOfTagRects.clear();
        heightOfView = 0;

        if (tags == null) {
            invalidate();
            requestLayout();
            return;
        }

        float totalTextWidth = 0;
        // Despite its name, this is the top y of the current row, starting 5dp down.
        float padding = Singleton.dpToPx(5);
        float textHeight;

        Rect bounds = new Rect();

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(Singleton.dpToPx(16));
        textPaint.setColor(Color.parseColor("#FFFFFF"));
        // Full line height from ascent to descent, used as the text height of every tag.
        textHeight = textPaint.descent()-textPaint.ascent();

        for (int i = 0 ; i < tags.size() ; i++) {
            Object tag = tags.get(i);

            HashMap<String, Object> entryHashMap = new HashMap<>();

            String str;
            if (tag instanceof MyTask) {
                MyTask myTask = (MyTask)tag;
                // Archived tasks produce no entry and take no space.
                if (myTask.isCheckIfArchived()) {
                    continue;
                }
                str = myTask.getTaskTitle() + " - " + myTask.getDueDate().format(Singleton.getInstance().getDueDateFormatter());
                entryHashMap.put("myTask", myTask);
            } else {
                str = (String) tag;
            }

            textPaint.getTextBounds(str, 0, str.length(), bounds);

            // Wraps when the tag's box would pass the right edge, but never before the first tag.
            // Example in dp with width 200: a 100-wide tag takes 0 to 120 and advances x to 126. A
            // next tag 70 wide needs 126+70+20=216, which is over 200, so it moves to a new row.
            if (i != 0 && (totalTextWidth + bounds.width() + (textNoIconPadding + textNoIconPadding)) > parentWidth) {
                totalTextWidth = 0;
                // Moves down one row: box height (text plus 6dp above and below) plus the 6dp gap
                // between rows.
                padding += (textHeight + textVerticalPadding + textVerticalPadding + tagMargin);
            }

            entryHashMap.put("string", str);
            entryHashMap.put("bezierrect", new RectF(totalTextWidth, padding, (totalTextWidth + bounds.width() + (textNoIconPadding + textNoIconPadding)), ((padding) + (textHeight + textVerticalPadding + textVerticalPadding))));
            entryHashMap.put("stringx", totalTextWidth + textNoIconPadding);
            // Baseline equals box top plus 6dp plus the ascent, which centres the text vertically
            // in its box.
            entryHashMap.put("stringy", padding + textVerticalPadding + textHeight - textPaint.descent());

            arrayOfTagRects.add(entryHashMap);
            totalTextWidth = totalTextWidth + bounds.width() + (textNoIconPadding + textNoIconPadding) + tagMargin;
            // Bottom of the last placed box, which becomes the view's measured height.
            heightOfView = (padding) + (textHeight + textVerticalPadding + textVerticalPadding);
        }

        invalidate();
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only task tags react to a press. Returning true keeps the later events of this gesture
        // coming here.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int x = (int)event.getX();
            int y = (int)event.getY();
            for (HashMap<String, Object> entry : arrayOfTagRects) {
                if (entry.containsKey("myTask")) {
                    RectF bezierrect = (RectF) entry.get("bezierrect");
                    if (bezierrect.contains(x, y)) {
                        entryTouched = entry;
                        return true;
                    }
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (entryTouched != null) {
                Intent intent = new Intent(getContext(), NewTaskActivity.class);
                // SerializationUtils deep-copies the task through Java serialization, so the
                // activity gets its own object.
                intent.putExtra("myTask", SerializationUtils.clone((MyTask)entryTouched.get("myTask")));
                getContext().startActivity(intent);
                entryTouched = null;
                return false;
            }
        }
        // Other actions, and presses outside any task tag, get the default View handling.
        return super.onTouchEvent(event);
    }
}
