package com.dorratra.isengard.registry;

/** The registry as seen from inside the hub that owns it: same calls, no messages. */
public interface IRegistryServiceLocal extends IRegistryService {
}
