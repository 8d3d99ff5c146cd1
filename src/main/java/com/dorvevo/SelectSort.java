/*
 * A dialog that lists the books from queryBooks(0) in a list the user can reorder by dragging, and
 * saves the new order after each drop. onCreate builds the rows with getListItems and binds them
 * through a ListViewAdapter. It also registers the dialog as the list's drag sink, so each drop
 * calls OnDragDropItem. That method reads the book ids in adapter order, passes them to
 * reorderBooks, and tells the main view which positions moved. The back button just dismisses the
 * dialog.
 */
package com.dorvevo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectSort extends Dialog implements IListViewSink, IDragListViewSink {
	DBManager mgr = null;
	private DragListView listView;
	private List<Map<String, Object>> listItems;
	private ListViewAdapter listViewAdapter;
	private IMainViewSink mainViewSink = null;
	private Button btnBack = null;
	
	public SelectSort(Context context) {
        super(context);
    }
	
	public SelectSort(Context context, int theme, DBManager mgr,IMainViewSink mainViewSink) {
    	super(context, theme);
    	this.mgr = mgr;
    	this.mainViewSink = mainViewSink;
    }
	
	private void closeDialog(){
		this.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slt_sort);
		listView = (DragListView) findViewById(R.id.allbook_list_text);
		listView.SetDragSink(this);
		listItems = getListItems();
		listViewAdapter = new ListViewAdapter(getContext(), listItems,
				R.layout.item_booklist_text,this);
		listView.setAdapter(listViewAdapter);
		btnBack = (Button)findViewById(R.id.backbutton);
		if(btnBack!=null){
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeDialog();
				}
			});
		}
	}

	/**
	 * Builds one map per book: the list icon under "image", the book name under "title" and its id
	 * under "book_id". With no manager the result is an empty list.
	 */
	private List<Map<String, Object>> getListItems() {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		if(mgr!=null){
			List<ObjBook> list=mgr.queryBooks(0);
			for (ObjBook obj:list) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("image", R.drawable.list_icon);
				map.put("title", obj.name);
				map.put("book_id", obj.id);
				listItems.add(map);
			}
		}
		return listItems;
	}

	@Override
	public void OnItemClick(int pos) {
	}

	@Override
	public void OnDragDropItem(int book1,int book2,int dragSrcPosition,int dragPosition) {
		List<Integer> books=new ArrayList<Integer>();
		// Reads the ids in adapter position order, so reorderBooks gets the list exactly as the
		// adapter holds it when this callback runs.
		for(int i=0;i<listView.getAdapter().getCount();i++){
			books.add((Integer)((Map)listView.getAdapter().getItem(i)).get("book_id"));
		}
		// The main view is only notified when a manager exists and the reorder was sent to it.
		if(mgr!=null){
			mgr.reorderBooks(books);
			if(mainViewSink!=null){
				mainViewSink.OnBookOrderChange(dragSrcPosition, dragPosition);
			}
		}
	}

	@Override
	public void OnItemDelect(int position) {
	}
	
	
	@Override
	public void OnChnageBookCategory(ObjBook book){
	}
}
