/*
 * Shows a single-choice list where each map supplies a "title" and a Boolean "check" for its
 * CheckBox. Touching a box clears "check" in every map, sets it on the touched one, stores that
 * position in icurrent and reports the row's "id" to the optional sink. getSelectItem and remove
 * rely on icurrent, which starts at 0, so the first row counts as selected until another is
 * touched.
 */
package com.dorvevo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class CheckableListViewAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private List<Map<String, Object>> listItems;
	private Integer layoutInteger;
	
	private IMainViewSink mainViewSink = null;
	
	/**
	 * Index of the selected row; getSelectItem needs it below the list size, and remove keeps it
	 * there by shifting it.
	 */
	private int icurrent;
	
	public CheckableListViewAdapter(Context context, List<Map<String, Object>> data, Integer layout) {
		this.listContainer = LayoutInflater.from(context);
		this.listItems = data;
		layoutInteger = layout;
	}

	public void setMainViewSink(IMainViewSink iMainViewSink){
		this.mainViewSink = iMainViewSink;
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
	
	public void remove(int position )
	{
		listItems.remove(position);
		// The selection follows its row; removing the selected last row selects the new last row.
		if(icurrent > 0 && (position < icurrent || icurrent == listItems.size()))
			icurrent--;
		this.notifyDataSetChanged();
	}
	
	public Map<String, Object> getSelectItem()
	{
		// An empty list has no index to read, so null is returned instead of an out-of-range get.
		if(listItems.size() == 0)
			return null;
		return listItems.get(icurrent);
	}
	
	public void insert(Object object, int position) {
		listItems.add(position, (Map<String, Object>)object) ;
	    this.notifyDataSetChanged();

	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ListItemView  listItemView = null;
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(this.layoutInteger, null);

			listItemView.check = (CheckBox)convertView.findViewById(R.id.checkItem);
			listItemView.title = (TextView)convertView.findViewById(R.id.titleItem);
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}

		// Each map must hold a non-null Boolean under "check"; unboxing a missing value throws.
		listItemView.check.setChecked((Boolean) listItems.get(position).get("check"));
		listItemView.title.setText((String) listItems.get(position).get("title"));

		// Only one item can be checked at a time
		listItemView.check.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// One touch selects once: the row is chosen on ACTION_DOWN only.
				if(event.getAction() != MotionEvent.ACTION_DOWN)
					return true;
				// Clearing every map first means exactly one "check" is true once the touched row
				// is set below.
				for(Map<String, Object> map : listItems)
					map.put("check", false);

				icurrent = position;

				Map<String, Object> map = listItems.get(position);
				map.put("check", true);
				// The rebind redraws every box from the maps, which unchecks the row chosen
				// before.
				notifyDataSetChanged();
				
				if(mainViewSink != null)
				{
					mainViewSink.OnBookCategoryChange((Integer)map.get("id"));
				}
				// The touch is consumed, so the CheckBox does not toggle itself back on its click.
				return true;
			}
		});

		return convertView;
	}

	public final class ListItemView{
		public CheckBox check;
		public TextView title;
	}
}
