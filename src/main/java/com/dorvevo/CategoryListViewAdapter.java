/*
 * Binds a list of maps to rows of a given layout, showing each map's "title" text and, except in
 * the first row, its "image" resource. Touching a row's image records that position as the current
 * row, redraws the list so that row turns gray, and passes the row's "id" to the optional sink.
 * The highlighted row is kept only in currentRow, which getView reads on every bind, so a call to
 * setCurrentRow shows only after the list is redrawn.
 */
package com.dorvevo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class CategoryListViewAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private List<Map<String, Object>> listItems;
	private Integer layoutInteger;
	
	/**
	 * Position of the highlighted row; the constructor sets it to -1, which matches no position,
	 * so no row is gray until one is touched.
	 */
	private int currentRow;
	
	private IListViewSink listViewSink = null;
	
	public CategoryListViewAdapter(Context context, List<Map<String, Object>> data, Integer layout, IListViewSink listViewSink) {
		this.currentRow = -1;
		
		this.listContainer = LayoutInflater.from(context);
		this.listItems = data;
		this.layoutInteger = layout;
		
		this.listViewSink = listViewSink;
	}
	
	public void deleteCategory(int categoryId)
	{
		listItems.remove(this.currentRow);
		notifyDataSetChanged();
	}

	public int getCount() {
		return listItems.size();
	}
	
	public Object getItem(int position) {
		return listItems.get(position);
	}
	
	public long getItemId(int position) {
		return 0;
	}
	
	public void remove(int position) {
		listItems.remove(position);
		notifyDataSetChanged();
	}

	public void insert(Object object, int position) {
		listItems.add(position, (Map<String, Object>)object);
		notifyDataSetChanged();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		System.out.println("positon="+position);
		// The touch listener below captures this value, so each bind hands the sink the id of the
		// row the view now shows; an "id" that is missing or not an Integer fails here.
		final int selectID = (Integer)listItems.get(position).get("id");

		if(convertView == null) {
			//获取list_item布局文件的视图
			listItemView = new ListItemView();
			// Inflated without a parent, so the root's layout params come from the list when it
			// attaches the row.
			convertView = listContainer.inflate(this.layoutInteger, null);

			//获取控件对象
			listItemView.image = (ImageView)convertView.findViewById(R.id.imageItem);
			listItemView.title = (TextView)convertView.findViewById(R.id.titleItem);
			listItemView.id = (Integer) listItems.get(position).get("id");
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}

		listItemView.title.setText((String) listItems.get(position).get("title"));
		// The first row has no image
		if(position == 0)
		{
			listItemView.image.setVisibility(View.GONE);
			// A recycled view may still show another row's gray selection.
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		else
		{
			listItemView.image.setVisibility(View.VISIBLE);
			listItemView.image.setBackgroundResource((Integer) listItems.get(position).get("image"));
		
			// Set on every bind, not only at inflation, because a recycled view would otherwise
			// keep a listener holding its old position and id.
			listItemView.image.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event) {
					// One touch asks once: the row is taken on ACTION_DOWN only.
					if(event.getAction() != MotionEvent.ACTION_DOWN)
						return false;
					setCurrentRow(position);
					// Makes the list rebind its rows, which moves the gray background from the old
					// current row to this one.
					notifyDataSetInvalidated();
					System.out.println("OnClick index: " +  selectID);
					if(listViewSink != null)
					{
						listViewSink.OnItemClick(selectID);
					}
					// Returning false leaves the touch unconsumed, so the view's own handling of
					// it still runs.
					return false;
				}
			});

			if(currentRow == position)
			{
				convertView.setBackgroundColor(Color.GRAY);
			}
			else
			{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		return convertView;
	}

	public void setCurrentRow(int currentRow) {
		this.currentRow = currentRow;
	}

	public final class ListItemView{
		public ImageView image;
		public TextView title;
		public int id;
	}
}
