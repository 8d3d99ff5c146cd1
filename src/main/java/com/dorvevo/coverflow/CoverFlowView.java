package com.dorvevo.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * A horizontal row of covers with the selected one in the middle (a Gallery). Covers come from
 * the DataSource; until one arrives the default bitmap is shown. A tap on a side cover brings it
 * to the middle, a tap on the middle one is a click.
 */
public class CoverFlowView extends Gallery implements AdapterView.OnItemSelectedListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public interface DataSource {
        /** Asks for cover index; the answer comes back through setBitmapForIndex. */
        void requestBitmapForIndex(CoverFlowView coverFlow, int index);

        /** Returns cover index at once, or null. */
        Bitmap getBitmapForIndex(int index);

        Bitmap defaultBitmap();
    }

    public interface Listener {
        /** The cover in the middle changes while the row is dragged. */
        void onSelectionChanging(CoverFlowView coverFlow, int index);

        /** The row has stopped on a new cover. */
        void onSelectionChanged(CoverFlowView coverFlow, int index);

        void onSelectionClicked(CoverFlowView coverFlow, int index);

        void onSelectionLongClicked(CoverFlowView coverFlow, int index);
    }

    private DataSource dataSource;
    private Listener listener;
    private Bitmap defaultBitmap;
    // One entry per cover; null until the cover has been asked for.
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return bitmaps.size();
        }

        @Override
        public Object getItem(int position) {
            return bitmaps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image = new ImageView(getContext());
            image.setTag(position);
            if (bitmaps.get(position) == null && dataSource != null) {
                // Marked as asked before asking, so the cover is asked for only once.
                bitmaps.set(position, getDefaultBitmap());
                dataSource.requestBitmapForIndex(CoverFlowView.this, position);
            }
            image.setImageBitmap(bitmaps.get(position));
            return image;
        }
    };

    public CoverFlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Selection is reported once the row stops, not for every cover a fling passes.
        setCallbackDuringFling(false);
        setAdapter(adapter);
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        adapter.notifyDataSetChanged();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        setOnItemSelectedListener(this);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    public void setDefaultBitmap(Bitmap bitmap) {
        defaultBitmap = bitmap;
    }

    private Bitmap getDefaultBitmap() {
        if (defaultBitmap == null && dataSource != null)
            return dataSource.defaultBitmap();
        return defaultBitmap;
    }

    /**
     * Grows or shrinks the row to count covers; covers already loaded are kept.
     */
    public void setNumberOfImages(int count) {
        while (bitmaps.size() < count)
            bitmaps.add(null);
        while (bitmaps.size() > count)
            bitmaps.remove(bitmaps.size() - 1);
        adapter.notifyDataSetChanged();
    }

    /**
     * Forgets every loaded cover, so each is asked for again when shown.
     */
    public void clear() {
        for (int i = 0; i < bitmaps.size(); i++)
            bitmaps.set(i, null);
        adapter.notifyDataSetChanged();
    }

    /**
     * A null bitmap leaves the default cover.
     */
    public void setBitmapForIndex(Bitmap bitmap, int index) {
        if (bitmap == null)
            bitmap = getDefaultBitmap();
        bitmaps.set(index, bitmap);
        // The shown cover, if any; a cover being built reads the list itself.
        ImageView image = (ImageView) findViewWithTag(index);
        if (image != null)
            image.setImageBitmap(bitmap);
    }

    /**
     * Fetches cover index again, e.g. after its preview changed. Covers beyond the row are
     * left alone; they are asked for when the row grows.
     */
    public void invalidBitmap(int index) {
        if (index >= bitmaps.size() || dataSource == null)
            return;
        setBitmapForIndex(dataSource.getBitmapForIndex(index), index);
    }

    public void setSelectedCover(int index) {
        setSelection(index);
    }

    /**
     * The Gallery lays the selected cover out in the middle; animated is not used.
     */
    public void centerOnSelectedCover(boolean animated) {
        requestLayout();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        int before = getSelectedItemPosition();
        boolean result = super.onScroll(e1, e2, distanceX, distanceY);
        int index = getSelectedItemPosition();
        if (listener != null && index != before)
            listener.onSelectionChanging(this, index);
        return result;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        listener.onSelectionChanged(this, position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on a side cover only scrolls it to the middle.
        if (position == getSelectedItemPosition())
            listener.onSelectionClicked(this, position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        listener.onSelectionLongClicked(this, position);
        return true;
    }
}
