package com.melrania.goog.watchablesfree.framework.callback;

/**
 * 
 * This is an authoritative way to code callbacks for Requests with a single value return. 
 * Such requests do not imply any quantifiable property to measure the progress of determination like the ones that return a pair of values. 
 * 
 * Example: 
 *  - File read
 *  - Instance variable read
 * 
 * 
 */

public interface ReturnRequestCallback extends RequestCallback {

	/**
	 * Has a single result with no success flag. The implementer must know the runtime type of
	 * response and cast it.
	 */
	public void result(Object response);
}
