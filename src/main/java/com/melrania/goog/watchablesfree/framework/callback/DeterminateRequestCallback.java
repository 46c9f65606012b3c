package com.melrania.goog.watchablesfree.framework.callback;

/**
 * 
 * This is an authoritative way to code callbacks for Determinate Processes. 
 * Determinate request consists of those requests having a quantifiable property to measure the progress of determined by the number of bytes downloaded and the total number of bytes to be downloaded.  
 * 
 * Example: 
 *  - Network request
 *  - File read
 *  - File write
 * 
 * 
 */

public interface DeterminateRequestCallback extends RequestCallback {
	/**
	 * In RequestListener this receives 10, 15 and 25 before result; it never reaches 100.
	 */
	public void update(int currentProgress);
	public void result(boolean success);
	/**
	 * Carries the response body as a String, including on non-200 replies, with success set to
	 * false.
	 */
	public void result(boolean success, Object response);
}
