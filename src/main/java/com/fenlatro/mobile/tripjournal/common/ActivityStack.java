/*
 * Holds one process-wide stack of ActivityInfo entries, which BaseActivity pushes in onCreate and
 * pops in finish or onDestroy; the private constructor keeps INSTANCE the only stack.
 */
package com.fenlatro.mobile.tripjournal.common;

import java.util.Stack;

public class ActivityStack extends Stack<BaseActivity.ActivityInfo> {

	private ActivityStack() {
	}
	
	private final static ActivityStack INSTANCE = new ActivityStack();
	
	public static ActivityStack getInstance() {
		return INSTANCE;
	}

	public synchronized BaseActivity.ActivityInfo pop() {
		BaseActivity.ActivityInfo element = super.pop();
		return element;
	}
	public synchronized BaseActivity.ActivityInfo push(BaseActivity.ActivityInfo object) {
		BaseActivity.ActivityInfo element = super.push(object);
		return element;
	}
}
