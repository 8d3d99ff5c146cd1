package com.dorvevo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

/**
 * Dialog that lists every book with a delete icon. Tapping the icon asks for confirmation, then
 * the main view deletes the book and its row leaves the list.
 */
public class SelectDelete extends Dialog implements IListViewSink {
	DBManager mgr = null;
	private ListView listView;
	private List<Map<String, Object>> listItems;
	private ListViewAdapter listViewAdapter;
	private IMainViewSink mainViewSink = null;
	private Button btnBack = null;

	public SelectDelete(Context context) {
		super(context);
	}

	public SelectDelete(Context context, int theme, DBManager mgr, IMainViewSink mainViewSink) {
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
		setContentView(R.layout.slt_delete);
		listView = (ListView) findViewById(R.id.allbook_list);
		listItems = getListItems();
		listViewAdapter = new ListViewAdapter(getContext(), listItems,
				R.layout.item_del_booklist, this);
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
	 * Each row holds the delete icon as "image", the "title" and the "book_id" that OnItemClick
	 * gets back. Without a manager the list is empty.
	 */
	private List<Map<String, Object>> getListItems() {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		if(mgr!=null){
			List<ObjBook> list=mgr.queryBooks(0);
			for (ObjBook obj:list) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("image", R.drawable.delete);
				map.put("title", obj.name);
				map.put("book_id", obj.id);
				listItems.add(map);
			}
		}
		return listItems;
	}

	@Override
	public void OnItemClick(int book_id) {
		final int bookid=book_id;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// Not cancelable, so the user has to answer Yes or No.
		builder.setMessage("Are you sure delete this book?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The main view stops the download and removes the row, folder
								// and tile; the adapter drops the row that was tapped.
								if (mainViewSink != null) {
									mainViewSink.OnBookDelete(bookid);
									listViewAdapter.deleteBook(bookid);
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void OnItemDelect(int position) {
	}

	@Override
	public void OnChnageBookCategory(ObjBook book){
	}
}
