package com.dorvevo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.Map;

/**
 * List of book rows (maps holding "book_id") that can be reordered by dragging. Touching a row
 * picks it up, a picture of it follows the finger, and lifting the finger drops it on the row
 * under the finger. The row is moved one place at a time through the adapter's remove/insert,
 * and each step is reported to the sink with the ids of the two rows that swapped places, so a
 * sink that swaps two sort ids ends with the same order as the list.
 */
public class DragListView extends ListView {
    private IDragListViewSink dragSink = null;
    private int dragSrcPosition = INVALID_POSITION; // row picked up
    private int dragPosition = INVALID_POSITION;    // row under the finger
    private int dragOffset;                         // finger y minus the top of the picked row
    private int dragY;
    private Bitmap dragBitmap = null;
    private Paint dragPaint = new Paint();

    public DragListView(Context context) {
        super(context);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void SetDragSink(IDragListViewSink sink) {
        dragSink = sink;
    }

    /**
     * Key of the row map that holds the id reported to the sink.
     */
    protected String getIdKey() {
        return "book_id";
    }

    protected void moveItem(Object item, int from, int to) {
        ListViewAdapter adapter = (ListViewAdapter) getAdapter();
        adapter.remove(from);
        adapter.insert(item, to);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A touch on a row belongs to the drag, not to the row's own views.
        if (ev.getAction() == MotionEvent.ACTION_DOWN
                && pointToPosition((int) ev.getX(), (int) ev.getY()) != INVALID_POSITION) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int y = (int) ev.getY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (startDrag((int) ev.getX(), y)) return true;
            break;
        case MotionEvent.ACTION_MOVE:
            if (dragSrcPosition != INVALID_POSITION) {
                dragY = y;
                // Near the top or bottom edge the list scrolls, so rows out of sight can be reached.
                int edge = getHeight() / 5;
                if (y < edge) scrollListBy(-10);
                else if (y > getHeight() - edge) scrollListBy(10);
                dragPosition = positionAt(y);
                invalidate();
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (dragSrcPosition != INVALID_POSITION) {
                dragPosition = positionAt(y);
                int from = dragSrcPosition;
                stopDrag();
                drop(from, dragPosition);
                return true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            if (dragSrcPosition != INVALID_POSITION) {
                stopDrag();
                return true;
            }
            break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) return false;
        View row = getChildAt(position - getFirstVisiblePosition());
        dragSrcPosition = position;
        dragPosition = position;
        dragOffset = y - row.getTop();
        dragY = y;
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(dragBitmap));
        }
        dragPaint.setAlpha(160);
        invalidate();
        return true;
    }

    private void stopDrag() {
        dragSrcPosition = INVALID_POSITION;
        dragBitmap = null;
        invalidate();
    }

    /**
     * Row at y; above the first row it is the first visible row, below the last the last visible
     * row, and on a divider the row found before.
     */
    private int positionAt(int y) {
        int position = pointToPosition(getWidth() / 2, y);
        if (position != INVALID_POSITION) return position;
        if (y < getChildAt(0).getTop()) return getFirstVisiblePosition();
        if (y >= getChildAt(getChildCount() - 1).getBottom()) return getLastVisiblePosition();
        return dragPosition;
    }

    @SuppressWarnings("rawtypes")
    private void drop(int from, int to) {
        while (from != to) {
            int next = from < to ? from + 1 : from - 1;
            Map item = (Map) getAdapter().getItem(from);
            Map other = (Map) getAdapter().getItem(next);
            moveItem(item, from, next);
            if (dragSink != null) {
                dragSink.OnDragDropItem((Integer) item.get(getIdKey()), (Integer) other.get(getIdKey()), from, next);
            }
            from = next;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragY - dragOffset, dragPaint);
        }
    }
}
