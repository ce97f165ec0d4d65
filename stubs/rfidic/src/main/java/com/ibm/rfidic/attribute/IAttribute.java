// Stand-in for the host's event attribute interface: its metadata, its value, and whether it is one entry of a list.
package com.ibm.rfidic.attribute;

public interface IAttribute {

    boolean isList();

    AttributeMetaData getMetaData();

    AttributeValue getAttributeValue();
}
