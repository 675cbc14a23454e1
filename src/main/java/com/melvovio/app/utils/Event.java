package com.melvovio.app.utils;

/** Holds the id of the event currently open, for the whole process. */
public class Event {
    private static final Event instance = new Event();
    private String id;

    public static Event getInstance() {
        return instance;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void clear() {
        id = null;
    }
}
