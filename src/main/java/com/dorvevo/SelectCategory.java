/*
 * Shows a dialog that swaps its whole content between four screens by calling setContentView: a
 * checkable category list, an editable category list with add and delete, a list of books whose
 * category can be changed, and a per-book category picker. Every screen switch looks up listView,
 * the buttons and the adapter again, because the old views go away with the previous layout. Rows
 * come from the DBManager categories plus the saved "category" setting. The adapters call the sink
 * methods at the end of the class, which confirm deletes and move between the two book screens,
 * carrying the book list's scroll position in lastBookView.
 */
package com.dorvevo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;
import com.dorvevo.db.ObjCategory;
import com.dorvevo.db.ObjSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectCategory extends Dialog implements IListViewSink,ICategoryEditViewSink {
	private DBManager mgr=null;
	private Button	btnEdit=null;
	private Button  btnBack=null;
	private Button  btnAdd=null;
	private ListView listView;
	private List<Map<String, Object>> listItems;
	private CheckableListViewAdapter             listViewAdapter;
	private CategoryListViewAdapter                  categoryListViewAdapter;
	private IMainViewSink                                          mainViewSink=null;
	/**
	 * First visible row of the book list, saved before a book's category picker opens; -1 means
	 * there is nothing to restore.
	 */
	private int lastBookView=-1;
	public SelectCategory(Context context) {
		super(context);	
		
	}
	
	/**
	 * mgr may be null; then getCategoryID returns 0 and every list holds only the All Category
	 * row. mainViewSink receives category deletions and is handed to the picker adapter.
	 */
	public SelectCategory(Context context, int theme,DBManager mgr,IMainViewSink mainViewSink) {
		super(context, theme);
		this.mgr=mgr;
		this.mainViewSink=mainViewSink;
		
	}

	/*-------------------------------------------------
	 *     Dialog operations
	 * -----------------------------------------------*/
	private void closeDialog(){
		dismiss();
		// add anything to do here, like destroy something created in this dialog.
	}

	private void loadCategory() {
		
		// Replacing the content view drops the previous screen's views, so each field below has to
		// be looked up again before use.
		setContentView(R.layout.slt_category);
		listView=(ListView)findViewById(R.id.allcategory_list);
		listItems=getListItems();
		// The picker adapter gets mainViewSink, not this dialog, as its sink.
		listViewAdapter=new CheckableListViewAdapter(getContext(), listItems, R.layout.item_category_check);
		listViewAdapter.setMainViewSink(mainViewSink);
		listView.setAdapter(listViewAdapter);
		btnEdit=(Button)findViewById(R.id.editbutton);
		btnEdit.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadCategoryEdit();
				
			}
		});
		Button btn = (Button) findViewById(R.id.editBookButton);
		btn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadBookEdit();

			}
		});
		btnBack=(Button)findViewById(R.id.backbutton);
		// The back button is null-checked on this screen, so a picker layout without it still
		// loads.
		if (btnBack!=null) {
			btnBack.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeDialog();
					
				}
			});
			
		}
		
	}
	/**
	 * Called from the edit screen's add dialog: inserts the category, then rebuilds the rows and a
	 * CategoryListViewAdapter with the delete row layout so the new entry shows up with its delete
	 * control.
	 */
	private void addCategory(EditText editText) {
		ObjCategory objCategory=new ObjCategory();
		objCategory.name=editText.getText().toString();		
		mgr.addCategory(objCategory);				
		listView=(ListView)findViewById(R.id.allcategory_list);
		listItems=getListItems();
		categoryListViewAdapter=new CategoryListViewAdapter(getContext(), listItems, R.layout.item_del_booklist,this);
		listView.setAdapter(categoryListViewAdapter);
	}
	private void showAddDialog() {
		final EditText editText = new EditText(getContext());
		new AlertDialog.Builder(getContext())
		.setTitle("please input category name:")
		.setView(editText)
		.setPositiveButton("Add",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Empty text adds nothing; a category is only inserted when the name has
						// at least one character.
						if (editText.getText().toString().length()!=0) {
							addCategory(editText);		
							dialog.dismiss();
						}						
					}
				})
		.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.cancel();
					}
				}).show();
	}
	/**
	 * Edit screen: its adapter reports row taps to OnItemClick through this dialog, and back
	 * returns to the picker, which rereads the rows from the database.
	 */
	private void loadCategoryEdit() {
		
		setContentView(R.layout.slt_category_edit);
		btnBack=(Button)findViewById(R.id.backbutton);
		btnAdd=(Button)findViewById(R.id.addbutton);
		listView=(ListView)findViewById(R.id.allcategory_list);	
		listItems=getListItems();
		categoryListViewAdapter=new CategoryListViewAdapter(getContext(), listItems, R.layout.item_del_booklist,this);
		listView.setAdapter(categoryListViewAdapter);
		btnBack.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadCategory();
				
			}
		});
		
		btnAdd.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAddDialog();
				
			}
		});
		
	}
	
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", "G1");
		map.put("info", "google 1");
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("title", "G2");
		map.put("info", "google 2");
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("title", "G3");
		map.put("info", "google 3");
		list.add(map);

		return list;
	}

    /**
     * Per-book picker: the adapter gets the book and this dialog, and both OnBookCategoryChanged
     * and back return to the book list.
     */
    private void loadBookCategorySelect(ObjBook book) {

		setContentView(R.layout.slt_category_select);

		btnBack = (Button) findViewById(R.id.backbutton);

		listView = (ListView) findViewById(R.id.allcategory_list);

		BaseAdapter adapter = new BookCategorySelectViewAdapter(getContext(),
				R.layout.book_category_select, book, this);

		listView.setAdapter(adapter);

		btnBack.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				loadBookEdit();

			}
		});

	}

	/**
	 * Book list screen: OnChnageBookCategory opens the picker for one book, and back returns to
	 * the category picker.
	 */
	private void loadBookEdit() {
		setContentView(R.layout.slt_category_editbook);

		btnBack = (Button) findViewById(R.id.backbutton);

		listView = (ListView) findViewById(R.id.allcategory_list);

		BaseAdapter adapter = new BookCategoryEditViewAdapter(getContext(),
				R.layout.book_category_edit, this);

		listView.setAdapter(adapter);
		listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {

				// restore the scroll position saved before switching to the book's category selection
				if (lastBookView != -1) {
					// Posting defers setSelection until the current layout pass has finished;
					// setting lastBookView back to -1 afterwards keeps later layout changes from
					// jumping to the old row again.
					listView.post(new Runnable() {

						@Override
						public void run() {
							listView.setSelection(lastBookView);
							lastBookView = -1;
						}

					});
				}
			}

		});

		btnBack.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				loadCategory();

			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The category picker is the first screen shown.
		loadCategory();		
	}
	
	/*---------------------------------------------------
	 *        general method
	 * -------------------------------------------------*/
	private int getCategoryID()
	{
		// Starts at 0, the All Category id, which is kept when mgr is null or no setting has the
		// key "category"; otherwise the first matching value is parsed, so "3" gives 3.
		int categoryID=0;
		
		if(mgr != null)
		{
			List<ObjSetting> settings=mgr.querySettings();
			for(ObjSetting s : settings)
			{
				if("category".equals(s.key))
				{
					categoryID=Integer.parseInt(s.value);
					break;
				}
			}
		}
		
		return categoryID;
	}

	private List<Map<String, Object>> getListItems(){
		int categoryid=getCategoryID();
		
		List<Map<String, Object>> listItems =  new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		
		map = new HashMap<String, Object>();
		// The All Category row is checked when the saved id is 0. Example: setting "3" with
		// categories 1 and 3 gives rows All unchecked, 1 unchecked, 3 checked.
		if (categoryid==0) {
			map.put("check", true);
		}else {
			map.put("check", false);
		}
		map.put("title", "All Category");
		map.put("id", 0);
		map.put("image", R.drawable.delete);
		listItems.add(map);
		
		if (mgr != null) {
			List<ObjCategory> categories = mgr.queryCatetgories();
			for (int i=0; i<categories.size();i++) {
				map = new HashMap<String, Object>();
				
				if (categoryid==categories.get(i).id) {
					map.put("check", true);
				}else {
					map.put("check", false);
				}
				
				map.put("title", categories.get(i).name);
				map.put("id", categories.get(i).id);
				map.put("image", R.drawable.delete);
				listItems.add(map);
			}
		}

		
		return listItems;
	}
	/**
	 * Called by the edit adapter for a tapped row. Because the question is not cancelable, the
	 * back key cannot close it; only Yes or No does.
	 */
	@Override
	public void OnItemClick(int categoryId) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage("Are you sure delete this category?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The main view notice and the row removal both happen only when
								// mainViewSink is set; without it Yes just closes the question.
								if (mainViewSink != null) {
									mainViewSink.OnCategoryDelete(categoryId);
									categoryListViewAdapter.deleteCategory(categoryId);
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

		// do nothing here
	}

	@Override
	public void OnChnageBookCategory(ObjBook book) {
		
		// The first visible row is stored before the book list's views are replaced, so
		// loadBookEdit can scroll back to it.
		Log.v("CategoryEdit", "Current Position "+listView.getFirstVisiblePosition());
		lastBookView=listView.getFirstVisiblePosition();
		loadBookCategorySelect(book);

	}	
	@Override
	public void OnBookCategoryChanged(ObjBook book, ObjCategory newCategory) {
		// Rebuilding the book list returns to it; lastBookView is still set from
		// OnChnageBookCategory, so the layout listener restores the scroll position.
		loadBookEdit();		
	}
	
}
