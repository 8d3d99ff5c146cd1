/*
 * Shows the books of one category as a cover-flow carousel, with the selected book's name, publish
 * date, price and one action button (Buy, Download or View) beneath it. reload queries the books
 * from DBManager, and loadMoreBooks hands them to the carousel ten at a time. The carousel asks
 * for cover bitmaps through the DataSource methods and reports selection through the Listener
 * methods, and each selection rebuilds the labels in updateUI. Purchase, download and preview
 * events arrive on mHandler, which is registered with MessageQueue and BookShop, and they refresh
 * the labels only when they concern currentBook or the current category. Cover size comes from
 * resizePreviewImage and is recomputed when the view is resized.
 */
package com.dorvevo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvevo.coverflow.CoverFlowView;
import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;
import com.dorvevo.db.ObjProduct;
import com.dorvevo.pay.BookShop;
import com.dorvevo.progressHud.ProgressHUD;
import com.dorvevo.util.BitmapUtil;
import com.dorvevo.util.SkuDetails;

import java.text.SimpleDateFormat;
import java.util.List;

public class CoverFlowMainView extends LinearLayout implements CoverFlowView.DataSource, CoverFlowView.Listener, View.OnClickListener 
{
	private String TAG = "CoverFlow";
	private View view;
    private CoverFlowView coverFlowView;
    private DBManager mgr;
    /**
     * Index of the selected cover; updateUI stores every index it is given here.
     */
    private int currentIndex = 0;
    private TextView label;
    private TextView price;
    private ProgressBar progress;
    private Button button;
    private Button refreshButton;
    private TextView publishDate;
    
    /**
     * Books of the current category from the last reload; updateUI, updateProduct and mHandler
     * query the database again instead of reading this list.
     */
    private List<ObjBook> bookList;
    private Bitmap noImage;
    
    private ObjBook currentBook;
    
    /**
     * Tags stored on the action button; onClick compares them with ==, which matches because
     * setTag stores these same Integer objects.
     */
    private final Integer TAG_BUY = 0;
    private final Integer TAG_DOWNLOAD = 1;
    private final Integer TAG_VIEW = 8;
    
    /**
     * Number of books handed to the carousel so far; loadMoreBooks grows it one page at a time and
     * reload resets it to 0.
     */
    private int lastBookIndex;
    /**
     * Target cover size in pixels; these defaults hold only until resizePreviewImage runs in the
     * constructor.
     */
    private int imageWidth = 250;
    private int imageHeight = 300;
    private final int PAGE_COUNT = 10;
    private ProgressHUD progressHUD;
    
    /**
     * Category passed to DBManager.queryBooks by updateUI, updateProduct and mHandler;
     * onSizeChanged reloads with this value, while reload itself uses only its argument.
     */
    public int category;
	
	/**
	 * Does no inflation or registration, so every child view field stays null; the two-argument
	 * constructor, which Android uses when inflating from XML, is the one that builds the view.
	 */
	public CoverFlowMainView(Context context) {
		super(context);
	}
	
	public CoverFlowMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Size the preview images from the display
		resizePreviewImage();
		
	    view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cover_flow, this);
	    coverFlowView = (CoverFlowView) findViewById(R.id.coverflow);
	    coverFlowView.setListener(this);
	    
	    label = (TextView) findViewById(R.id.label);
	    price = (TextView) findViewById(R.id.price);
	    progress = (ProgressBar) findViewById(R.id.progress);
	    button = (Button) findViewById(R.id.coverFlowButton);
	    refreshButton = (Button) findViewById(R.id.refresh);
	    publishDate = (TextView) findViewById(R.id.publishDate);
	    button.setOnClickListener(this);
	    refreshButton.setOnClickListener(this);
	    
	    button.setVisibility(View.GONE);
	    progress.setAlpha(0.0f);
	    // mHandler is a field initializer, so it already exists here; registering it with both
	    // sources lets it receive MessageQueue book events and BookShop product events.
	    MessageQueue.get().add(mHandler);
	    BookShop.getInstance().addHandler(mHandler);
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    // A sample size of 4 decodes the placeholder at a quarter of its width and height before
	    // it is scaled to the cover size.
	    o.inSampleSize = 4;
	    o.inDither = false;
	    o.inPurgeable = true;
		noImage = BitmapFactory.decodeResource(getResources(), R.drawable.no_image, o);
		coverFlowView.setDefaultBitmap(BitmapUtil.scaleToSize(noImage, imageWidth, imageHeight));
		
		coverFlowView.setDataSource(this);
	}
	
	private void resizePreviewImage() {
		// Needs SystemConfig.mainContext to be an Activity, since it is cast to reach the window
		// manager.
		Display display = ((Activity)SystemConfig.getInstance().mainContext).getWindowManager().getDefaultDisplay(); 
		Point size = new Point();
		display.getSize(size);
		int w = size.x;
		int h = size.y;
		// Portrait uses half the width and landscape a third, with integer division before the 0.6
		// factor, so a 1080x1920 screen gives 324x576 covers and a 1920x1080 one gives 384x324.
		if(h > w)
		{
			imageWidth = (int)((w/2)*0.6f);
			imageHeight = (int)((h/2)*0.6f);
		}
		else 
		{
			imageWidth = (int)((w/3)*0.6f);
			imageHeight = (int)((h/2)*0.6f);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Returns unless both width and height changed, so a resize in one dimension only keeps
		// the old cover size and covers.
		if(w == oldw || h == oldh)
			return;
		resizePreviewImage();
		// Reload the preview
		Handler handler = new Handler();
		// The reload is posted instead of run inline, so it happens after the current layout pass
		// ends.
		handler.post(new Runnable(){
			public void run() {
				reload(category);
			}
		});
	}
	
	@Override
	public void requestBitmapForIndex(CoverFlowView coverFlow, int index) {
		if(mgr == null)
			mgr = DBManager.getInstance();
		ObjBook book =  bookList.get(index);
		{
			if(!mgr.checkBookPreview(book))
				book.loadBookPreview();
		}
		Bitmap bmp = book.loadPreview(getContext());
		if(bmp == null)
			bmp = noImage;
		// When bmp already matches imageWidth x imageHeight, neither branch runs and bmp is used
		// as it is.
		Bitmap scaleBmp = bmp;
		// Any dimension that differs from the target leads to a scale to exactly imageWidth x
		// imageHeight, e.g. a 500x300 preview with a 250x300 target is scaled to 250x300.
		if(bmp.getWidth() > imageWidth || bmp.getHeight() > imageHeight) {
			scaleBmp = BitmapUtil.scaleToSize(bmp, imageWidth, imageHeight);
		}
		if(bmp.getWidth() < imageWidth || bmp.getHeight() < imageHeight) {
			scaleBmp = BitmapUtil.scaleToSize(bmp, imageWidth, imageHeight);
		}
		coverFlow.setBitmapForIndex(scaleBmp, index);
	}
	
	private void updatePreview(int index) {
		if(mgr == null)
			mgr = DBManager.getInstance();
		ObjBook book =  bookList.get(index);
		{
			if(!mgr.checkBookPreview(book))
				book.loadBookPreview();
		}
		Bitmap bmp = book.loadPreview(getContext());
		if(bmp == null)
			bmp = noImage;
		Bitmap scaleBmp = bmp;
		if(bmp.getWidth() > imageWidth || bmp.getHeight() > imageHeight) {
			scaleBmp = BitmapUtil.scaleToSize(bmp, imageWidth, imageHeight);
		}
		if(bmp.getWidth() < imageWidth || bmp.getHeight() < imageHeight) {
			scaleBmp = BitmapUtil.scaleToSize(bmp, imageWidth, imageHeight);
		}
		coverFlowView.setBitmapForIndex(scaleBmp, index);
	}
	
	@Override
	public Bitmap getBitmapForIndex(int index) {
		if(mgr == null)
			mgr = DBManager.getInstance();
		ObjBook book =  bookList.get(index);
		{
			if(!mgr.checkBookPreview(book))
				book.loadBookPreview();
		}
		Bitmap bmp = book.loadPreview(getContext());
		Bitmap bitmap = null;
		if(bmp == null)
			bitmap = null;
		else {
			bitmap = bmp;
			if(bmp.getWidth() > imageWidth || bmp.getHeight() > imageHeight) {
				bitmap = BitmapUtil.scaleToSize(bmp, imageWidth, imageHeight);
			}
			if(bmp.getWidth() < imageWidth || bmp.getHeight() < imageHeight) {
				bitmap = BitmapUtil.scaleToSize(bmp, imageWidth, imageHeight);
			}
			// The loaded source is recycled here, unless it is the bitmap handed back, and must
			// not be used after this point.
			if(bitmap != bmp)
				bmp.recycle();
		}
		return bitmap;
	}
	
	@Override
	public Bitmap defaultBitmap() {
		// Scales the placeholder on each call, so the result always matches the current cover
		// size.
		return BitmapUtil.scaleToSize(noImage, imageWidth, imageHeight);
	}	
	
	/**
	 * Reveals the next page of bookList, which reload must already have set; when the list is
	 * empty it only clears the labels.
	 */
	private void loadMoreBooks() {
		Log.v(TAG, "Load more cover flow");
		DisplayMetrics metrics = new DisplayMetrics();
		Activity main = (Activity)SystemConfig.getInstance().mainContext;
		main.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		CoverFlowView coverFlowView = (CoverFlowView) findViewById(R.id.coverflow);
		if(bookList.size() == 0) 
		{
			updateUI(currentIndex, null);
			return;
		}
		// Show at most one more page of books
		int count = PAGE_COUNT;
		// Caps the page at the books left, e.g. 23 books with lastBookIndex 20 gives count 3, 23
		// covers and lastBookIndex 23.
		if(lastBookIndex + count >= bookList.size())
			count = bookList.size() - lastBookIndex;
		coverFlowView.setNumberOfImages(lastBookIndex + count);
			
		// Keeps the selection if it is still among the shown covers; otherwise the labels and
		// currentBook switch to the first book.
		if(currentIndex < lastBookIndex + count) {
			coverFlowView.setSelectedCover(currentIndex);
			coverFlowView.centerOnSelectedCover(false);
			updateUI(currentIndex, null);
		}
		else
		{
			currentBook =  bookList.get(0);
			currentIndex = 0;
			updateUI(currentIndex, null);
		}
		lastBookIndex += count;			
	}
	
	public void reload(int category) {
		if(mgr == null)
			mgr = DBManager.getInstance();
		// lastBookIndex is reset before querying because loadMoreBooks pages from it, and the
		// carousel is emptied so no old covers are asked for against the new list.
		lastBookIndex = 0;
		coverFlowView.setNumberOfImages(0);
		coverFlowView.clear();
		
		bookList = mgr.queryBooks(category); 
		
		loadMoreBooks();
	}
	
	private void updateProduct(SkuDetails details) {
		// Finds the book whose IAPItemID equals the SKU; index stays -1 when none matches, so the
		// price label changes only when the matching book is the selected one.
		List<ObjBook> bookList = DBManager.getInstance().queryBooks(this.category);
		int index = -1;
		for(ObjBook book:bookList) {
			if(book.IAPItemID.equals(details.getSku())) {
				index = bookList.indexOf(book);
				break;
			}
		}
		if(index == currentIndex)
			price.setText(details.getPrice());
	}
	
	/**
	 * Hiding uses GONE so the button takes no space, and the enabled state follows visibility.
	 */
	private void enableButton(boolean enable) {
		if(enable)
			button.setVisibility(View.VISIBLE);
		else
			button.setVisibility(View.GONE);
		button.setEnabled(enable);
	}
	
	/**
	 * Rebuilds every label for the book at index from a fresh query and records index and that
	 * book as the selection. An empty list hides the button with INVISIBLE and an out-of-range
	 * index with GONE. A product passed in by mHandler is used in place of a database lookup.
	 */
	private void updateUI(int index, ObjProduct product) {
		label.setText("");
		price.setText("");
		currentIndex = index;
		progress.setAlpha(0.0f);
		
		List<ObjBook> bookList = DBManager.getInstance().queryBooks(this.category);
		if(bookList.size() == 0)
		{
			publishDate.setText("");
			button.setVisibility(View.INVISIBLE);

		}
		else if(index >= 0 && index < bookList.size()) {
			button.setVisibility(View.VISIBLE);
			ObjBook book = bookList.get(index);
			currentBook = book;
			label.setText(book.name);
			Log.v(TAG, "Update book coverflow: " + book.isDownloading + " " + book.complete);
			
			if(book.publishDate != null) {
				SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy");
				publishDate.setText(df.format(book.publishDate));
				publishDate.setVisibility(View.VISIBLE);
			} else {
				publishDate.setVisibility(View.GONE);
			}
			
			// Books with an IAPItemID are paid: not bought shows Buy, bought but neither complete
			// nor downloading shows Download, and a bought book that is downloading or complete
			// gets no button.
			if(book.IAPItemID.length() > 0)
			{
				price.setVisibility(View.VISIBLE);

				if(product == null)
					product = DBManager.getInstance().queryProductByID(book.IAPItemID);
				if(product != null)
				{
					if(product.isValid)
						price.setText(product.price);
					else
						price.setText(R.string.InvalidProduct);
					if(product.isBought)
					{
						if(book.complete == 0 && book.isDownloading == false)
						{
							button.setText("Download");
							enableButton(true);
							button.setTag(TAG_DOWNLOAD);
						}
						else
						{
							enableButton(false);
						}
					}
					else
					{
						button.setText("Buy");
						enableButton(true);
						button.setTag(TAG_BUY);
					}
				}
			}
			else
			{
				// Free books show Download when neither complete nor downloading, the progress bar
				// with no button while downloading, and View once complete.
				price.setText("Free");

				if(book.complete == 0 && !book.isDownloading)
				{
					button.setText("Download");
					enableButton(true);
					button.setTag(TAG_DOWNLOAD);
				}
				else if(book.complete == 0 && book.isDownloading)
				{
					progress.setAlpha(1.0f);
					enableButton(false);
				}
				else
				{
					button.setText("View");
					button.setTag(TAG_VIEW);
					enableButton(true);
				}
			}
			
		}
		else
			button.setVisibility(View.GONE);
	}

	/**
	 * After updating the labels, loads the next page when the last shown cover is selected and
	 * bookList has more books; a non-null progressHUD marks a pending load, so repeated selection
	 * events start only one.
	 */
	public void onSelectionChanged(CoverFlowView coverFlow, int index) {
		Log.d(TAG, String.format("Selection did change: %d", index));	
		updateUI(index, null);
		if(index == lastBookIndex - 1 && lastBookIndex < bookList.size()) {
			if(progressHUD == null) {
				progressHUD = ProgressHUD.show(getContext(), "Loading", true, false, null); 
				
				// Load the next page of books after a short delay
				postDelayed(new Runnable(){
					public void run() {
						loadMoreBooks();
						progressHUD.dismiss();
						progressHUD = null;
					}
				}, 100);
			}
		}
	}
	
	@Override
    public void onSelectionChanging(CoverFlowView coverFlow, int index) {
    	Log.d(TAG, String.format("Selection is changing: %d", index));	
    	updateUI(index, null);
    }
	
	@Override
	public void onSelectionClicked(CoverFlowView coverFlow, int index) {
		Log.d(TAG, String.format("Selection clicked: %d", index));	
		// Opens the book only when it is complete and, for a paid book, already bought; it relies
		// on currentBook set by an earlier updateUI.
		if(currentBook.IAPItemID.length() > 0)
		{
			ObjProduct product = DBManager.getInstance().queryProductByID(currentBook.IAPItemID);
			if(product.isBought == false)
				return;
		}
		if(currentBook.complete != 0)
			MessageQueue.get().sendMessage(MessageQueue.MSG_BOOK_REQUESTOPEN,  currentBook, 0, 0);
	}
	
	@Override
	public void onSelectionLongClicked(CoverFlowView coverFlow, int index) {
		Log.d(TAG, String.format("Selection long clicked: %d", index));	
	}

	/**
	 * Each download case acts only when msg.obj matches currentBook by id; the preview and update
	 * cases act when the book belongs to the current category.
	 */
	private final Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 4001:
				{
					// The object for this case is a SkuDetails, used only to refresh the price
					// label.
					SkuDetails details = (SkuDetails) msg.obj;
					Log.v(TAG, details.toString());
					updateProduct(details);
					break;
				}
				case 4003:
				{
					// The object here is an ObjProduct; passing it to updateUI skips the database
					// lookup for the selected book.
					ObjProduct product = (ObjProduct) msg.obj;
					if(currentBook != null && product.identifier.equals(currentBook.IAPItemID))
					{
						updateUI(currentIndex, product);
					}
					break;
				}
				case MessageQueue.MSG_BOOK_BEGINDOWNLOAD:
				{
					ObjBook book = (ObjBook) msg.obj;
					if(currentBook != null && currentBook.id == book.id)
					{
						progress.setAlpha(1.0f);
						enableButton(false);
					}
					break;
				}
				case MessageQueue.MSG_BOOK_DOWNLOADOK:
				{
					ObjBook book = (ObjBook) msg.obj;
					if(currentBook != null && currentBook.id == book.id)
					{
						progress.setAlpha(0.0f);
					}
					break;
				}
				case MessageQueue.MSG_BOOK_DOWNLOADFAILED:
				{
					ObjBook book = (ObjBook) msg.obj;
					if(currentBook != null && currentBook.id == book.id)
					{
						progress.setAlpha(0.0f);
						// Re-enables the action button that the begin-download case disabled.
						enableButton(true);
						
					}
					break;
				}
				case MessageQueue.MSG_BOOK_UPDATEPREVIEW:
				{
					ObjBook book = (ObjBook) msg.obj;
					List<ObjBook> books = DBManager.getInstance().queryBooks(category);
					for(ObjBook _book:books) {
						if(book.id == _book.id) {
							// The position in the freshly queried list is taken as the carousel
							// index and that cover is passed to invalidBitmap.
							int index = books.indexOf(_book);
							coverFlowView.invalidBitmap(index);
							break;
						}
					}
					break;
				}
				case MessageQueue.MSG_BOOK_UPDATE:
				{
					ObjBook book = (ObjBook) msg.obj;
					List<ObjBook> books = DBManager.getInstance().queryBooks(category);
					for(ObjBook _book:books) {
						if(book.id == _book.id) {
							// Any update to a book of this category redraws the labels of the
							// selected book, not only when it is the updated one.
							updateUI(currentIndex, null);
							break;
						}
					}
					break;
				}
				default:
					break;
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.refresh)
		{
			// Sets showUpdateError before the product and book refreshes start.
			SystemConfig.getInstance().showUpdateError = true;
			// Refresh products
			BookShop.getInstance().updateAllProducts();
			// Get the list from server
			DBManager.getInstance().updateBookFromServer();
		}
		else if(v.getId() == R.id.coverFlowButton)
		{			
			// Dispatches on the tag that updateUI set: Buy starts a purchase, Download and View
			// send requests through MessageQueue.
			if(button.getTag() == TAG_BUY)
			{
				BookShop.getInstance().purchase(currentBook);
			}
			else if(button.getTag() == TAG_DOWNLOAD)
				MessageQueue.get().sendMessage(MessageQueue.MSG_BOOK_REQUESTDOWNLOAD,  currentBook, 0, 0);
			else if(button.getTag() == TAG_VIEW)
				MessageQueue.get().sendMessage(MessageQueue.MSG_BOOK_REQUESTOPEN,  currentBook, 0, 0);
		}
	}	
	
	/**
	 * Ignored unless book_id is the selected book; otherwise shows the bar with the given progress
	 * and disables the button.
	 */
	public void setDownloadProgress(int book_id, int progress) {
		if(currentBook != null && currentBook.id == book_id)
		{
			this.progress.setAlpha(1.0f);
			this.progress.setProgress(progress);
			enableButton(false);
		}
	}
	
	
}
