package com.ca.apm.fieldpacks.appmap.data.schema.patch;

/**
 * Body element of a vertex patch: the vertex id and the attributes to set on it.
 */
public class CustomAttributes {
    /**
     * Identifies the vertex the patch applies to.
     */
    private String id;
    /**
     * Written as the nested attributes object.
     */
    private Attributes attributes;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    public Attributes getAttributes() {
        return this.attributes;
    }
}
