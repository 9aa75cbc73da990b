/*
 * Draws a wrapping set of rounded, coloured category tags for one task, and lets the user pick,
 * create or delete categories by touch. setMyTask stores the task and runs doStuff. doStuff reads
 * the class list and the custom category list from Singleton's data, builds one map per tag
 * (rectangle, label position, colour, selection) in arrayOfTagRects, then invalidates and requests
 * layout. onMeasure reports the height doStuff worked out and reruns it when the width changes,
 * and onDraw only paints what the list holds. onTouchEvent matches presses against the same
 * rectangles and calls doStuff again after it changes the task or the shared lists.
 */
package com.zenletor.schooltimetable;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;
import org.greenrobot.eventbus.EventBus;

public class TasksTaggedView extends View {

    /**
     * Spacing and size constants in pixels, each converted once through Singleton.dpToPx. A
     * selected tag reserves textWithIconAfterPadding + iconSize + textToIconPadding (6 + 18 + 5 =
     * 29 before conversion) left of its label, against textNoIconPadding (10) without an icon.
     */
    private static final int textVerticalPadding = Singleton.dpToPx(6);
    private static final int textNoIconPadding = Singleton.dpToPx(10);
    private static final int textWithIconAfterPadding = Singleton.dpToPx(6);
    private static final int textToIconPadding = Singleton.dpToPx(5);
    private static final int iconSize = Singleton.dpToPx(18);
    private static final int tagMargin = Singleton.dpToPx(10);
    private static final int cornerRadius = Singleton.dpToPx(6);
    /**
     * Width last read from the measure spec, zero until the first onMeasure. While it is zero
     * every tag fails the fit test in doStuff and gets a row of its own.
     */
    private int parentWidth = 0;
    /**
     * Bottom edge of the last tag row, set by doStuff and reported, rounded up, as the measured
     * height.
     */
    private float heightOfView = 0;
    /**
     * One map per tag in display order: No Category, New Category, the classes, then the custom
     * categories. Keys are bezierrect (the RectF used to draw and hit-test), string, stringx,
     * stringy (the text baseline), colorToUse, checkIfCurrentSelected and checkIfCustom, plus
     * classUniqueIdentifier for real categories only.
     */
    private List<HashMap<String,Object>> arrayOfTagRects = new ArrayList<>();
    /**
     * Tag hit by the last ACTION_DOWN, with pressDate holding that moment in milliseconds.
     * Together they let ACTION_UP tell a tap from a press held more than 800 ms.
     */
    private HashMap<String,Object> entryTouched;
    private Long pressDate = null;
    private MyTask myTask;
    private Paint textPaint;

    public TasksTaggedView(Context context) {
        super(context);
    }
    public TasksTaggedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public TasksTaggedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public TasksTaggedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        // Paints only what doStuff stored and computes no layout here; each rectangle is filled
        // with its colour string parsed by Color.parseColor.
        for (int index = 0; index < arrayOfTagRects.size(); index++) {
            HashMap<String,Object> entry = arrayOfTagRects.get(index);
            RectF rect = (RectF) entry.get("bezierrect");
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.parseColor((String) entry.get("colorToUse")));
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            // The second tag (New Category) always gets the add icon, and doStuff flags it
            // selected so its label leaves room for the icon. Other tags get the done icon only
            // when they match the task's category.
            if (index == 1) {
                //add icon
                Drawable myDrawable = getResources().getDrawable(R.drawable.add, null);
                // The icon is iconSize square, set textWithIconAfterPadding in from the left and
                // textVerticalPadding down from the top, inside the gap doStuff reserved before
                // the text.
                myDrawable.setBounds((int) rect.left + textWithIconAfterPadding, (int) rect.top + textVerticalPadding, (int) rect.left + textWithIconAfterPadding + iconSize, (int) rect.top + textVerticalPadding + iconSize);
                myDrawable.draw(canvas);
            } else if (index != 1 && (boolean) entry.get("checkIfCurrentSelected")) {
                //add checkmark
                Drawable myDrawable = getResources().getDrawable(R.drawable.done, null);
                myDrawable.setBounds((int) rect.left + textWithIconAfterPadding, (int) rect.top + textVerticalPadding, (int) rect.left + textWithIconAfterPadding + iconSize, (int) rect.top + textVerticalPadding + iconSize);
                myDrawable.draw(canvas);
            }
            //draw text
            canvas.drawText((String) entry.get("string"), (float) entry.get("stringx"), (float) entry.get("stringy"), textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A relayout here is triggered only by a change of width, because heightOfView does not
        // change between the two reads. The requestLayout inside doStuff brings a second pass with
        // the same width, which then just reports the new height.
        int old_width = parentWidth;
        int old_height = (int) Math.ceil(heightOfView);
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (old_width != parentWidth || old_height != (int) Math.ceil(heightOfView)) {
            doStuff();
        }
        setMeasuredDimension(parentWidth, (int) Math.ceil(heightOfView));
    }

    /**
     * doStuff reads myTask's category for every tag, so the task has to be set before a layout
     * pass that has a width.
     */
    public void setMyTask(MyTask myTask) {
        this.myTask = myTask;
        doStuff();
    }

    /**
     * Rebuilds arrayOfTagRects from scratch in one left-to-right, top-to-bottom pass, with x and y
     * holding the top-left corner of the next tag.
     */
    private void doStuff() {
        arrayOfTagRects.clear();
        heightOfView = 0;
        float y = Singleton.dpToPx(0);
        float x = 0;
        // Copies the class list so the custom categories can be appended without touching the
        // shared list. lastIndexWithoutCustomCategory + 2 is then the tag index of the first
        // custom category.
        List<MyClassSuperClass> arrayOfTags = new ArrayList<>((List<MyClassSuperClass>) Singleton.getInstance().getMyData().get("myclasses"));
        int lastIndexWithoutCustomCategory = arrayOfTags.size();
        arrayOfTags.addAll((List<MyClassSuperClass>) Singleton.getInstance().getMyData().get("customcategories"));
        Rect bounds = new Rect();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(Singleton.dpToPx(16));
        textPaint.setColor(Color.parseColor("#FFFFFF"));
        // Full line height of the label; every tag is fontHeight + 2 × textVerticalPadding tall.
        float fontHeight = textPaint.descent() - textPaint.ascent();
        // The two extra iterations put the fixed No Category and New Category tags first, so tag n
        // maps to arrayOfTags[n - 2].
        for (int index = 0; index < arrayOfTags.size()+2; index++) {
            String string;
            if (index == 0) {
                string = "No Category";
            } else if (index == 1) {
                string = "New Category";
            } else {
                string = arrayOfTags.get(index-2).getClassTitle();
            }
            textPaint.getTextBounds(string, 0, string.length(), bounds);
            boolean checkIfCurrentSelected;
            // No Category is selected when the task has no category, and New Category is always
            // flagged so it gets the icon gap. A real category is selected when its identifier
            // equals the task's.
            if ((index == 0 && myTask.getClassUniqueIdentifier() == null) || index == 1 || (index >= 2 && myTask.getClassUniqueIdentifier() != null && myTask.getClassUniqueIdentifier().equals(arrayOfTags.get(index-2).getClassUniqueIdentifier()))) {
                checkIfCurrentSelected = true;
            } else {
                checkIfCurrentSelected = false;
            }
            // Starts a new row at the first class, at the first custom category, and whenever the
            // tag's right edge would pass parentWidth; with no classes those first two cases are
            // the same tag. Example with both paddings at 10 px: x = 200 and a 60 px label give a
            // right edge of 280, so a width of 270 wraps the tag to x = 0 and moves y down by the
            // tag height plus tagMargin.
            if (!(index == 2 || index == lastIndexWithoutCustomCategory+2) && !(x + bounds.width() + textNoIconPadding + (checkIfCurrentSelected ? (textWithIconAfterPadding+iconSize+textToIconPadding) : textNoIconPadding) > parentWidth)) {

            } else {
                y = y+fontHeight+textVerticalPadding*2+tagMargin;
                x = 0;
            }
            // Both fixed tags use the accent colour resource read as a string for parseColor.
            // Categories use column 1 of the row of Singleton's colour table picked by their
            // stored colour index.
            String colorToUse = getResources().getString(R.color.colorAccent);
            if (index > 1) {
                colorToUse = Singleton.getInstance().getColorsArray()[arrayOfTags.get(index-2).getClassColor()][1];
            }
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("checkIfCurrentSelected", checkIfCurrentSelected);
            entry.put("string", string);
            // Width is the label plus the left gap (29 with icon, 10 without) plus 10 on the
            // right, and the text is drawn at x plus that same left gap.
            entry.put("bezierrect", new RectF(x, y, x + bounds.width() + (checkIfCurrentSelected ? (textWithIconAfterPadding+iconSize+textToIconPadding) : textNoIconPadding) + textNoIconPadding, y+fontHeight+textVerticalPadding*2));
            entry.put("stringx", x + (checkIfCurrentSelected ? (textWithIconAfterPadding+iconSize+textToIconPadding) : textNoIconPadding));
            // top + padding + fontHeight − descent equals top + padding − ascent, so the glyph box
            // sits textVerticalPadding below the top of the rectangle.
            entry.put("stringy", y+textVerticalPadding+fontHeight-textPaint.descent());
            entry.put("colorToUse", colorToUse);
            // Only custom tags can be deleted by a long press.
            entry.put("checkIfCustom", index >= lastIndexWithoutCustomCategory+2);
            if (index >= 2) {
                entry.put("classUniqueIdentifier", arrayOfTags.get(index-2).getClassUniqueIdentifier());
            }
            arrayOfTagRects.add(entry);

            // Moves past this tag and the tagMargin gap. heightOfView follows the bottom of the
            // current row, so after the loop it is the total height.
            x = x + bounds.width() + (checkIfCurrentSelected ? (textWithIconAfterPadding+iconSize+textToIconPadding) : textNoIconPadding)+ textNoIconPadding+tagMargin;
            heightOfView = y+fontHeight+textVerticalPadding*2;
        }
        // invalidate repaints the new tags, and requestLayout lets onMeasure report the changed
        // height.
        invalidate();
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On ACTION_DOWN, takes the first tag whose rectangle holds the point and returns true, so
        // this view keeps the gesture and receives ACTION_UP. A touch between tags falls through
        // to super.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int touchX = (int) event.getX();
            int touchY = (int) event.getY();
            for (HashMap<String,Object> entry : arrayOfTagRects) {
                if (((RectF) entry.get("bezierrect")).contains(touchX, touchY)) {
                    entryTouched = entry;
                    pressDate = Calendar.getInstance().getTimeInMillis();
                    return true;
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The tag from ACTION_DOWN is acted on wherever the finger is lifted.
            if (entryTouched != null) {
                // The two fixed tags carry no identifier, so they are told apart by their label
                // text, which must match the strings doStuff writes.
                if (!entryTouched.containsKey("classUniqueIdentifier")) {
                    //it's No Category or New Category
                    if (entryTouched.get("string").equals("No Category")) {
                        myTask.setClassUniqueIdentifier(null);
                        entryTouched = null;
                        pressDate = null;
                        doStuff();
                    } else if (entryTouched.get("string").equals("New Category")) {
                        // open the new category dialog
                        pressDate = null;
                        entryTouched = null;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_Dialog);
                        builder.setTitle("New category");
                        builder.setCancelable(true);
                        final EditText input = new EditText(getContext());
                        input.setHintTextColor(getResources().getColor(R.color.placeholderColor));
                        input.setTextColor(getResources().getColor(R.color.colorText));
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        input.setFilters(new InputFilter[] {
                                new InputFilter() {
                                    @Override
                                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                        // Deletions arrive as an empty source and are let through.
                                        // A typed or pasted chunk is kept only if every character
                                        // is in the pattern's set; otherwise the whole chunk is
                                        // dropped, not just the bad characters.
                                        if (source.equals("")) { // for backspace
                                            return source;
                                        }
                                        if (source.toString().matches("^[a-zA-Z0-9-,_ ]*$")) {
                                            return source;
                                        }
                                        return "";
                                    }
                                }
                        });
                        input.setHint("Category Name");
                        FrameLayout container = new FrameLayout(getContext());
                        container.addView(input);
                        container.setPadding(Singleton.dpToPx(50), Singleton.dpToPx(20), Singleton.dpToPx(50), Singleton.dpToPx(20));
                        builder.setView(container);
                        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                addCategory(input.getText().toString());
                                dialog.cancel();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Enter in the dialog does the same as Add.
                                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                    addCategory(input.getText().toString());
                                    dialog.cancel();
                                }
                                return false;
                            }
                        });
                        final AlertDialog dialog = builder.create();
                        // Asks for the soft keyboard to show when the dialog opens, so the name
                        // can be typed at once.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.show();
                    }
                } else {
                    //it's other categories
                    if (entryTouched.containsKey("checkIfCustom") && ((boolean) entryTouched.get("checkIfCustom")) && (Calendar.getInstance().getTimeInMillis() - pressDate) > 800) {
                        // Reached only for a custom category held longer than 800 ms. DOWN at 1000
                        // ms with UP at 1900 gives 900 and lands here, while UP at 1700 gives 700
                        // and falls to plain selection below; built-in classes always just select.
                        System.out.println("Show Delete checkIfCustom: " + ((boolean) entryTouched.get("checkIfCustom")) + " time diff: " + (Calendar.getInstance().getTimeInMillis() - pressDate));
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_Dialog);
                        builder.setCancelable(true);
                        builder.setTitle("Confirm Delete?")
                                .setMessage("This will delete custom category \"" + entryTouched.get("string") + "\" as well as all tasks associated with it.")
                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogNotYet, int whichNotYet) {
                                // Clears the task's own category first if it is the one being
                                // removed. Every stored task tagged with this category is then
                                // removed from the shared task list, and the filter reads
                                // entryTouched as it is iterated.
                                if (myTask.getClassUniqueIdentifier() != null && myTask.getClassUniqueIdentifier().equals(entryTouched.get("classUniqueIdentifier"))) {
                                    myTask.setClassUniqueIdentifier(null);
                                }
                                //delete the category and all associated tasks
                                Collection<MyTask> tasksWithThisCategoryTagged = Collections2.filter((List<MyTask>) Singleton.getInstance().getMyData().get("mytasks"), new Predicate<MyTask>() {
                                    @Override
                                    public boolean apply(@NullableDecl MyTask myTask) {
                                        return myTask != null && myTask.getClassUniqueIdentifier() != null && myTask.getClassUniqueIdentifier().equals(entryTouched.get("classUniqueIdentifier"));
                                    }
                                });
                                ((List<MyTask>) Singleton.getInstance().getMyData().get("mytasks")).removeAll(tasksWithThisCategoryTagged);
                                // List.remove matches through MyClassSuperClass.equals, so this
                                // object carries only the identifier of the category to remove.
                                MyClassSuperClass classToDie = new MyClassSuperClass();
                                classToDie.setClassUniqueIdentifier((String) entryTouched.get("classUniqueIdentifier"));
                                ((List<MyClassSuperClass>) Singleton.getInstance().getMyData().get("customcategories")).remove(classToDie);
                                // Saves through cacheStuff, then rebuilds the day data.
                                // entryTouched is cleared only in the callback, once the code
                                // above has finished reading it.
                                Singleton.getInstance().cacheStuff();
                                Singleton.getInstance().updateDayDataStuff(getContext(), new Singleton.UpdateDayDataStuffListener() {
                                    @Override
                                    public void finishedUpdated() {
                                        entryTouched = null;
                                        doStuff();
                                    }
                                });
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                entryTouched = null;
                            }
                        });
                        final AlertDialog dialog = builder.create();
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.show();
                    } else {
                        // A short tap on any category selects it for the task, and doStuff moves
                        // the check mark.
                        myTask.setClassUniqueIdentifier((String) entryTouched.get("classUniqueIdentifier"));
                        entryTouched = null;
                        doStuff();
                    }
                }
                // A handled ACTION_UP returns false; an ACTION_UP with no tag pressed and all
                // other actions go to super.
                return false;
            }
        }
        return super.onTouchEvent(event);
    }
    /**
     * Trims the name and ignores it if it is blank. Otherwise it appends a new custom category,
     * saves through cacheStuff, and posts refreshCategories on the default EventBus. It then
     * selects the new category's identifier for the task and rebuilds the tags so the new one
     * shows with its check mark.
     */
    private void addCategory(String text) {
        text = text.trim();
        if (!TextUtils.isEmpty(text)) {
            MyClassSuperClass myclass = new MyClassSuperClass();
            myclass.setClassTitle(text);
            ((List<MyClassSuperClass>) Singleton.getInstance().getMyData().get("customcategories")).add(myclass);
            Singleton.getInstance().cacheStuff();
            EventBus.getDefault().post(new Notification("refreshCategories"));
            // select the newly created category for this task
            myTask.setClassUniqueIdentifier(myclass.getClassUniqueIdentifier());
            doStuff();
        }
    }
}
