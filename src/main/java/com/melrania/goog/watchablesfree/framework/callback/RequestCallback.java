package com.melrania.goog.watchablesfree.framework.callback;

/**
 * Has no methods. RequestListener casts it to the sub-interface its code requires.
 */
public interface RequestCallback {
	
	// All RequestCallback implementations must not expect an associated 
	// 'UI Thread' and so must devise a mechanism to implement 'callee triggered' result notifier on the
	// relative UI thread.
	
	
}
