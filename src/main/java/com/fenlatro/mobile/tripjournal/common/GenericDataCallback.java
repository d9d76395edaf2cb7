/*
 * A callback that either delivers a result of type T or reports that none is available.
 */
package com.fenlatro.mobile.tripjournal.common;

public interface GenericDataCallback<T>
{
	void onDataReceived(T data);
	
	void onDataUnavailable();
}
