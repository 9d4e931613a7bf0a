/*
 * Identifies a media item by id, modification date and type, and carries its path and name.
 * Natural ordering comes from compareByDate, which puts later dates first, so sorting a list gives
 * the newest items first. Equality ignores path and name.
 */
package com.ixvoza.cloud.application.filesystem;

public class MediaItemId implements Comparable<MediaItemId> {

	private int type;
	private long date;
	private long id;
	private String path;
	private String name;

	@Override
	public int compareTo(MediaItemId another) {
		return compareByDate(another);
	}

	public MediaItemId(long id, long date, int type, String path, String name) {
		this.id = id;
		this.type = type;
		this.date = date;
		this.path = path;
		this.name = name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the date is hashed. Equal items always share a date, so this agrees with equals.
		result = prime * result + (int) (date ^ (date >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;

		MediaItemId other = (MediaItemId) obj;
		if (date != other.date) return false;
		if (id != other.id) return false;
		if (type != other.type) return false;

		return true;
	}

	@Override
	public String toString() {
		return "MediaItemId [mId=" + id + ", mDate=" + date + ", mType=" + type + "]";
	}

	public int getType() {
		return type;
	}

	public long getDate() {
		return date;
	}

	public long getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	/**
	 * Example: dates 200 and 100 give -1, which places 200 first.
	 */
	public int compareByDate(MediaItemId another) {
		return date > another.getDate() ? -1 : date < another.getDate() ? 1 : 0;
	}

}
