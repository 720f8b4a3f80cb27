/*
 * Binds a JSON object whose known key "/.swarm" is read into a Swarm value. Every other key is
 * collected into a side map through the any-setter and written back at the same level by the
 * any-getter.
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
    "/.swarm"
})
public class Volumes {

    // The JSON key is matched verbatim, slash and dot included, so binding depends on that exact
    // spelling.
    @JsonProperty("/.swarm")
    private Swarm swarm;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The swarm
     */
    @JsonProperty("/.swarm")
    public Swarm getSwarm() {
        return swarm;
    }

    /**
     * 
     * @param swarm
     *     The swarm
     */
    @JsonProperty("/.swarm")
    public void setSwarm(Swarm swarm) {
        this.swarm = swarm;
    }

    // Exposes the live map, so changes made to it alter later serialized output.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
