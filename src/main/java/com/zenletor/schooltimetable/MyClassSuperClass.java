/*
 * Base data for a class: a title, a color and a unique identifier. A new object gets a random
 * UUID, and its color defaults to 0. equals and hashCode both depend only on that identifier plus
 * the exact runtime class, so the identifier must not change while the object is a key in a
 * hash-based collection.
 */
package com.zenletor.schooltimetable;

import java.io.Serializable;
import java.util.UUID;

public class MyClassSuperClass implements Serializable {


    private String classTitle;
    private String classUniqueIdentifier = UUID.randomUUID().toString();
    private int classColor = 0;

    public String getClassTitle() {
        return classTitle;
    }

    public void setClassTitle(String classTitle) {
        this.classTitle = classTitle;
    }

    public String getClassUniqueIdentifier() {
        return classUniqueIdentifier;
    }

    public void setClassUniqueIdentifier(String classUniqueIdentifier) {
        this.classUniqueIdentifier = classUniqueIdentifier;
    }

    public int getClassColor() {
        return classColor;
    }

    public void setClassColor(int classColor) {
        this.classColor = classColor;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null){
            return false;
        }
        // A subclass instance never equals a plain superclass instance, even when the identifiers
        // match.
        if (obj.getClass() != getClass()) {
            return false;
        }
        return classUniqueIdentifier.equals(((MyClassSuperClass)obj).getClassUniqueIdentifier());
    }

    @Override
    public int hashCode() {
        return classUniqueIdentifier.hashCode();
    }



}
