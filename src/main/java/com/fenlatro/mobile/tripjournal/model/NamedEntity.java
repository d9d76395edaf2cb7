package com.fenlatro.mobile.tripjournal.model;

import java.io.Serializable;

/**
 * Base of the persisted model objects: a database id and a display name. A new entity has id 0
 * until it is stored.
 */
public class NamedEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Protected so subclasses can use id and name directly; 0 means not yet stored.
	 */
	protected int id;
	protected String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
