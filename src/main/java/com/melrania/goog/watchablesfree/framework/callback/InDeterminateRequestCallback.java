package com.melrania.goog.watchablesfree.framework.callback;

/**
 * 
 * This is an authoritative way to code callbacks for InDeterminate Processes. 
 * InDeterminate request consists of those requests having no quantifiable property to measure the progress of determined.
 * 
 * Example: 
 *  - Web Services
 *  - Network request (sometimes)
 * 
 * 
 */

public interface InDeterminateRequestCallback extends RequestCallback {

	/**
	 * Used alone on exceptions and by the forgot-password request, so no body is delivered there.
	 */
	public void result(boolean success);
	public void result(boolean success, Object response);
}
