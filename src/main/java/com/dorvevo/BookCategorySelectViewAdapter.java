/*
 * Lists every category for one book. Tapping a row sets that category on the book, saves the book
 * through DBManager and reports the book and the chosen category to the sink. The categories are
 * loaded once in the constructor. The book object passed in is changed in place, so the caller's
 * reference sees the new category_id. Rows are reused through a ListItemView holder in each view's
 * tag, and setCurrentRow picks the row that is painted grey.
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

public class BookCategorySelectViewAdapter extends BaseAdapter {
	
	private LayoutInflater 			listContainer;
	private int 					layoutInteger;
	private ICategoryEditViewSink 	listViewSink 		= null;
	private List<ObjCategory> 		categories 			= null;
	private int						currentRow 			= -1;
	/**
	 * Must be non-null, because getView reads its id for every row.
	 */
	private ObjBook					book				= null;

	public final class ListItemView {
		public int				id;
		public TextView			title;
		public ObjCategory 		category;
	}

	public BookCategorySelectViewAdapter(Context context,int layoutInteger,ObjBook book,ICategoryEditViewSink listViewSink) {
		this.listContainer 		= LayoutInflater.from(context);
		this.listViewSink 		= listViewSink;
		this.book 				= book;
		categories 				= DBManager.getInstance().queryCatetgories();
		this.layoutInteger 		= layoutInteger;
	}

	public int getCount() {
		return categories.size();
	}

	public Object getItem(int position) {
		return categories.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Returns "" for id 0 or for an id absent from the cached list, and otherwise the first
	 * matching name.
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
		ListItemView itemView = (ListItemView) convertView.getTag();
		// Shows only the category name, so the holder's category must be set before this call.
		itemView.title.setText(itemView.category.name);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ObjCategory category = categories.get(position);
		final int bookID = book.id;
		
	    ListItemView listItemView = null;

		if (convertView == null) {

			listItemView = new ListItemView();

			convertView = listContainer.inflate(layoutInteger, null);

			listItemView.title = (TextView) convertView.findViewById(R.id.title);	        
	        listItemView.category = category;
	        
	        convertView.setTag(listItemView);
	        
	        updateView(convertView);
	        
	        convertView.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {

	            	// a recycled row carries the category it currently shows in its tag
	            	ObjCategory selected = ((ListItemView) v.getTag()).category;
	            	// The id is set first so that updateBook stores the new category and the sink
	            	// receives the book already changed.
	            	book.category_id = selected.id;
					DBManager.getInstance().updateBook(book);
	            	listViewSink.OnBookCategoryChanged(book,selected);
	            }
	        });
		} else {

			listItemView = (ListItemView) convertView.getTag();
			// Rebinding keeps the click handler choosing the category this reused row now
			// displays.
			listItemView.category = category;
			updateView(convertView);
		}
		
		// Row 0 skips the background step. Other rows are grey only when they match currentRow.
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
	 * Only records the index; the highlight appears when rows are next drawn.
	 */
	public void setCurrentRow(int currentRow) {
		this.currentRow = currentRow;
	}
}
