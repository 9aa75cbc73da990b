/*
 * Timetable class model that adds a list of variations to the title, color and identifier it
 * inherits. The constructor seeds the list with one variation tagged with this class's identifier.
 * Equality requires the same runtime class and the same identifier.
 */
package com.zenletor.schooltimetable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyClass extends MyClassSuperClass implements Serializable {


    private List<ClassVariation> classVariations = new ArrayList<>();

    public List<ClassVariation> getClassVariations() {
        return classVariations;
    }

    public void setClassVariations(List<ClassVariation> classVariations) {
        this.classVariations = classVariations;
    }

    public MyClass(){
        ClassVariation classVariation = new ClassVariation();
        // The superclass field initializer has already run before this constructor body, so the
        // identifier copied here is the new random UUID.
        classVariation.setClassUniqueIdentifier(getClassUniqueIdentifier());
        classVariations.add(classVariation);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only to another MyClass with the same identifier; the other fields are ignored.
        return obj instanceof MyClass && super.equals(obj) && getClassUniqueIdentifier().equals(((MyClass)obj).getClassUniqueIdentifier());
    }


}
