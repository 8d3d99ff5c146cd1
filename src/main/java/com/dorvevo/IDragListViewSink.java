package com.dorvevo;

/**
 * Receives both index pairs for one drag-and-drop move.
 */
public interface IDragListViewSink {
public void OnDragDropItem(int from, int to, int fromPosition, int toPosition);
}
