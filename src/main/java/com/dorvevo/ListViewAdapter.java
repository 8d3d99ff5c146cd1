package com.dorvevo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;

import java.util.List;
import java.util.Map;

/**
 * Each item is a map with an Integer "book_id", an optional "image" and an optional "title"; the
 * row last tapped is drawn grey.
 */
public class ListViewAdapter extends BaseAdapter {
	private Integer layoutInteger;
	private LayoutInflater listContainer;
	private List<Map<String, Object>> listItems;
	private IListViewSink listViewSink = null;

	/**
	 * -1 means no row is selected, so every row stays transparent.
	 */
	private int currentRow = -1;
	public ListViewAdapter(Context context, List<Map<String, Object>> data,
			Integer resource, IListViewSink listViewSink) {
		listContainer = LayoutInflater.from(context);
		listItems = data;

		layoutInteger = resource;
		this.listViewSink = listViewSink;
	}

	public void deleteBook(int book_id) {
		// Removes the row last tapped (currentRow), whatever book_id is passed.
		listItems.remove(currentRow);
		this.notifyDataSetChanged();
	}

	public int getCount() { // here can get count of items
		return listItems.size(); // return the count of list, by using
									// listItems collection object
	}

	public Object getItem(int position) { // here to get item object per every
											// object
		return listItems.get(position);// by the position number
	}

	public long getItemId(int position) {
		return 0;
	}
	public void remove(int i){
		listItems.remove(i);
		notifyDataSetChanged();
	}
	public void insert(Object object, int i)
	{
		// object must be a Map<String, Object> with the keys getView reads.
		listItems.add(i, (Map<String, Object>) object);
		notifyDataSetChanged();
		
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The book is fetched from the database on every bind, including recycled rows.
		final int selectID = (Integer) this.listItems.get(position).get("book_id");
		DBManager mgr = DBManager.getInstance();
		ObjBook book = mgr.getBook(selectID);

		ListItemView listItemView = null;

		if (convertView == null) {

			listItemView = new ListItemView(); // create object of ListItemView

			convertView = listContainer.inflate(layoutInteger, null);
			listItemView.image = (ImageView) convertView
					.findViewById(R.id.imageItem);
			listItemView.title = (TextView) convertView
					.findViewById(R.id.titleItem);
			// id is set only when the view is first inflated, so a recycled view keeps its first
			// row's id.
			listItemView.id=(Integer)this.listItems.get(position).get("book_id");
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();

		}

		// show the image here

		// With no "image" entry the book's preview is loaded; otherwise the value is a drawable
		// resource id used as background.
		// A recycled view clears the picture of the other kind that its previous row set.
		if (listItems.get(position).get("image") == null) {
			Bitmap bmp = book.loadPreview(SystemConfig.getInstance().mainContext);
			listItemView.image.setBackgroundResource(0);
			listItemView.image.setImageBitmap(bmp);
		} else {
			listItemView.image.setImageBitmap(null);
			listItemView.image.setBackgroundResource((Integer) listItems.get(
					position).get("image"));
		}

		String szTitle = (String) listItems.get(position).get("title");
		if (szTitle == null || szTitle.equals(""))
			szTitle = "untitled";
		listItemView.title.setText(szTitle);
		
		// The listener is replaced on each bind so a recycled view reports its current row and
		// book.
		listItemView.image.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){

				setCurrentRow(position);
				// Invalidating redraws every row so the grey highlight moves to the tapped row.
				ListViewAdapter.this.notifyDataSetInvalidated();
				System.out.println("OnClick index: "+selectID);
				if (listViewSink != null)
					listViewSink.OnItemClick(selectID);
				
			}
		});
		// Both colours are set because a recycled view keeps its previous background.
		if (currentRow == position)
			convertView.setBackgroundColor(Color.GRAY);
		else
			convertView.setBackgroundColor(Color.TRANSPARENT);

		return convertView;
	}

	public void setCurrentRow(int row) {
		currentRow = row;
	}

	public final class ListItemView { // this is to show the
		// singleitem on the list
		public ImageView image;
		public TextView title;
		public int id;
	}

}
