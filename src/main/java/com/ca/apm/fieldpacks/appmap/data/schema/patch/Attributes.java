package com.ca.apm.fieldpacks.appmap.data.schema.patch;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The custom attributes to set on a vertex, written as plain "key": "value" members.
 */
public class Attributes {
    /**
     * LinkedHashMap keeps members in the order they were set, so they are written in that order; a
     * repeated name replaces the earlier value.
     */
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    /**
     * Written as members of this object itself, not under a nested key.
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
