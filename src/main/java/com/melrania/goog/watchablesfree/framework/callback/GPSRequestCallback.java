/*
 * Callback reporting one boolean for the network provider and one for the GPS provider.
 */
package com.melrania.goog.watchablesfree.framework.callback;

public interface GPSRequestCallback {
	
	public void networkProvider(boolean value);
	public void gpsProvider(boolean value);
}
