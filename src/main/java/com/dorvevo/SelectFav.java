/*
 * A dialog that lists the saved favorite URLs and lets the user open one, add the current URL,
 * delete entries or reorder them. It switches among three layouts on the same dialog: init builds
 * the pick list, editfav the delete list and sortfav the drag list, and each Done button calls
 * init to rebuild the pick mode from scratch. Every list is rebuilt from mgr.queryFavs(), so the
 * database is the only state the modes share. getData, getListItems and getListItems_sort turn
 * each favorite into a key/value map for an adapter. A pick passes the stored value to
 * listViewSink.OnUrlClick and then dismisses the dialog.
 */
package com.dorvevo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjFav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectFav extends Dialog implements IFavListViewSink, IDragListViewSink {
	
	/**
	 * Source and store of favorites. When it is null, every list built here comes out empty, and
	 * delete and swap skip the database.
	 */
	DBManager mgr = null;
	private Button btnBack = null;
	private Button btnAdd = null;
	private Button btnDelete = null;
	private Button btnSort = null;
	private Button btnDone = null;
	
	/**
	 * The URL offered by the Add button, stored as both string fields of the new ObjFav.
	 */
	private String urlString = null;
	/**
	 * Receives the picked URL. When it is null, a pick only closes the dialog.
	 */
	private IFavListViewSink listViewSink = null;
	
	private FavListViewAdapter listViewAdapter;
	private ListView listView;
	/**
	 * Filled by sortfav with delete-style maps. The sort adapter itself is built from a separate
	 * query.
	 */
	private List<Map<String, Object>> listItems;
	
	private FavDragListView sortListView;
	
	public SelectFav(Context context) {
		super(context);
	}
	
	public SelectFav(Context context, int theme, DBManager mgr, String url, IFavListViewSink listViewSink) {
		super(context, theme);
		this.mgr = mgr;
		this.urlString = url;
		this.listViewSink = listViewSink;
	}
	
	private void closeDialog() {
		dismiss();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
    	init();
    }
    
    private void init() {
    	// init runs again whenever Done is pressed. setContentView replaces the whole view tree,
    	// so every lookup and listener below has to be set up again.
    	setContentView(R.layout.slt_fav);
    	
    	listView = (ListView) findViewById(R.id.fav_list);
    	// The "favlist_text" key must match the key getData writes, or the rows bind nothing.
    	listView.setAdapter(
    			new SimpleAdapter(getContext(),
    								getData(),
    								R.layout.item_favlist,
    								new String[] { "favlist_text" },
    								new int[] { R.id.favlist_text }
    								)
    			);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> maps = (HashMap<String, Object>) parent.getItemAtPosition(position);
				System.out.println(maps.get("favlist_text"));
				if (listViewSink != null) {
					listViewSink.OnUrlClick(maps.get("favlist_text").toString());
				}
				closeDialog();
			}
    		
    	});
    	
    	btnBack = (Button)findViewById(R.id.backbutton);
		if(btnBack != null){
			btnBack.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					closeDialog();
				}			
			});			
		}
		
		btnAdd = (Button)findViewById(R.id.addbutton);
		if (btnAdd != null) {
			btnAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Blank or whitespace-only URLs are ignored, for example "  " trims to "" and
					// nothing is added.
					if (urlString == null || urlString.trim().equals("")) return;
					mgr.addFav(new ObjFav(urlString, urlString, 0, 0));
					// A new adapter over a fresh getData query makes the just-added favorite
					// appear in the list.
					listView.setAdapter(
						new SimpleAdapter(getContext(),
											getData(),
											R.layout.item_favlist,
											new String[] { "favlist_text" },
											new int[] { R.id.favlist_text }
										)
									);
				}
				
			});
		}
		
		// The button with the editbutton id opens delete mode, not an editor.
		btnDelete = (Button) findViewById(R.id.editbutton);
		if (btnDelete != null) {
			btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					editfav();
				}
				
			});
		}
		
		btnSort = (Button) findViewById(R.id.sortbutton);
		if (btnSort != null) {
			btnSort.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sortfav();
				}
				
			});
		}
    }
    
    private void editfav() {
    	
    	// Swaps to the delete layout inside the same dialog. That layout reuses the fav_list id,
    	// so the lookup below finds its ListView.
    	setContentView(R.layout.slt_fav_delete);
    	
    	btnDone = (Button) findViewById(R.id.donebutton);
    	
    	listView = (ListView) findViewById(R.id.fav_list);
    	// Passing this as the sink routes each row's delete action to OnItemDelete.
    	listViewAdapter = new FavListViewAdapter(getContext(), getListItems(), R.layout.item_del_favlist, this);
    	listView.setAdapter(listViewAdapter);
    	
    	if (btnDone != null) {
    		btnDone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					init();
				}
				
			});
    	}
    	
    }
    
    private void sortfav() {
    	setContentView(R.layout.slt_fav_sort);
    	
    	// In the sort layout, fav_list is a FavDragListView, and the cast relies on that.
    	sortListView = (FavDragListView) findViewById(R.id.fav_list);
    	// Completed drags come back through OnDragDropItem.
    	sortListView.SetDragSink(this);
    	listItems = getListItems();
    	
    	listViewAdapter = new FavListViewAdapter(getContext(), getListItems_sort(), R.layout.item_favlist_text, this);
    	sortListView.setAdapter(listViewAdapter);
    	
    	btnDone = (Button) findViewById(R.id.donebutton);
    	
    	if (btnDone != null) {
    		btnDone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					init();
				}
				
			});
    	}
    }

    /**
     * One query, then one map per favorite whose only key, favlist_text, holds the favorite's
     * value.
     */
    private List<Map<String, Object>> getData() {
    	List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
    	if (mgr != null) {
    		List<ObjFav> favs = mgr.queryFavs();
    		Iterator<ObjFav> it = favs.iterator();
    		while (it.hasNext()) {
    			ObjFav fav = it.next();
    			Map<String, Object> map = new HashMap<String, Object>();
    			map.put("favlist_text", fav.value);
    			datas.add(map);
    		}
    	}
    	return datas;
    }
    
	@Override
	public void OnUrlClick(String urlString) {
		
	}
	
	/**
	 * Rows for delete mode: the value, the delete drawable's resource id and the database id,
	 * which the adapter can read.
	 */
	private List<Map<String, Object>> getListItems() {
		List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
		if (mgr != null) {
			List<ObjFav> favs = mgr.queryFavs();
			Iterator<ObjFav> it = favs.iterator();
			while (it.hasNext()) {
				ObjFav fav = it.next();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("value", fav.value);
				map.put("image", R.drawable.delete);
				map.put("id", fav.id);
				datas.add(map);
			}
		}
		return datas;
	}
	
	/**
	 * Same rows as getListItems, except that the image entry is null instead of the delete
	 * drawable.
	 */
	private List<Map<String, Object>> getListItems_sort() {
		List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
		if (mgr != null) {
			List<ObjFav> favs = mgr.queryFavs();
			Iterator<ObjFav> it = favs.iterator();
			while (it.hasNext()) {
				ObjFav fav = it.next();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("value", fav.value);
				map.put("image", null);
				map.put("id", fav.id);
				datas.add(map);
			}
		}
		return datas;
	}

	/**
	 * setCancelable(false) means the confirmation can't be dismissed with Back, so only Yes
	 * deletes and only No closes it without deleting.
	 */
	@Override
	public void OnItemDelete(String value) {
		System.out.println("delete " + value);
		
		// A final copy is needed so the anonymous Yes listener can capture the value.
		final String name = value;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage("Are you sure delete this item?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				deletFav(name);
				dialog.dismiss();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Deletes by value: the ObjFav carries the value in both string fields and zeros for the
	 * numbers. The adapter's deleteFav still runs when mgr is null.
	 */
	private void deletFav(String value) {
		if (mgr != null) {
			mgr.deleteFav(new ObjFav(value, value, 0, 0));
		}
		
		// listViewAdapter here is the delete-mode adapter that editfav installed.
		listViewAdapter.deleteFav();

	}

	@Override
	public void OnDragDropItem(int favId1, int favId2, int dragSrcPosition,
			int dragPosition) {
		// Only favId1 and favId2 go to swapFavSortID. The two list positions are not used here.
		if (mgr != null) {
			mgr.swapFavSortID(favId1, favId2);
		}
	}
}
