/*
 * Receives, by book id, that a new book's download started or finished.
 */
package com.dorvevo;

public interface IBrowserViewSink {
	public void OnNewBookDownloaded(int bookid);
	public void OnNewBookDownloadStart(int bookid);
}
