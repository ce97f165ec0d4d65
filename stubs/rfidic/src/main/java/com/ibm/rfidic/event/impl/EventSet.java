// Stand-in for the host's event set: the events a query returned, in order.
package com.ibm.rfidic.event.impl;

import java.util.Iterator;
import java.util.List;

public class EventSet {

    private final List<Event> events;

    public EventSet(List<Event> events) {
        this.events = events;
    }

    public Iterator getIterator() {
        return events.iterator();
    }
}
