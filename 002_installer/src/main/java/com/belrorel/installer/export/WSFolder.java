/*
 * Holds a folder's id and path as read from the server; only the id has a getter.
 */
package com.belrorel.installer.export;

/**
 * A folder of the document server.
 */
public class WSFolder {

	private final long id;

	private final String path;

	WSFolder(long id, String path) {
		this.id = id;
		this.path = path;
	}

	public long getId() {
		return id;
	}

	@Override
	public String toString() {
		return path + " (id " + id + ")";
	}
}
