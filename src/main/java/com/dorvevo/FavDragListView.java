package com.dorvevo;

import android.content.Context;
import android.util.AttributeSet;

/**
 * DragListView over favourite rows: the id reported is the map's "id" and the adapter is a
 * FavListViewAdapter.
 */
public class FavDragListView extends DragListView {

    public FavDragListView(Context context) {
        super(context);
    }

    public FavDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getIdKey() {
        return "id";
    }

    @Override
    protected void moveItem(Object item, int from, int to) {
        FavListViewAdapter adapter = (FavListViewAdapter) getAdapter();
        adapter.remove(from);
        adapter.insert(item, to);
    }
}
