// Stand-in for the host's attribute value: the value as read from the database.
package com.ibm.rfidic.attribute;

public class AttributeValue {

    private final Object sqlValue;

    public AttributeValue(Object sqlValue) {
        this.sqlValue = sqlValue;
    }

    public Object getSQLValue() {
        return sqlValue;
    }
}
