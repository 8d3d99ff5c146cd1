/*
 * Receives the id of the item picked in a selection dialog.
 */
package com.dorvevo;

public interface ISelectDialogSink {
	public void OnBookItemClick(int id);
}
