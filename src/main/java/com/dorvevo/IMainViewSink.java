/*
 * Callbacks from the main book view to its owner; GridAdapter's cell buttons call OnBookClick,
 * OnBookBuyClick and OnBookDownloadClick, and its image click calls OnBookClick for completed
 * books.
 */
package com.dorvevo;

import com.dorvevo.db.ObjBook;

public interface IMainViewSink {
	public void OnBookClick(ObjBook book);
	public void OnBookDelete(int bookId);
	public void OnBookThumbChange();
	public void OnCategoryDelete(int categoryId);
	public void OnBookCategoryChange(int categoryId);
	public void OnBookDownloadClick(ObjBook book);
	public void OnBookBuyClick(ObjBook book);
	public void OnBookOrderChange(int from_position, int to_position);
	public void OnDownloadProgress(int bookid, int progress);
	public void OnNewBookDownloaded(int bookid);
	public void OnNewBookDownloadStart(int bookid);
}
