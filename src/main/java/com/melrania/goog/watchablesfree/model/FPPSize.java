/*
 * Maps between image size tiers and their pixel values 72, 160, 320 and 480.
 */
package com.melrania.goog.watchablesfree.model;

public class FPPSize {

	public enum Size {BIG,MEDIUM,SMALL,ICON};

	public static Size to(int size) {
		Size result;
		switch(size) {
		// Any unlisted value falls back to SMALL, so of(to(100)) gives 160, not 100.
		default: result = Size.SMALL;
				 break;
		case 72: result = Size.ICON;
		 		 break;
		case 160:result = Size.SMALL;
		 		 break;
		case 320:result = Size.MEDIUM;
		 		 break;
		case 480:result = Size.BIG;
		 		 break;
		}
		return result;
	}

	/**
	 * A null size throws NullPointerException, since switching on a null enum throws before any
	 * case is tried.
	 */
	public static int of(Size size) {
		int result;
		switch(size) {
		default:	  result= 0;
					  break;
		case BIG: 	  result= 480;
		break;
		case MEDIUM:  result= 320;
		break;
		case SMALL:	  result= 160;
		break;
		case ICON:    result= 72;
		break;
		}
		return result;
	}
}
