/*
 * Binds the nested Plugins object of the host JSON. It keeps three named values as untyped Objects
 * and any other keys in a side map, so those keys survive a read and write back.
 */
package com.ca.apm.fieldpacks.docker.json.host;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

/**
 * Null fields are left out on output, and the three named ones are written first, in this order.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "Volume", "Network", "Authorization" })
public class Plugins {
	@JsonProperty("Volume")
	private Object Volume;
	@JsonProperty("Network")
	private Object Network;
	@JsonProperty("Authorization")
	private Object Authorization;
	// Filled by setAdditionalProperty for keys not named above; getAdditionalProperties returns
	// this same map, so changes made through it show up in output.
	@JsonIgnore
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	@JsonProperty("Volume")
	public Object getVolume() {
		return Volume;
	}

	@JsonProperty("Volume")
	public void setVolume(Object Volume) {
		this.Volume = Volume;
	}

	@JsonProperty("Network")
	public Object getNetwork() {
		return Network;
	}

	@JsonProperty("Network")
	public void setNetwork(Object Network) {
		this.Network = Network;
	}

	@JsonProperty("Authorization")
	public Object getAuthorization() {
		return Authorization;
	}

	@JsonProperty("Authorization")
	public void setAuthorization(Object Authorization) {
		this.Authorization = Authorization;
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
