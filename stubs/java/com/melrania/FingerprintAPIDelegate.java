/*
 * Stand-in for the delegate interface of the Fingerprint SDK (sign-in, hub, parent gate), which is
 * not served here: the callbacks the app's delegate implements.
 */
package com.melrania;

import org.json.JSONObject;

public interface FingerprintAPIDelegate {
	void onLoginComplete();
	void onUIOpen();
	void onUIComplete(String message);
	void onUploadComplete(int uploadID, boolean bSuccess, String message);
	void onSendMessageResponse(JSONObject response);
	void onGameUpdate(JSONObject status);
	void onLoading(boolean bLoading);
	void onParentGate(boolean bParentPass, JSONObject details);
	String onResolve(String uuid, JSONObject server, JSONObject client);
}
