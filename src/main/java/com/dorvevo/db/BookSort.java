/*
 * Raw Comparator that casts both arguments to ObjBook; a null createTime throws
 * NullPointerException.
 */
package com.dorvevo.db;

import java.util.Comparator;

public class BookSort implements Comparator {
	public int compare(Object o1, Object o2) {
		ObjBook book1 = (ObjBook) o1;
		ObjBook book2 = (ObjBook) o2;
		// newest first
		return book2.createTime.compareTo(book1.createTime);
	}
}
