/*
 * Lists every book returned by queryBooks(0), showing each title with its category name, and
 * passes a tapped row's book to the sink so its category can be changed. The books and categories
 * are loaded once in the constructor, so getCount and getView work from that snapshot until a new
 * adapter is built. getView reuses rows through a ListItemView holder kept in each view's tag, and
 * updateView fills the text from that holder. setCurrentRow chooses the row that is painted grey
 * when rows are next drawn.
 */
package com.dorvevo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;
import com.dorvevo.db.ObjCategory;

import java.util.List;

public class BookCategoryEditViewAdapter extends BaseAdapter {
	
	private LayoutInflater 			listContainer;
	private int 					layoutInteger;
	private IListViewSink 			listViewSink 	= null;
	private List<ObjBook> 			books = null;
	private List<ObjCategory> 		categories = null;
	/**
	 * -1 matches no position, so no row is grey until setCurrentRow is called.
	 */
	private int						currentRow = -1;

	public final class ListItemView {
		public int				id;
		public ObjBook 			book;
		public TextView			title;
		public TextView			category;
	}

	public BookCategoryEditViewAdapter(Context context,int layoutInteger,IListViewSink	listViewSink) {
		this.listContainer 		= LayoutInflater.from(context);
		this.listViewSink = listViewSink;
		books = DBManager.getInstance().queryBooks(0);
		categories = DBManager.getInstance().queryCatetgories();
		this.layoutInteger = layoutInteger;
	}

	public int getCount() {
		return books.size();
	}

	public Object getItem(int position) {
		return books.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Linear search over the cached categories. Id 0 and ids with no match both give an empty
	 * string. For example, with category ids 3 and 7, id 7 returns the second category's name and
	 * id 5 returns "".
	 */
	private String getCategoryName(int category_id){
		if(category_id == 0){
			return "";
		}
		for (ObjCategory category : categories) {
			if(category.id == category_id){
				return category.name;
			}
		}
		return "";
	}
	
	private void updateView(View convertView){
		// Needs the ListItemView tag that getView sets before calling this method.
		ListItemView itemView = (ListItemView) convertView.getTag();
		itemView.title.setText(itemView.book.name);
		itemView.category.setText(getCategoryName(itemView.book.category_id));
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ObjBook book = books.get(position);
		final int bookID = book.id;
		
	    ListItemView listItemView = null;

		if (convertView == null) {

			listItemView = new ListItemView();

			convertView = listContainer.inflate(layoutInteger, null);

			listItemView.title = (TextView) convertView.findViewById(R.id.title);
			listItemView.category = (TextView) convertView.findViewById(R.id.info);	        
	        listItemView.book = book;
	        
	        // The tag must be set before updateView, which reads the holder back from it.
	        convertView.setTag(listItemView);
	        
	        updateView(convertView);
	        
	        // The listener is attached only when a row is first inflated. On reuse only the
	        // holder's book changes, which is why the listener reads the book from the tag.
	        convertView.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {

	               // a recycled row carries the book it currently shows in its tag
	               listViewSink.OnChnageBookCategory(((ListItemView) v.getTag()).book);
	            }
	        });
		} else {

			listItemView = (ListItemView) convertView.getTag();
			// Rebinding the holder's book makes a tap on this reused row report the book it now
			// shows.
			listItemView.book = book;
			updateView(convertView);
		}

		listItemView.title.setText(book.name);
		
		// Position 0 skips the background step. Every other row turns grey when it equals
		// currentRow and transparent otherwise; for example, currentRow 3 greys row 3 only.
		if(position == 0){

		}
		else{
			if(currentRow == position){
				convertView.setBackgroundColor(Color.GRAY);
			}
			else{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		return convertView;
	}
	
	/**
	 * Only stores the index; nothing changes on screen until getView runs again.
	 */
	public void setCurrentRow(int currentRow) {
		this.currentRow = currentRow;
	}
}
