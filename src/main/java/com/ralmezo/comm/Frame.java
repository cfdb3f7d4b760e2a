/*
 * Holds an ordered list of DataArray items, such as the reply that Commbox.sendReceive fills; get
 * throws, as ArrayList does, for an index outside 0..count-1.
 */
package com.ralmezo.comm;

import java.util.ArrayList;

public class Frame {

	private final ArrayList<DataArray> items;

	public Frame() {
		items = new ArrayList<DataArray>();
	}

	public Frame(int capacity) {
		items = new ArrayList<DataArray>(capacity);
	}

	public Frame(DataArray data) {
		this();
		add(data);
	}

	public void add(DataArray data) {
		items.add(data);
	}

	public DataArray get(int index) {
		return items.get(index);
	}

	public int count() {
		return items.size();
	}

	public void clear() {
		items.clear();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}
}
