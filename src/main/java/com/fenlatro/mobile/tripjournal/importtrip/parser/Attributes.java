/*
 * Keeps attribute names and values in two parallel lists, where each value belongs to the name at
 * the same index. Setting an existing name removes the old pair and appends the new one, so names
 * stay unique and a replaced name moves to the end.
 */
package com.fenlatro.mobile.tripjournal.importtrip.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Map with attribute values.
 */
public class Attributes {
	
	private List<String> names = new ArrayList<String>();
	private List<String> values = new ArrayList<String>();
	
	public void setAttribute(String name, String value) {
		if (names.contains(name)) {
			int index = names.indexOf(name);
			names.remove(index);
			values.remove(index);
		}
		
		names.add(name);
		values.add(value);
	}
	
	public String getValue(String name) {
		for (int i = 0; i < names.size(); i++) {
			if (names.get(i).equals(name)) {
				return values.get(i);
			}
		}
		
		// Null when the name is not present.
		return null;
	}
	
	public int count() {
		return values.size();
	}
	
	public String getName(int index) {
		return names.get(index);
	}

}
