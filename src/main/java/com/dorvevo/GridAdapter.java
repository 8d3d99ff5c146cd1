/*
 * Builds the grid's book cells and caches them itself instead of letting the grid recycle them,
 * paging positions in through addVisibleBook. Each cell is inflated once per position into
 * viewMap, and its widgets are gathered in a GridHolder kept in holderMap by book id, so getView
 * returns the cached view and message handlers can find a cell from a book. setList must run
 * before any cell is built, because it supplies both the list and the inflater. A Handler
 * registered in the constructor receives book, product, purchase, download and preview events and
 * repaints the matching cell through updateBook, updatePreview or showDownloadProgress.
 */
package com.dorvevo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;
import com.dorvevo.db.ObjProduct;
import com.dorvevo.pay.BookShop;
import com.dorvevo.util.BitmapUtil;
import com.dorvevo.util.SkuDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class GridAdapter extends BaseAdapter {
	/**
	 * Picks what the cell's button offers: Buy for a product not yet bought, Download or
	 * Downloading for an incomplete remote book, and Normal, which shows View.
	 */
	private enum BookState {
		Normal, Buy, Download, Downloading
	}

	/**
	 * Widgets of one inflated cell plus the book id it was built for; that id is the key used in
	 * holderMap.
	 */
	private class GridHolder {
		ImageView bookImage;
		TextView bookName;
		Button downloadButton;
		ProgressBar progressBar;
		TextView publishDate;
		TextView price;
		int bookID;
	}

	/**
	 * Full book list; the grid only sees its first visibleBookCount entries.
	 */
	private List<GridInfo> list;
	private static final String TAG = "Grid";
	private static Bitmap noImage;
	private Context context;
	/**
	 * Cell size in pixels; while null, createBookView leaves the layout's own sizes in place.
	 */
	private Point thumbSize = null;
	private LayoutInflater mInflater;
	/**
	 * Position where the next addVisibleBook page starts.
	 */
	private int lastBookIndex = 0;
	/**
	 * Value returned by getCount; only addVisibleBook raises it and clean resets it.
	 */
	private int visibleBookCount = 0;
	private IMainViewSink mainViewSink = null;
	private Dictionary<Integer, GridHolder> holderMap = new Hashtable<Integer, GridHolder>();
	/**
	 * Cached cell views keyed by list position, read by getView, freeMemory and getViewIndex.
	 */
	private Dictionary<Integer, View> viewMap = new Hashtable<Integer, View>();
	/**
	 * Views handed to startUpdatePreview; freeMemory removes the ones it releases.
	 */
	private List<View> visibleViewList = new ArrayList<View>();
	private UpdatePreviewThread updatePreviewThread;

	public GridAdapter(Context ct) {
		context = ct;
		// Both sources post to the same handler, so store and download events reach this adapter
		// alike.
		BookShop.getInstance().addHandler(mHandler);
		MessageQueue.get().add(mHandler);
	}

	/**
	 * Pages in bookCount more cells. Example with 25 books and pages of 10: the first call builds
	 * 0..9 and the second 10..19; the third hits the list end, builds 20..24 and leaves
	 * lastBookIndex at 30, so later calls build nothing.
	 */
	public void addVisibleBook(int bookCount, boolean hasImage) {
		if (lastBookIndex + bookCount >= list.size())
			visibleBookCount = list.size();
		else
			visibleBookCount = lastBookIndex + bookCount;
		if (visibleBookCount > list.size())
			visibleBookCount = list.size() - 1;
		// An empty list returns here without notifying the grid.
		if (visibleBookCount == 0)
			return;
		if (lastBookIndex < visibleBookCount) {
			for (int i = lastBookIndex; i < visibleBookCount; i++) {
				createBookView(i, hasImage);
			}
			this.lastBookIndex += bookCount;
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Only the position cache and counters are reset; holderMap entries stay until createBookView
	 * overwrites them by book id. The grid is not notified.
	 */
	public void clean() {
		viewMap = new Hashtable<Integer, View>();
		lastBookIndex = visibleBookCount = 0;
	}

	/**
	 * Must precede addVisibleBook and getView, which inflate through mInflater.
	 */
	public void setList(List<GridInfo> l) {
		this.list = l;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The new entry is counted by getCount only after addVisibleBook pages it in.
	 */
	public void addItem(GridInfo book) {
		this.list.add(book);
		this.notifyDataSetChanged();
	}

	/**
	 * Only the first entry with a matching id is changed; a complete value of 1 is what lets a
	 * cell's image click open the book.
	 */
	public void updateItem(int bookId, int complete) {
		for (GridInfo book : list) {
			if (book.getID() == bookId) {
				book.setComplete(complete);
				break;
			}
		}
		this.notifyDataSetChanged();
	}

	public void setManiViewSink(IMainViewSink sink) {
		mainViewSink = sink;
	}

	public void setProgress(int bookId, int rate) {
		// Progress is drawn only when appMode is off; a book without a built cell is skipped.
		if (!SystemConfig.getInstance().appMode) {
			this.notifyDataSetChanged();
			GridHolder holder = holderMap.get(bookId);
			if (holder != null) {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressBar.setProgress(rate);
			}
		}
	}

	/**
	 * Removes the first entry with this id and rebuilds the paged-in cells; an unknown id only
	 * notifies the grid.
	 */
	public void deleteBook(int bookId) {
		GridInfo currentBook = null;
		for (GridInfo book : this.list) {
			if (book.getID() == bookId) {
				currentBook = book;
				break;
			}
		}
		if (currentBook != null) {
			list.remove(currentBook);
			// Cells are cached by position, so the paged-in cells are built again for the
			// shortened list.
			int pagedIn = lastBookIndex;
			clean();
			addVisibleBook(pagedIn, true);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Moves rather than swaps: with A,B,C,D,E and positions 1 and 3, removing B gives A,C,D,E and
	 * inserting at 3 gives A,C,D,B,E.
	 */
	public void swapBookId(int firstBookPos, int secondBookPos) {
		GridInfo firstBook = (GridInfo) this.getItem(firstBookPos);
		list.remove(firstBookPos);
		list.add(secondBookPos, firstBook);
		this.notifyDataSetChanged();
	}

	public void setRate_ppi2px(float rate) {

	}

	/**
	 * The first call only stores the size; later calls also notify the grid. The size is applied
	 * when createBookView builds a cell.
	 */
	public void setThumbSize(Point size) {
		boolean reset = false;
		if (thumbSize != null)
			reset = true;
		thumbSize = size;
		if (reset) {
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// The paged-in count, not the list size.
		return visibleBookCount;
	}

	@Override
	public Object getItem(int i) {
		return list.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is the position itself.
		return i;
	}

	/**
	 * Matches on the wrapped ObjBook's id, not GridInfo.getID; returns the first match, or null
	 * when no list is set.
	 */
	private GridInfo findBook(ObjBook book) {
		if (list != null) {
			for (GridInfo v : list) {
				if (v.getBook().id == book.id)
					return v;
			}
		}
		return null;
	}

	private GridInfo findBook(int bookid) {
		if (list != null) {
			for (GridInfo v : list) {
				if (v.getBook().id == bookid)
					return v;
			}
		}
		return null;
	}

	private GridHolder getHolder(GridInfo book) {
		return holderMap.get(book.getID());
	}

	/**
	 * Collects each given view's image view through its tag, which holds the book id, stops any
	 * running preview thread first, and runs a new UpdatePreviewThread on its own thread.
	 */
	public void startUpdatePreview(List<View> bookViews) {
		if (bookViews.size() == 0)
			return;
		if (this.updatePreviewThread != null)
			stopUpdatePreview();
		Dictionary<Integer, ImageView> imageMap = new Hashtable<Integer, ImageView>();
		for (View bookview : bookViews) {
			if (bookview == null)
				continue;
			Integer bookID = (Integer) bookview.getTag();
			GridHolder holder = holderMap.get(bookID);
			if (holder != null) {
				imageMap.put(bookID, holder.bookImage);
			}
			if (!visibleViewList.contains(bookview))
				visibleViewList.add(bookview);
		}
		updatePreviewThread = new UpdatePreviewThread(imageMap);
		Thread t = new Thread(updatePreviewThread);
		t.start();
	}

	/**
	 * Only raises the stop flag and drops the reference; the thread is neither interrupted nor
	 * joined here.
	 */
	public void stopUpdatePreview() {
		if (updatePreviewThread != null) {
			updatePreviewThread.isStop = true;
			updatePreviewThread = null;
		}
	}

	/**
	 * Decodes the preview in the background and scales it to the image view's width with the
	 * source aspect ratio: a 600x900 bitmap gives rate 1.5, so a width of 200 yields 200x300.
	 */
	private void updatePreview(GridInfo item) {
		final GridHolder holder = getHolder(item);
		if (holder == null)
			return;
		AsyncTask<GridHolder, Void, Bitmap> task = new AsyncTask<GridHolder, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(GridHolder... params) {
				GridHolder h = params[0];
				Bitmap scaleBmp = null;
				ObjBook book = DBManager.getInstance().getBook(h.bookID);
				// The preview is fetched into the database first when the check fails.
				if (!DBManager.getInstance().checkBookPreview(book))
					DBManager.getInstance().loadBookPreview(book);
				Bitmap bmp = book.loadPreview(context);
				if (bmp != null) {
					float rate = (float) bmp.getHeight() / bmp.getWidth();
					int width = holder.bookImage.getLayoutParams().width;
					int height = (int) (width * rate);
					scaleBmp = BitmapUtil.scaleToSize(bmp, width, height);
					// Only the scaled copy is returned, so the source bitmap is recycled here.
					bmp.recycle();
				} else
					scaleBmp = BitmapFactory.decodeResource(context.getResources(),
							R.drawable.no_image);

				return scaleBmp;
			}

			@Override
			protected void onPostExecute(final Bitmap scaleBmp) {
				Drawable drawable = holder.bookImage.getDrawable();

				// The previous bitmap is recycled and cleared before the new one is set.
				if (drawable instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
					Bitmap bitmap = bitmapDrawable.getBitmap();
					bitmap.recycle();
					holder.bookImage.setImageBitmap(null);
				}
				if (scaleBmp == null) {
					holder.bookImage.setBackgroundColor(Color.WHITE);
				} else {
					holder.bookImage.setBackgroundColor(Color.TRANSPARENT);

					holder.bookImage.setImageBitmap(scaleBmp);
					Matrix m = holder.bookImage.getImageMatrix();
					// The image is fitted into a strip at the bottom of the view as tall as the
					// bitmap: with a layout height of 300 and a bitmap height of 200, viewRect
					// runs from 100 to 300.
					RectF drawableRect = new RectF(
							0,
							0,
							scaleBmp.getWidth()
									* SystemConfig.getInstance().displayMetrics.scaledDensity,
							scaleBmp.getHeight()
									* SystemConfig.getInstance().displayMetrics.scaledDensity);
					RectF viewRect = new RectF(
							0,
							holder.bookImage.getLayoutParams().height
									- scaleBmp.getHeight(),
							holder.bookImage.getLayoutParams().width,
							holder.bookImage.getLayoutParams().height);
					m.setRectToRect(drawableRect, viewRect,
							Matrix.ScaleToFit.CENTER);
					holder.bookImage.setScaleType(ImageView.ScaleType.MATRIX);
					holder.bookImage.setImageMatrix(m);
				}
			}
		};
		// The thread pool lets several cells decode at once instead of one after another.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
	}

	/**
	 * Fills name, publish date, price and button state for the book's cell; does nothing when the
	 * book is not in the list or has no cell yet.
	 */
	private void updateBook(ObjBook book, ObjProduct product) {
		GridInfo item = findBook(book);
		if (item == null)
			return;
		final GridHolder holder = getHolder(item);
		if (holder == null)
			return;
		if (book.name != null) {
			holder.bookName.setText(book.name);
		} else {
			holder.bookName.setText("untitled");
		}
		// With no product passed in, a book with an in-app item id loads its product from the
		// database.
		if (product == null && item.getBook().IAPItemID.length() > 0)
			product = DBManager.getInstance().queryProductByID(
					item.getBook().IAPItemID);
		if (book.publishDate != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
			holder.publishDate.setVisibility(View.VISIBLE);
			holder.publishDate.setText(sdf.format(book.publishDate));
		} else
			holder.publishDate.setVisibility(View.INVISIBLE);
		// A valid product shows its price, an invalid one the InvalidProduct text, and no product
		// shows Free.
		if (product != null) {
			if (product.isValid)
				holder.price.setText(product.price);
			else
				holder.price.setText(R.string.InvalidProduct);
		} else
			holder.price.setText(R.string.Free);
		if (product != null)
			Log.v(TAG, product.toString());
		// Example: a bought product for a remote book with complete 0 that is not downloading
		// gives Download; a bought local book stays Normal.
		BookState state = BookState.Normal;
		if (product != null) {
			if (!product.isBought)
				state = BookState.Buy;
			else if (book.isRemoteBook) {
				if (book.complete == 0) {
					if (book.isDownloading)
						state = BookState.Downloading;
					else
						state = BookState.Download;
				}
			}
		} else if (book.isRemoteBook) {
			if (book.complete == 0) {
				if (book.isDownloading)
					state = BookState.Downloading;
				else
					state = BookState.Download;
			}
		}

		// Copied into a final local so the click listeners below can use it.
		final ObjBook currentBook = book;
		Log.v(TAG, "BookState " + state);
		if (state == BookState.Buy) {
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.downloadButton.setText("Buy");
			holder.downloadButton.setVisibility(View.VISIBLE);

			holder.downloadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mainViewSink.OnBookBuyClick(currentBook);
				}
			});
		} else if (state == BookState.Download) {
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.downloadButton.setText("Download");
			holder.downloadButton.setVisibility(View.VISIBLE);

			holder.downloadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mainViewSink.OnBookDownloadClick(currentBook);
				}
			});
		} else if (state == BookState.Downloading) {
			holder.downloadButton.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.VISIBLE);
		} else {
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.downloadButton.setVisibility(View.VISIBLE);
			holder.downloadButton.setText("View");
			holder.downloadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mainViewSink.OnBookClick(currentBook);
				}
			});
		}
	}

	/**
	 * Inflates a cell for this position, caches it in viewMap, records its holder by book id and
	 * tags the view with that id. With a 200x300 thumb, the image gets 160 wide and 180 tall.
	 */
	private View createBookView(final int position, boolean hasImage) {
		final View convertView = mInflater.inflate(R.layout.item_gridlist, null);
		viewMap.put(position, convertView);
		GridHolder holder = new GridHolder();
		holder.bookImage = (ImageView) convertView.findViewById(R.id.grid_imageItem);
		holder.bookName = (TextView) convertView.findViewById(R.id.grid_titleItem);
		holder.bookID = list.get(position).getID();
		holder.progressBar = (ProgressBar) convertView.findViewById(R.id.download_rate);
		holder.downloadButton = (Button) convertView.findViewById(R.id.downloadButton);
		holder.price = (TextView) convertView.findViewById(R.id.productPrice);
		holder.publishDate = (TextView) convertView.findViewById(R.id.publishDate);
		if (null != thumbSize) {
			ViewGroup.LayoutParams params = holder.bookImage.getLayoutParams();
			params.height = (int) (thumbSize.y * 0.6);
			params.width = (int) (thumbSize.x * 0.8);
			holder.bookImage.setLayoutParams(params);
			// The cell itself takes the whole thumb; an inflated cell has no params of its own yet.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(thumbSize.x, thumbSize.y);
			convertView.setLayoutParams(layoutParams);
		}

		holderMap.put(holder.bookID, holder);
		convertView.setTag(holder.bookID);
		// Reads the list at click time by position and opens only a book whose complete value is
		// 1.
		holder.bookImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mainViewSink) {
					if (list.get(position).getComplete() == 1) {
						mainViewSink.OnBookClick(list.get(position).getBook());
					}
				}
			}
		});

		GridInfo book = list.get(position);
		book.tag = holder;
		// A null product makes updateBook look the product up itself.
		updateBook(book.getBook(), null);
		// A book already downloading gets its progress poller restarted for the new cell.
		if (book.getBook().isDownloading)
			startDownloadThread(book.getBook());
		// getView passes false here, so cells it builds show no preview until one is requested.
		if (hasImage)
			updatePreview(book);
		return convertView;
	}

	public List<View> getVisibleViews() {
		// The live list, not a copy.
		return visibleViewList;
	}

	/**
	 * Takes list positions; clears each cell's bitmap and drops it from visibleViewList, but the
	 * view stays in viewMap, so getView still returns it.
	 */
	public void freeMemory(List<Integer> releaseIdx) {
		for (int i = 0; i < releaseIdx.size(); i++) {
			View v = viewMap.get(releaseIdx.get(i));
			if (v == null)
				continue;
			Log.v(TAG, "Free view at: " + releaseIdx.get(i));

			Integer bookID = (Integer) v.getTag();
			GridHolder holder = holderMap.get(bookID);
			if (null != holder)
				holder.bookImage.setImageBitmap(null);
			visibleViewList.remove(v);
		}
	}

	/**
	 * Finds a position by view identity with a linear scan; -1 when the view is not cached.
	 */
	public int getViewIndex(View v) {
		Enumeration<Integer> enumer = viewMap.keys();
		while (enumer.hasMoreElements()) {
			Integer idx = enumer.nextElement();
			if (viewMap.get(idx) == v)
				return idx;
		}
		return -1;
	}

	@Override
	public View getView(final int position, View v, ViewGroup vg) {
		View gredView = viewMap.get(position);
		if (gredView != null)
			Log.v(TAG, "View " + position + " has been created.");
		else {
			Log.v(TAG, "Get book view " + position);
			if (gredView == null)
				gredView = createBookView(position, false);
			else {
				gredView = v;
			}
		}
		return gredView;
	}

	/**
	 * Repaints the first book whose in-app item id equals the sku; passing no product makes
	 * updateBook reload it from the database.
	 */
	private void updateProduct(SkuDetails details) {

		List<ObjBook> books = DBManager.getInstance().queryBooks(0);
		ObjBook currentBook = null;
		for (ObjBook book : books) {
			if (book.IAPItemID.equals(details.getSku())) {
				currentBook = book;
				break;
			}
		}
		if (currentBook != null)
			updateBook(currentBook, null);
	}

	/**
	 * Passing the product itself lets updateBook judge the state from its isBought flag.
	 */
	private void updatePurchased(ObjProduct product) {
		List<ObjBook> books = DBManager.getInstance().queryBooks(0);
		ObjBook currentBook = null;
		for (ObjBook book : books) {
			if (book.IAPItemID.equals(product.identifier)) {
				currentBook = book;
				break;
			}
		}
		if (currentBook != null)
			updateBook(currentBook, product);
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

	/**
	 * Copies downloadProgress into the bar every 200 ms. Once progress hits 100 or downloading
	 * stops, each pass adds a 500 ms wait, and the fourth such pass ends the loop, about 2.6 s
	 * after the end.
	 */
	private void startDownloadThread(final ObjBook book) {
		GridInfo item = findBook(book);
		if (item == null)
			return;
		final GridHolder holder = getHolder(item);
		if (holder == null)
			return;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				int passesAfterEnd = 0;
				while (true) {
					if (book.downloadProgress == 100 || !book.isDownloading) {
						passesAfterEnd++;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						if (passesAfterEnd > 3)
							break;
					}
					holder.progressBar.setProgress(book.downloadProgress);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Serves both download start and end: sets the bar's visibility, repaints the cell and starts
	 * a progress poller.
	 */
	private void showDownloadProgress(ObjBook book, boolean isDownload) {
		GridInfo item = findBook(book);
		if (item == null)
			return;
		final GridHolder holder = getHolder(item);
		if (holder == null)
			return;
		holder.progressBar.setVisibility(isDownload ? View.VISIBLE
				: View.INVISIBLE);
		updateBook(book, null);
		startDownloadThread(book);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MessageQueue.MSG_BOOK_UPDATE: {
				ObjBook book = (ObjBook) msg.obj;
				if (findBook(book) != null)
					updateBook(book, null);
			}
				break;
			// For this code msg.obj is read as SkuDetails, and for 4003 as an ObjProduct.
			case 4001: {
				SkuDetails details = (SkuDetails) msg.obj;
				Log.v(TAG, details.toString());
				updateProduct(details);
			}
				break;
			case 4003: {
				ObjProduct product = (ObjProduct) msg.obj;
				updatePurchased(product);
			}
				break;
			case MessageQueue.MSG_BOOK_BEGINDOWNLOAD:
				showDownloadProgress((ObjBook) msg.obj, true);
				break;
			case MessageQueue.MSG_BOOK_DOWNLOADOK:
				showDownloadProgress((ObjBook) msg.obj, false);
				break;
			// A failed download resets the bar like a finished one, then repaints the cell once
			// more.
			case MessageQueue.MSG_BOOK_DOWNLOADFAILED:
				ObjBook book = (ObjBook) msg.obj;
				showDownloadProgress(book, false);
				updateBook(book, null);
				break;
			// Rebuilds the preview only for a book present in the list.
			case MessageQueue.MSG_BOOK_UPDATEPREVIEW:
				book = (ObjBook) msg.obj;
				GridInfo item = findBook(book);
				if (item != null)
					updatePreview(item);
				break;
			}
		}
	};
}
