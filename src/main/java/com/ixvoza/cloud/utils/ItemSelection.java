/*
 * Holds four raw sets created empty, plus a string array and a title that both start as null.
 */
package com.ixvoza.cloud.utils;

import java.util.HashSet;
import java.util.Set;

public class ItemSelection {
	public Set firstSet;
	public Set fourthSet;
	public Set thirdSet;
	public Set secondSet;
	public String array[];
	public String title;

	public ItemSelection() {
		firstSet = new HashSet();
		secondSet = new HashSet();
		thirdSet = new HashSet();
		fourthSet = new HashSet();
		title = null;
	}
}
