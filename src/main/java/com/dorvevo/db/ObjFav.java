/*
 * Plain holder pairing key and value with an id and sort_id; the constructor takes id third.
 */
package com.dorvevo.db;

public class ObjFav{
	public int id;
	public String key;
	public String value;
	public int sort_id;
	
	public ObjFav() {
		
	}
	public ObjFav(String key, String value, int id, int sort_id) {
		this.key = key;
		this.value = value;
		this.sort_id = sort_id;
		this.id = id;
	}
}
