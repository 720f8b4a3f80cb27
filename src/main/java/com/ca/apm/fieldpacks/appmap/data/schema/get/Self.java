package com.ca.apm.fieldpacks.appmap.data.schema.get;

/**
 * The "self" link of a response: its URL.
 */
public class Self {
    /**
     * Null until set.
     */
    private String href;

    public void setHref(String href) {
        this.href = href;
    }

    public String getHref() {
        return this.href;
    }
}
