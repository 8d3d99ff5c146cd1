/*
 * Shows a dialog listing the downloaded books held by the database manager so the user can pick
 * one. onCreate builds one map per book and hands the list to ListViewAdapter, which calls back
 * into this class as its IListViewSink. A chosen book's id goes to the ISelectDialogSink given in
 * the constructor, and then the dialog closes.
 */
package com.dorvevo;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectAllBook extends AlertDialog implements IListViewSink{

	private ListView listView;    
    private ListViewAdapter listViewAdapter;
    private List<Map<String, Object>> listItems;    
    
    DBManager mgr = null;
	ISelectDialogSink selectDialogSink = null;
	
	private Button btnBack = null;
    
	/**
	 * This constructor leaves mgr and selectDialogSink null, so the list shows no books and a
	 * chosen row is reported to no one.
	 */
	public SelectAllBook(Context context) {
		super(context);
	}

	public SelectAllBook(Context context, int theme, DBManager mgr, ISelectDialogSink selectDialogSink) 
	{
		super(context, theme);
		this.mgr = mgr;
		this.selectDialogSink = selectDialogSink;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.slt_allbook);
		
		
		// findViewById only finds views after setContentView has run, so these two steps must stay
		// in this order.
		listView = (ListView)findViewById(R.id.allbook_list);
        
        listItems = getListItems();
        listViewAdapter = new ListViewAdapter(getContext(), listItems, R.layout.item_booklist, this);
        listView.setAdapter(listViewAdapter);
        
        listView.setDivider(null);
        
        btnBack = (Button)findViewById(R.id.backbutton);
        
        // The null check keeps onCreate from failing if the layout has no backbutton view.
        if(btnBack != null){
        	btnBack.setOnClickListener(new View.OnClickListener()
        	{
        		@Override
        		public void onClick(View v) 
        		{
        			closeDialog();
        		}
        	});
        }        
	}
	
	
	private void closeDialog(){
		dismiss();
	}

	private List<Map<String, Object>> getListItems() 
	{
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();   
		
		if(mgr != null)
		{
			List<ObjBook> books = mgr.queryBooks(0);
			
			// Books whose complete flag is 0 are skipped, so only finished downloads appear in the
			// list.
			for(ObjBook book : books)
			{
				//只选择下载成功的书
				if(book.complete == 0)
				{
					continue;
				}
				
				Map<String, Object> map = new HashMap<String, Object>();
				
				
				map.put("image", null);
	            map.put("book_id", book.id);
	            map.put("title", book.name);
	            
	            listItems.add(map);
			}			
		}
		
		return listItems;
	}
	
	/**
	 * 选择一个书
	 */
	@Override
	public void OnItemClick(int book_id) 
	{
		// The dialog is dismissed even when no sink was given.
		if(selectDialogSink != null)
		{
			selectDialogSink.OnBookItemClick(book_id);
		}
		
		dismiss();
	}

	/**
	 * 删除一个书
	 */
	@Override
	public void OnItemDelect(int id) 
	{
	}

	@Override
	public void OnChnageBookCategory(ObjBook book) {
		
	}

}
