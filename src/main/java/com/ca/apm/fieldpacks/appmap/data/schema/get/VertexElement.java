package com.ca.apm.fieldpacks.appmap.data.schema.get;

/**
 * One vertex of the app map: its id and its attributes.
 */
public class VertexElement {
    private String id;
    /**
     * Null until set; holds the vertex's attributes as one object.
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
