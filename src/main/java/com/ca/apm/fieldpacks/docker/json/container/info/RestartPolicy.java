/*
 * Jackson binding for a container's restart policy. Name and MaximumRetryCount are typed fields,
 * written in that order. Unknown members are kept by name and written back by the any-getter.
 * NON_NULL leaves out whichever typed member is null.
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
 * When the container is restarted ("Name", e.g. "no" or "always") and how often at most.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "Name",
    "MaximumRetryCount"
})
public class RestartPolicy {

    @JsonProperty("Name")
    private String name;
    // Integer rather than int, so an absent count stays null and is omitted on output instead of
    // being written as 0.
    @JsonProperty("MaximumRetryCount")
    private Integer maximumRetryCount;
    // Ignored as a property, so its entries sit beside Name and MaximumRetryCount in the JSON
    // rather than under their own key.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("Name")
    public String getName() {
        return name;
    }

    @JsonProperty("Name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("MaximumRetryCount")
    public Integer getMaximumRetryCount() {
        return maximumRetryCount;
    }

    @JsonProperty("MaximumRetryCount")
    public void setMaximumRetryCount(Integer maximumRetryCount) {
        this.maximumRetryCount = maximumRetryCount;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // The parameter name shadows the field name here; only the extra-members map is changed. A
    // repeated name keeps the last value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
