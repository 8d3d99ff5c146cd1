/*
 * Holds one history row: an integer id and a stored value string.
 */
package com.dorvevo.db;

public class ObjHistory {
	public int id;
	public String value;
	
	public ObjHistory() {
		
	}
	
	public ObjHistory(String value, int id) {
		this.value = value;
		this.id = id;
	}
}
