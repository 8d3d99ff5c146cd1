/*
 * Callbacks from a book list to open, delete or recategorize a book.
 */
package com.dorvevo;

import com.dorvevo.db.ObjBook;

public interface IListViewSink {
public void OnItemClick(int bookID);
public void OnItemDelect(int bookID);
public void OnChnageBookCategory(ObjBook book);
}
