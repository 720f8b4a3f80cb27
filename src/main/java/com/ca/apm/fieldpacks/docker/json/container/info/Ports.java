/*
 * Binds a JSON object whose one known key is "2375/tcp" to an untyped field. Any other keys go to
 * a side map that Jackson fills on reading and flattens back beside the known key on writing.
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
@JsonPropertyOrder({
    "2375/tcp"
})
public class Ports {

    // Declared as Object, so Jackson keeps whatever JSON value appears there, whether a list, a
    // map or a scalar, without a type check.
    @JsonProperty("2375/tcp")
    private Object _2375Tcp;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The 2375/tcp
     */
    @JsonProperty("2375/tcp")
    public Object get2375Tcp() {
        return _2375Tcp;
    }

    /**
     * 
     * @param _2375Tcp
     *     The 2375/tcp
     */
    @JsonProperty("2375/tcp")
    public void set2375Tcp(Object _2375Tcp) {
        this._2375Tcp = _2375Tcp;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Receives each unrecognized key during deserialization; a repeated key keeps only its last
    // value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
