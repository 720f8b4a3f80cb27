/*
 * Binds a JSON object whose only declared key is "2375/tcp" to a typed field; every other key,
 * such as "80/tcp", goes through the any-setter into a map and is written back as a top-level key
 * by the any-getter, so such keys survive a round trip, and a null field is omitted on output.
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

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"2375/tcp"})
public class ExposedPorts {

    @JsonProperty("2375/tcp")
    private _2375Tcp _2375Tcp;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    @JsonProperty("2375/tcp")
    public _2375Tcp get2375Tcp() {
        return _2375Tcp;
    }

    @JsonProperty("2375/tcp")
    public void set2375Tcp(_2375Tcp _2375Tcp) {
        this._2375Tcp = _2375Tcp;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }


}
