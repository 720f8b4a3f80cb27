package com.ca.apm.fieldpacks.docker;

import java.util.Map;

/**
 * Docker information as a map of top-level keys to values.
 */
public interface DockerInfo {
    /**
     * Values may be of any type, so callers cast per key.
     */
    Map<String, ?> getDockerInfo();
}
