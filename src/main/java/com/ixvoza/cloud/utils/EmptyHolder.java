/*
 * Declares a package-private class with no members.
 */
package com.ixvoza.cloud.utils;

class EmptyHolder {
	// empty class
}
