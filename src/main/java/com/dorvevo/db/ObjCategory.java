/*
 * Holds a category row's id and name; id stays zero until set.
 */
package com.dorvevo.db;

public class ObjCategory {
	public int id;
	public String name;
	
	public ObjCategory() {
		
	}
	
	public ObjCategory(String name) {
		this.name = name;
	}
}
