/*
 * Key/value pair matching the setting table's two columns; both start null.
 */
package com.dorvevo.db;

public class ObjSetting {
	public String key;
	public String value;
	
	public ObjSetting() {
		
	}
	
	public ObjSetting(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
