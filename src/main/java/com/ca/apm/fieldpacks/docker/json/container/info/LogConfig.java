/*
 * Jackson binding for a container's log configuration. Type and Config map to typed fields, and
 * any other member is kept by name through the any-setter and written back out by the any-getter.
 * NON_NULL leaves out null members, and Type is written before Config.
 */
package com.ca.apm.fieldpacks.docker.json.container.info;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

/**
 * The container's logging driver ("Type", e.g. "json-file") and its options ("Config").
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "Type",
    "Config"
})
public class LogConfig {

    @JsonProperty("Type")
    private String type;
    // Untyped map, so option values arrive as whatever Jackson builds for plain JSON: strings,
    // numbers, lists or nested maps.
    @JsonProperty("Config")
    private Map<String, Object> config;
    // Ignored as a property of its own, so its entries are unwrapped into the enclosing object by
    // the any-getter rather than nested under an "additionalProperties" key.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("Type")
    public String getType() {
        return type;
    }

    @JsonProperty("Type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("Config")
    public Map<String, Object> getConfig() {
        return config;
    }

    @JsonProperty("Config")
    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // A HashMap, so a repeated unknown name keeps only the last value, and extra members are
    // written out in no fixed order.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
