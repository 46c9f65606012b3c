/*
 * Receives fingerprint API callbacks and logs each one. Three of them, UI opened, UI closed and
 * the parent-gate result, are forwarded to the host Activity through FPPVideoAPIDelegateLink.
 * onUIOpen and onUIComplete go through this class's own FingerprintAPILink methods, which then
 * call the Activity. The remaining callbacks only log.
 */
package com.melrania.goog.watchablesfree.ui.fpp;

import android.app.Activity;

import com.melrania.FingerprintAPIDelegate;
import com.melrania.goog.watchablesfree.framework.L;
import com.melrania.goog.watchablesfree.ui.fpp.callback.FingerprintAPILink;

import org.json.JSONObject;

public class FPPVideoAPIDelegate implements FingerprintAPIDelegate, FingerprintAPILink{
	
	  /**
	   * The Activity given to the constructor is expected to implement this interface, and it
	   * receives the forwarded events.
	   */
	  public interface FPPVideoAPIDelegateLink {
			public void onFPPUIOpen();
			public void onFPPUIClosed();
			public void onParentGatePass(boolean isParent);
	  }
	  
	  private FPPVideoAPIDelegateLink fppl;
	  private Activity activity;
	  
      /**
       * If the Activity does not implement FPPVideoAPIDelegateLink, the cast failure is only
       * logged and fppl stays null. The activity is still stored, because every log call uses it.
       */
      public FPPVideoAPIDelegate(Activity activity) {
		  try {
			  fppl = (FPPVideoAPIDelegateLink) activity;
	      } catch (ClassCastException e) {
	        L.fe(activity, "Exception", new ClassCastException(activity.toString() + " must implement " + FPPVideoAPIDelegateLink.class.getName()));
	      }
		  
		  this.activity = activity;  
		  
		  L.fi(activity, "Verbose", "onAttach : " + FPPVideoAPIDelegate.class.getName());
	  }
	
	  public void onLoginComplete() {
		  L.fi(activity, "", "FPPVideoAPIDelegate : onLoginComplete");
	  }
	  	 
	  public void onUIOpen() {
		  this.onFPPUIOpen();
		  L.fi(activity, "", "FPPVideoAPIDelegate : onUIOpen");
	  }
	  	 
	  /**
	   * The message is not used, and completion reaches the host only as a close event.
	   */
	  public void onUIComplete(String message) {
		  this.onFPPUIClosed();
		  L.fi(activity, "", "FPPVideoAPIDelegate : onUIComplete");

	  }
	  	 
	  /**
	   * uploadID and bSuccess are not used, and only the message is logged.
	   */
	  public void onUploadComplete(int uploadID, boolean bSuccess, String message) {
		  	L.fi(activity, "", "FPPVideoAPIDelegate : onUploadComplete url : "+ message);

	  }
	  	 
	  public void onSendMessageResponse(JSONObject response) {
		  	L.fi(activity, "", "FPPVideoAPIDelegate : onSendMessageResponse");
	  }
	  	 
	  public void onGameUpdate(JSONObject status) {
	  	L.fi(activity, "", "FPPVideoAPIDelegate : onGameUpdate");
	  }
	  	 
	  public void onLoading(boolean bLoading) {
	  	L.fi(activity, "", "FPPVideoAPIDelegate : onLoading: " + bLoading);
	  }
	  	 
	  /**
	   * The host is notified before logging. details.toString() is called, so details must be
	   * non-null.
	   */
	  public void onParentGate(boolean bParentPass, JSONObject details) {
	  	this.onParentGatePass(bParentPass);
	  	L.fi(activity, "", "FPPVideoAPIDelegate : onParentGate: " + bParentPass + " " + details.toString());

	  }
	  	 
	  public String onResolve(String uuid, JSONObject server, JSONObject client) {
	  	// Conflicts are always resolved in favour of the server data
	  	L.fi(activity, "", "FPPVideoAPIDelegate : onResolve");
	  	return server.toString();
	  }

	  
	  public void onParentGatePass(boolean isParent){
		  fppl.onParentGatePass(isParent);
	  }

	@Override
	public void onFPPUIOpen() {
		fppl.onFPPUIOpen();
	}

	@Override
	public void onFPPUIClosed() {
		fppl.onFPPUIClosed();
	}

}
