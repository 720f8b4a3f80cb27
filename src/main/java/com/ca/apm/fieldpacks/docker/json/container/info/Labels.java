/*
 * Maps a JSON object with three known string keys to fields through Jackson, and sends any other
 * key to a side map. On reading, named keys go to their setters and unknown keys to
 * setAdditionalProperty. On writing, non-null named fields come out in the listed order, followed
 * by the side map's entries at the same level.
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
 * Null fields are left out when serialized, so an unset label produces no key rather than a null
 * value.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "kernelversion",
    "operatingsystem",
    "storagedriver"
})
public class Labels {

    @JsonProperty("kernelversion")
    private String kernelversion;
    @JsonProperty("operatingsystem")
    private String operatingsystem;
    @JsonProperty("storagedriver")
    private String storagedriver;
    // Ignored as a property of its own so it is not written under an "additionalProperties" key;
    // its contents reach JSON only through the any-getter.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The kernelversion
     */
    @JsonProperty("kernelversion")
    public String getKernelversion() {
        return kernelversion;
    }

    /**
     * 
     * @param kernelversion
     *     The kernelversion
     */
    @JsonProperty("kernelversion")
    public void setKernelversion(String kernelversion) {
        this.kernelversion = kernelversion;
    }

    /**
     * 
     * @return
     *     The operatingsystem
     */
    @JsonProperty("operatingsystem")
    public String getOperatingsystem() {
        return operatingsystem;
    }

    /**
     * 
     * @param operatingsystem
     *     The operatingsystem
     */
    @JsonProperty("operatingsystem")
    public void setOperatingsystem(String operatingsystem) {
        this.operatingsystem = operatingsystem;
    }

    /**
     * 
     * @return
     *     The storagedriver
     */
    @JsonProperty("storagedriver")
    public String getStoragedriver() {
        return storagedriver;
    }

    /**
     * 
     * @param storagedriver
     *     The storagedriver
     */
    @JsonProperty("storagedriver")
    public void setStoragedriver(String storagedriver) {
        this.storagedriver = storagedriver;
    }

    // Returns the live map, not a copy, so entries a caller adds here are written out on the next
    // serialization.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Called once per unrecognized key; a repeated key replaces the earlier value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
