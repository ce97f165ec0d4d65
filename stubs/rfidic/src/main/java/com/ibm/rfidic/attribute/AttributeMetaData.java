// Stand-in for the host's attribute metadata: the attribute's name and its path within the event.
package com.ibm.rfidic.attribute;

public class AttributeMetaData {

    private final String name;
    private final String relativePath;

    public AttributeMetaData(String name, String relativePath) {
        this.name = name;
        this.relativePath = relativePath;
    }

    public String getName() {
        return name;
    }

    public String getRelativePath() {
        return relativePath;
    }
}
