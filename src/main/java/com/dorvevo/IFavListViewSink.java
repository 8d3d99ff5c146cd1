/*
 * Callbacks to delete or open a saved entry, each identified by its URL.
 */
package com.dorvevo;

public interface IFavListViewSink {
	public void OnItemDelete(String url);
	public void OnUrlClick(String url);
}
