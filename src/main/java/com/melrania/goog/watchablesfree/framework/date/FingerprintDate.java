package com.melrania.goog.watchablesfree.framework.date;

import org.joda.time.DateTime;

/**
 * The moment this object was made.
 */
public class FingerprintDate {
	public DateTime now = DateTime.now();
}
