/*
 * Jackson binding for port bindings keyed by container port. Only "2375/tcp" has a typed field,
 * holding one string map per binding. Every other port key lands in additionalProperties and is
 * written back by the any-getter. NON_NULL omits a null 2375/tcp list.
 */
package com.ca.apm.fieldpacks.docker.json.container.info;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Host bindings per container port: "2375/tcp": [{"HostIp": "", "HostPort": "2375"}]; other ports
 * are kept by name.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "2375/tcp"
})
public class PortBindings {

    // The leading underscore is there because a Java identifier cannot start with a digit.
    // @JsonProperty supplies the real JSON name.
    @JsonProperty("2375/tcp")
    private List<Map<String, String>> _2375Tcp;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("2375/tcp")
    public List<Map<String, String>> get2375Tcp() {
        return _2375Tcp;
    }

    @JsonProperty("2375/tcp")
    public void set2375Tcp(List<Map<String, String>> _2375Tcp) {
        this._2375Tcp = _2375Tcp;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Any port other than 2375/tcp arrives here in Jackson's untyped form; for a binding array
    // that is a List of Maps.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
