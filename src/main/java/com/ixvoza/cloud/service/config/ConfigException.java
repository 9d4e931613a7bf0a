/*
 * Error type for the config steps, built either from a code and subcode or from a wrapped cause.
 */
package com.ixvoza.cloud.service.config;

import com.ixvoza.cloud.service.CloudException;

class ConfigException extends CloudException {

	ConfigException(int code, int subcode) {
		super(code, subcode);
	}

	ConfigException(Throwable th) {
		super(th);
		// Refuses causes that are CloudException types of another domain, so they are not
		// relabelled as config errors.
		if ((th instanceof CloudException) && !(th instanceof ConfigException)) {
			throw new RuntimeException("Can not translate " + th
				+ " to ConfigException, do not mix error domains!");
		}
	}
}
