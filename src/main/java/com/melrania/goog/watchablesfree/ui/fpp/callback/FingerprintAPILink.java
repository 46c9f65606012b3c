/*
 * Callbacks for the fingerprint UI opening and closing and for the parent-gate outcome.
 */
package com.melrania.goog.watchablesfree.ui.fpp.callback;

public interface FingerprintAPILink {
	public void onFPPUIOpen();
	public void onFPPUIClosed();
	public void onParentGatePass(boolean isParent);
}
