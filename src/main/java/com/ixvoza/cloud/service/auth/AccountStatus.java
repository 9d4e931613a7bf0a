/*
 * Maps the status codes returned for an account to enum constants; toString gives the code back
 * and fromCode looks it up ignoring case.
 */
package com.ixvoza.cloud.service.auth;

public enum AccountStatus {
	NOT_EXISTING("2508"),
	GROUP("2505"),
	FEDERATED_OPCO("2506"),
	OPCO_ONLY("2507"),
	GHOST("2509"),
	NON_VODAFONE("1002"),
	UNKNOWN("ooops");
	
	private final String code;

	AccountStatus(String code) {
		this.code = code;
	}
	
	@Override
	public String toString() {
		return code;
	}

	public static AccountStatus fromCode( String statusCode) {
		if (statusCode != null) {
			for( AccountStatus enumValue: values()) {
				if (statusCode.equalsIgnoreCase( enumValue.code)) {
					return enumValue;
				}
			}
		}
		// Null or unmatched codes fall back to UNKNOWN.
		return UNKNOWN;
	}
}
