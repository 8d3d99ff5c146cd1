/*
 * Adapts a list of maps to list rows, each showing the "image" resource and the "value" text in
 * the given layout. Touching a row's image marks that row as current, which grays its background,
 * and passes the row's value to the sink's OnItemDelete; deleteFav then removes the current row.
 * remove and insert change the backing list in place and notify the list view.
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

public class FavListViewAdapter extends BaseAdapter {
    private LayoutInflater listContainer;           // 视图容器        
    private List<Map<String, Object>> listItems;    // ListItem数据
    private Integer layoutInteger;
    private IFavListViewSink listViewSink = null;
    /**
     * Row drawn in gray; -1 marks no row.
     */
    private int currentRow = -1;
    
    public final class ListItemView {               // 自定义视图
	    public ImageView image;    
	    public TextView title;
	    public String value;
    }
    
    public FavListViewAdapter(Context context, List<Map<String, Object>> list, Integer layout, IFavListViewSink listViewSink ) {
        listContainer = LayoutInflater.from(context);    // 创建视图容器并设置上下文
        listItems = list;  
        layoutInteger = layout;       
        this.listViewSink = listViewSink;
    }
    
    /**
     * Needs a row set by setCurrentRow first; with -1, List.remove throws
     * IndexOutOfBoundsException, and currentRow is not changed here.
     */
    public void deleteFav() {
    	listItems.remove(currentRow);
    	notifyDataSetChanged();
    }
    
    public int getCount() {
        return listItems.size();    // 返回列表的长度
    }

    public Object getItem(int position) {
        return listItems.get(position);
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }
    
    public void remove(int position) {
    	listItems.remove(position);
    	notifyDataSetChanged();
    }
    
    public void insert(Object object, int position) {
    	// The object must be a Map<String, Object>; the cast is unchecked, so a wrong type fails
    	// only when the row is read.
    	listItems.add(position, (Map<String, Object>)object);
    	notifyDataSetChanged();
    }
    
    // ListItemView类（自定义）
    // ViewHold保存视图，防止每次都findview
    public View getView(final int position, View convertView, ViewGroup parent) {
        ListItemView  listItemView = null;
        // Copy captured by the touch listener below.
        final String value = listItems.get(position).get("value").toString(); 
        
        if (convertView == null) {
            listItemView = new ListItemView();
            convertView = listContainer.inflate(this.layoutInteger, null);
            listItemView.image = (ImageView)convertView.findViewById(R.id.imageItem);
            listItemView.title = (TextView) convertView.findViewById(R.id.titleItem);  
            convertView.setTag(listItemView);  
        } else{
            listItemView=(ListItemView) convertView.getTag();    
        }

        if(listItems.get(position).get("image") != null)
        {
	        listItemView.image.setBackgroundResource((Integer)listItems.get(position).get("image"));
	        // The listener captures this call's position and value and is set again on each bind,
	        // so a recycled view reports the row it now shows.
	        listItemView.image.setOnTouchListener(new View.OnTouchListener(){
		        public boolean onTouch(View v, MotionEvent event)
		        {
		        	// One touch asks once: the row is taken on ACTION_DOWN only.
		        	if(event.getAction() != MotionEvent.ACTION_DOWN)
		        		return false;
		        	setCurrentRow(position);
		        	// Invalidating redraws the list so the new current row turns gray.
		        	notifyDataSetInvalidated();
		        	if(listViewSink != null) listViewSink.OnItemDelete(value);
		        	return false;
		        }
	        });
        }
        else if(listItemView.image != null)
        {
	        // A recycled view drops the image and listener of the row it showed before.
	        listItemView.image.setBackgroundResource(0);
	        listItemView.image.setOnTouchListener(null);
        }
        listItemView.title.setText((String) listItems.get(position).get("value"));
        if(currentRow == position) convertView.setBackgroundColor(Color.GRAY);
        else convertView.setBackgroundColor(Color.TRANSPARENT);
        return convertView;   
    }

	public void setCurrentRow(int row) {
		this.currentRow = row;
	} 
}
