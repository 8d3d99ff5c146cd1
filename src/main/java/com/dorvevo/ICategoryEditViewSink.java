/*
 * Receives a book together with the category it was moved to.
 */
package com.dorvevo;

import com.dorvevo.db.ObjBook;
import com.dorvevo.db.ObjCategory;

public interface ICategoryEditViewSink {
	public void OnBookCategoryChanged(ObjBook book, ObjCategory newcategory);
}
