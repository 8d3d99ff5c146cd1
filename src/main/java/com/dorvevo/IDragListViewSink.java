package com.dorvevo;

/**
 * Receives the ids and the list positions of the two rows swapped by one drag step.
 */
public interface IDragListViewSink {
public void OnDragDropItem(int fromId, int toId, int fromPosition, int toPosition);
}
