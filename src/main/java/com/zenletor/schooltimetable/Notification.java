package com.zenletor.schooltimetable;

/**
 * A name with an optional payload. The one-argument constructor leaves the payload null, and
 * setJsonObject sets the same field that getObject returns.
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

    public void setJsonObject(Object object) {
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
