package com.zenletor.schooltimetable;

/**
 * A name with an optional payload. The one-argument constructor leaves the payload null.
 */
public class Notification {

    private String name;
    private Object object;

    public void setName(String name) {
        this.name = name;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Notification(String name, Object object) {
        this.name = name;
        this.object = object;
    }

    public Notification(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
