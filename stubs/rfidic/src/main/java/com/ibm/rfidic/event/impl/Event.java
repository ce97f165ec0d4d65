// Stand-in for the host's event: its attributes in column order.
package com.ibm.rfidic.event.impl;

import java.util.List;

public class Event {

    private final List attributes;

    public Event(List attributes) {
        this.attributes = attributes;
    }

    public List getAllAttributes() {
        return attributes;
    }
}
