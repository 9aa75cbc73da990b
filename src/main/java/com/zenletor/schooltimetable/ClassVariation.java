/*
 * Serializable model of one scheduled occurrence of a class: its weeks, days, start and end times,
 * reminder settings and free-text details, linked to its class by classUniqueIdentifier. The
 * constructor fills defaults from Singleton's preferences, so Singleton must be ready before an
 * instance is built. Identity rests solely on a random UUID string: equals and hashCode compare
 * only that identifier. Two variations with identical fields but different identifiers are
 * therefore unequal, while a deserialized copy equals its source.
 */
package com.zenletor.schooltimetable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.threeten.bp.LocalTime;

public class ClassVariation implements Serializable{
    /**
     * A fixed serialVersionUID keeps previously serialized instances readable while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 4788147862213096843L;

    /**
     * A fresh random UUID is assigned per instance. Because equals and hashCode use it, replacing
     * it through the setter while the object is in a HashSet or is a HashMap key breaks lookups.
     */
    private String classVariationUniqueIdentifier = UUID.randomUUID().toString();
    private String classUniqueIdentifier;
    /**
     * Filled with 1-based week numbers in the constructor; the day list starts empty.
     */
    private List<Integer> arrayOfWeeks;
    private List<Integer> arrayOfDays;
    private LocalTime startsAt;
    private LocalTime endsAt;
    /**
     * Starts at 0, meaning the reminder is set for the start time itself.
     */
    private int reminderHowManyMinutesBefore;
    private boolean reminder;
    private boolean vibrate;
    private boolean soundNoSound;
    private String professor;
    private String room;
    private String notes;
    private String variationTitle;

    public void setClassVariationUniqueIdentifier(String classVariationUniqueIdentifier) { this.classVariationUniqueIdentifier = classVariationUniqueIdentifier;}
    public void setClassUniqueIdentifier(String classUniqueIdentifier) {this.classUniqueIdentifier = classUniqueIdentifier;}
    public void setArrayOfWeeks(List<Integer> arrayOfWeeks) {this.arrayOfWeeks = arrayOfWeeks;}
    public void setArrayOfDays(List<Integer> arrayOfDays) {this.arrayOfDays = arrayOfDays;}
    public void setStartsAt(LocalTime startsAt) {this.startsAt = startsAt;}
    public void setEndsAt(LocalTime endsAt) {this.endsAt = endsAt;}
    public void setReminderHowManyMinutesBefore(int reminderHowManyMinutesBefore) {this.reminderHowManyMinutesBefore = reminderHowManyMinutesBefore;}
    public void setReminder(boolean reminder) {this.reminder = reminder;}
    public void setProfessor(String professor) {this.professor = professor;}
    public void setRoom(String room) {this.room = room;}
    public void setNotes(String notes) {this.notes = notes;}

    public String getClassVariationUniqueIdentifier() { return classVariationUniqueIdentifier;}
    public String getClassUniqueIdentifier() {return classUniqueIdentifier;}
    public List<Integer> getArrayOfWeeks() {return arrayOfWeeks;}
    public List<Integer> getArrayOfDays() {return arrayOfDays;}
    public LocalTime getStartsAt() {return startsAt;}
    public LocalTime getEndsAt() {return endsAt;}
    public int getReminderHowManyMinutesBefore() {return reminderHowManyMinutesBefore;}
    public boolean isReminder() {return reminder;}
    public String getProfessor() {return professor;}
    public String getRoom() {return room;}
    public String getNotes() {return notes;}
    public boolean isSoundNoSound() {return soundNoSound;}
    public void setSoundNoSound(boolean soundNoSound) { this.soundNoSound = soundNoSound;}
    public boolean isVibrate() {return vibrate;}
    public void setVibrate(boolean vibrate) {this.vibrate = vibrate;}
    public String getVariationTitle() {
        return variationTitle;
    }
    public void setVariationTitle(String variationTitle) {
        this.variationTitle = variationTitle;
    }


    public ClassVariation() {
        // Example: with no stored "countOfWeeks" the default 4 gives weeks [1, 2, 3, 4]; a stored
        // 2 gives [1, 2]; 0 or less leaves the list empty.
        int countOfWeeks = Singleton.getInstance().getPreferences().getInt("countOfWeeks", 4);
        arrayOfWeeks = new ArrayList<>();
        for (int i = 1; i <= countOfWeeks; i++) {
            arrayOfWeeks.add(i);
        }

        arrayOfDays = new ArrayList<>();

        try {
            if (Singleton.getInstance().getPreferences().contains("startTimeForNextClass") && Singleton.getInstance().getPreferences().contains("endTimeForNextClass")) {
                // The stored longs are nanoseconds since midnight, and both keys must be present.
                // If ofNanoOfDay throws for an out-of-range value, the catch leaves the remaining
                // time fields null.
                startsAt = LocalTime.ofNanoOfDay(Singleton.getInstance().getPreferences().getLong("startTimeForNextClass", 0));
                endsAt = LocalTime.ofNanoOfDay(Singleton.getInstance().getPreferences().getLong("endTimeForNextClass", 0));
            } else {
                // Used when either stored time is missing, giving a 09:00 to 10:00 default slot.
                startsAt = LocalTime.parse("09:00");
                endsAt = LocalTime.parse("10:00");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        reminder = true;
        vibrate = true;
        soundNoSound = true;
        reminderHowManyMinutesBefore = 0;
    }

    @Override
    public boolean equals(Object other){
        //normal class compare stuff
        if (other == null) return false;   // check for nullity
        if (other.getClass() != this.getClass()) return false;  // check for class
        // Because of the getClass check above, a subclass instance never equals a ClassVariation,
        // and the cast here cannot fail.
        return this.classVariationUniqueIdentifier.equals(((ClassVariation)other).getClassVariationUniqueIdentifier());
    }

    @Override
    public int hashCode(){
        //normal class compare stuff
        return classVariationUniqueIdentifier.hashCode();
    }

}
