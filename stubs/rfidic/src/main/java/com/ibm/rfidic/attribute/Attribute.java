// Stand-in for the host's event attribute: one named value of an event.
package com.ibm.rfidic.attribute;

/**
 * Holds the metadata, value and list flag given to its constructor, and returns each as given.
 */
public class Attribute implements IAttribute {

    private final AttributeMetaData metaData;
    private final AttributeValue value;
    private final boolean list;

    public Attribute(AttributeMetaData metaData, AttributeValue value, boolean list) {
        this.metaData = metaData;
        this.value = value;
        this.list = list;
    }

    public boolean isList() {
        return list;
    }

    public AttributeMetaData getMetaData() {
        return metaData;
    }

    public AttributeValue getAttributeValue() {
        return value;
    }
}
