/*
 * Immutable, serializable record of a byte total and a file count for one numeric type id. The
 * scanner builds one per directory with type id 3.
 */
package com.ixvoza.cloud.application.filesystem;

import java.io.Serializable;

public class FileTypeInfo implements Serializable {

	private long size;
	private long count;
	private int typeId;

	public FileTypeInfo(long size, long count, int typeId) {
		this.size = size;
		this.count = count;
		this.typeId = typeId;
	}

	public long getSize() {
		return size;
	}

	public long getCount() {
		return count;
	}

	public int getTypeId() {
		return typeId;
	}

	@Override
	public String toString() {
		return "FileTypeInfo [mSize=" + size + ", mCount="
				+ count + ", mTypeId=" + typeId + "]";
	}

}
