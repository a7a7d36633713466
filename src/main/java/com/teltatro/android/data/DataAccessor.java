package com.teltatro.android.data;

/**
 * Base class for accessing entries of a data structure by key.
 */
public abstract class DataAccessor {
	/**
	 * Starts at -1 before any position is assigned.
	 */
	protected int mPosition = -1;
	public abstract Object lookup(Object item, String key);
	public abstract void removeEntry(String key);
}
