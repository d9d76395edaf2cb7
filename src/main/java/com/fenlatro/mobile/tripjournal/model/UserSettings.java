/*
 * Declares no fields or methods, so instances carry no state.
 */
package com.fenlatro.mobile.tripjournal.model;

public class UserSettings {
}
