package com.ixvoza.cloud.service.config;

public interface ConfigListener {
    /* base and global config are loaded, the config process continues */
    void onConfigStart();

    /**
     * Called for network, parse and missing-OpCo failures; the code and message go to the UI.
     */
    void onConfigFailed(ConfigException exception);

	/* completion step of config process */

	void onConfigComplete();
}
