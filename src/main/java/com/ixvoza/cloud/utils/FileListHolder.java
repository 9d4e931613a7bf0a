/*
 * Holds three raw lists, created empty by the constructor and exposed as public fields.
 */
package com.ixvoza.cloud.utils;

import java.util.ArrayList;
import java.util.List;

public class FileListHolder {
	public List thirdList;
	public List secondList;
	public List firstList;

	public FileListHolder() {
		firstList = new ArrayList();
		secondList = new ArrayList();
		thirdList = new ArrayList();
	}
}
