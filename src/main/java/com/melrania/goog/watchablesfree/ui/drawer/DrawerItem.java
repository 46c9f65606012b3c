/*
 * Holds five integer values for one drawer entry. The constructor sets them once and the getters
 * read them back. Nothing changes them afterwards.
 */
package com.melrania.goog.watchablesfree.ui.drawer;

public class DrawerItem {
		private int id;
		private int type;
		private int icon;
		private int action;
		private int heading;
	    
	    /**
	     * Stores the arguments as given, in the order id, type, icon, action, heading, with no
	     * range or validity checks.
	     */
	    public DrawerItem(int _id, int _type, int _icon, int _action, int _heading) {
	        this.id = _id;
	        this.type = _type;
	        this.icon = _icon;
	        this.action = _action;
	        this.heading = _heading;
	    }

		public int getId() {
	    	return id;
	    }
	    
		public int getType() {
			return type;
		}
		
		public int getIcon(){
		    return icon;
		}
		
		public int getAction() {
			return action;
		}
		
		public int getHeading() {
			return heading;
		}
	}
