/*
 * Serializable homework or task record linked to a class through the class's identifier string. A
 * new task gets a random identifier, has reminder, vibration and sound turned on, and is due at
 * 09:00 on the next Saturday. Tasks are equal when their identifiers match. Static helpers supply
 * a due-date comparator and a Guava predicate that selects the tasks of one class.
 */
package com.zenletor.schooltimetable;

import com.google.common.base.Predicate;

import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.TemporalAdjusters;

public class MyTask implements Serializable {

    /**
     * Pins the serialization version, so stored tasks deserialize only while this value stays the
     * same and the fields remain compatible.
     */
    private static final long serialVersionUID = -4213683694764708425L;
    private String taskUniqueIdentifier;
    /**
     * Holds the identifier of the owning class. It is null until set, and such a task matches no
     * class in getTaskPredicate.
     */
    private String classUniqueIdentifier;
    private String taskTitle;
    private LocalDateTime dueDate;
    private boolean reminder;
    private String notes;
    private boolean checkIfArchived;
    private boolean vibrate;
    private boolean soundNoSound;

    public MyTask(){
        taskUniqueIdentifier = UUID.randomUUID().toString();
        reminder = true;
        vibrate = true;
        soundNoSound = true;
        // TemporalAdjusters.next always picks a date strictly after today. Example: created on a
        // Wednesday, the task is due that Saturday at 9:00; created on a Saturday, it is due the
        // following Saturday.
        dueDate = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SATURDAY)).atTime(9,0);
    }

    public String getTaskUniqueIdentifier() {
        return taskUniqueIdentifier;
    }

    public void setTaskUniqueIdentifier(String taskUniqueIdentifier) {
        this.taskUniqueIdentifier = taskUniqueIdentifier;
    }

    public String getClassUniqueIdentifier() {
        return classUniqueIdentifier;
    }

    public void setClassUniqueIdentifier(String classUniqueIdentifier) {
        this.classUniqueIdentifier = classUniqueIdentifier;
    }

    public String getTaskTitle() {
        return taskTitle;
    }

    public void setTaskTitle(String taskTitle) {
        this.taskTitle = taskTitle;
    }

    public LocalDateTime getDueDate() {
        return dueDate;
    }

    public void setDueDate(LocalDateTime dueDate) {
        this.dueDate = dueDate;
    }

    public boolean isReminder() {
        return reminder;
    }

    public void setReminder(boolean reminder) {
        this.reminder = reminder;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isCheckIfArchived() {
        return checkIfArchived;
    }

    public void setCheckIfArchived(boolean checkIfArchived) {
        this.checkIfArchived = checkIfArchived;
    }

    public boolean isSoundNoSound() {
        return soundNoSound;
    }

    public void setSoundNoSound(boolean soundNoSound) {
        this.soundNoSound = soundNoSound;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /**
     * Only the task identifier counts, so edited copies of the same task compare as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null){
            return false;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        return taskUniqueIdentifier.equals(((MyTask)obj).getTaskUniqueIdentifier());
    }

    @Override
    public int hashCode() {
        return taskUniqueIdentifier.hashCode();
    }

    /**
     * Orders tasks by ascending due date, earliest first. Both tasks must have a non-null due
     * date. The comparator is returned as a raw Comparator.
     */
    public static Comparator getTaskComparator(){

        return new Comparator<MyTask>() {
            @Override
            public int compare(MyTask myTask, MyTask t1) {
                return myTask.getDueDate().compareTo(t1.getDueDate());
            }
        };
    }

    /**
     * Accepts a task only when it is non-null, the given class is non-null and the task's class
     * identifier equals that class's identifier. A task with no class identifier is always
     * rejected.
     */
    public static Predicate getTaskPredicate(final MyClass myClass){

        return new Predicate<MyTask>() {
            @Override
            public boolean apply(@NullableDecl MyTask input) {
                return input != null && myClass != null && input.getClassUniqueIdentifier() != null && input.getClassUniqueIdentifier().equals(myClass.getClassUniqueIdentifier());
            }



        };
    }

}
