/*
 * Age brackets, each holding an int read by getValue; ALL holds 13, the largest of the four.
 */
package com.melrania.goog.watchablesfree.model;

public enum FPPAge {

	ALL(13),
	AGES_0_TO_5(5),
	AGES_6_TO_8(8),
	AGES_9_TO_12(12);
	
	private final int age;
	  
	FPPAge(int age) {
         this.age = age;
	}
   
	public int getValue() {
		return this.age;
	}

}
