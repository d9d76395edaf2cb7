/*
 * Keeps the text of the most recent error recorded by BaseActivity's lifecycle handlers.
 */
package com.fenlatro.mobile.tripjournal.common;

public class ApplicationMessages {

	static String lastError;

}
