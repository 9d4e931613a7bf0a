package com.ixvoza.cloud.service.config;

/**
 * Interface for implementing domain-specific extensions of remote configuration and loading
 */
public interface ConfigLoadStep {

    /**
     * Entry point of a full run; the global config is chained from its result.
     */
    void fetchBaseConfig(ConfigListener listener);

    /**
     * ConfigFetcher needs a stored MCC/MNC here to pick the OpCo.
     */
    void fetchLocalConfig(ConfigListener listener);
}
