package com.zoho.instrument.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the instrumentation agent's event service (com.zoho.instrument.event.Event): keeps
 * every event raised in this process, in order.
 */
public class Event {

    private static final List<Event> EVENTS = new CopyOnWriteArrayList<>();

    private final String name;
    private final String comment;
    private final String part;
    private final String category;
    private final ArrayList<ArrayList<String>> eventLogs;
    private final String eventLogHeader;

    private Event(String name, String comment, String part, String category, ArrayList<ArrayList<String>> eventLogs, String eventLogHeader) {
        this.name = name;
        this.comment = comment;
        this.part = part;
        this.category = category;
        this.eventLogs = eventLogs;
        this.eventLogHeader = eventLogHeader;
    }

    /**
     * eventLogs, a table whose first row is the header row, and its header may be null.
     */
    public static boolean createEvent(String name, String comment, String part, String category,
                                      ArrayList<ArrayList<String>> eventLogs, String eventLogHeader) {
        return EVENTS.add(new Event(name, comment, part, category, eventLogs, eventLogHeader));
    }

    public static List<Event> getEvents() {
        return EVENTS;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public String getPart() {
        return part;
    }

    public String getCategory() {
        return category;
    }

    public ArrayList<ArrayList<String>> getEventLogs() {
        return eventLogs;
    }

    public String getEventLogHeader() {
        return eventLogHeader;
    }
}
