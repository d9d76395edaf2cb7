/*
 * Unchecked exception carrying a message and an optional cause, so persistence failures propagate
 * without throws clauses.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

/**
 * Wraps persistence exceptions.
 */
public class PersistenceException extends RuntimeException {
	public PersistenceException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public PersistenceException(String detailMessage) {
		super(detailMessage);
	}
}
