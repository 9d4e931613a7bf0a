package com.ixvoza.cloud.service.content.fetch;

/**
 * A range between two item names. The page tracker uses these ranges
 * to decide which stored files get purged from the database.
 */
public class NameRange {
	public final String low, high;
	/**
	 * Both bounds are kept exactly as given; nothing checks that low sorts before high.
	 */
	public NameRange(String low, String high) {
		this.low = low;
		this.high = high;
	}
}
