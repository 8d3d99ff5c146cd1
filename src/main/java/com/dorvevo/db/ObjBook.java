/*
 * Holds one book's columns from the book table plus runtime download state, and builds its cover
 * preview. loadPreview tries loadRemotePreview for remote books, then loadLocalPreview. Those read
 * image files under mediaPath() plus the book id, then bundled assets under LocalBook, and
 * loadPreview stamps the new_book drawable in the top-right corner when isNew is set.
 * loadBookPreview fetches a remote image on a background thread, saves it as
 * content/thumbs/page1.jpg in that media folder, and posts MSG_BOOK_UPDATEPREVIEW with the book
 * attached.
 */
package com.dorvevo.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.dorvevo.MessageQueue;
import com.dorvevo.R;
import com.dorvevo.SystemConfig;
import com.dorvevo.domain.SAXTemplateService;
import com.dorvevo.helper.filehelper;
import com.dorvevo.helper.nethelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;

public class ObjBook implements Serializable {
    private final String TAG = "Book";
    public int id;
    public String name;
    public int sort_id;
    public int category_id;
    public String download_url;
    public int complete; // 1 to complete
    public boolean isRemoteBook;
    public String IAPItemID;
    public Date publishDate;
    public String serverID;
    public Date createTime;
    private boolean isNew;
    public boolean isDownloading = false;
    public int downloadProgress = 0;
    private Bitmap preview;
    private int bestPreviewSize = 500;

    /**
     * Set while a background fetch is running and cleared on every exit path of that thread. It is
     * volatile so the worker's reset is seen by the thread calling loadBookPreview.
     */
    private volatile Thread loadPreviewThread = null;

    /**
     * Also recycles and nulls the preview field when one is held; the badge is drawn into the
     * pixels loadPreview returns, not kept as a separate layer.
     */
    public void setIsNew(boolean val) {
	isNew = val;
	if (preview != null) {
	    preview.recycle();
	    preview = null;
	}
    }

    public boolean getIsNew() {
	return isNew;
    }

    public ObjBook() {
    }

    /**
     * Leaves serverID and createTime null and id at 0, so BookSort throws on such a book until
     * createTime is assigned.
     */
    public ObjBook(String name, int sort_id, int category_id, String download_url, int complte) {
	this.name = name;
	this.sort_id = sort_id;
	this.category_id = category_id;
	this.download_url = download_url;
	this.complete = complte;
	this.isRemoteBook = false;
	this.IAPItemID = "";
	this.publishDate = null;
    }

    /**
     * Same as the five-argument form but with the remote flag, IAP item id and publish date
     * supplied; createTime still starts null.
     */
    public ObjBook(String name, int sort_id, int category_id, String download_url, int complte, boolean is_remote, String iap_id, Date publish_date) {
	this.name = name;
	this.sort_id = sort_id;
	this.category_id = category_id;
	this.download_url = download_url;
	this.complete = complte;
	this.isRemoteBook = is_remote;
	this.IAPItemID = iap_id;
	this.publishDate = publish_date;
    }

    /**
     * Deletes the whole folder mediaPath() plus id, which is the folder the preview loaders read
     * from and where loadBookPreview saves its download.
     */
    public void clearDownload() {
	String file = SystemConfig.getInstance().mediaPath() + this.id;
	SystemConfig.deleteDirectory(new File(file));
    }

    /**
     * Tries four files in the book's media folder in order: medium/thumb1, medium/page1,
     * thumbs/thumb1, thumbs/page1. A missing or undecodable file is skipped, and null is returned
     * if all four fail.
     */
    private Bitmap loadRemotePreview(Context context) {
	Bitmap ret = null;
	BitmapFactory.Options options = new BitmapFactory.Options();
	// Decodes at half width and half height, a quarter of the pixels.
	options.inSampleSize = 2;

	InputStream iStream = null;

	// try local previews first
	try {
	    String file = SystemConfig.getInstance().mediaPath() + this.id + "/content/medium/thumb1.jpg";
	    iStream = new FileInputStream(file);
	    ret = BitmapFactory.decodeStream(iStream, null, options);
	    iStream.close();
	    if (ret != null)
		return ret;
	} catch (Exception e) {
	}
	try {
	    String file = SystemConfig.getInstance().mediaPath() + this.id + "/content/medium/page1.jpg";
	    iStream = new FileInputStream(file);
	    ret = BitmapFactory.decodeStream(iStream, null, options);
	    iStream.close();
	    if (ret != null)
		return ret;
	} catch (Exception e) {
	}

	try {
	    String file = SystemConfig.getInstance().mediaPath() + this.id + "/content/thumbs/thumb1.jpg";
	    iStream = new FileInputStream(file);
	    ret = BitmapFactory.decodeStream(iStream, null, options);
	    iStream.close();
	    if (ret != null)
		return ret;
	} catch (Exception e) {
	}

	try {
	    String file = SystemConfig.getInstance().mediaPath() + this.id + "/content/thumbs/page1.jpg";
	    iStream = new FileInputStream(file);
	    ret = BitmapFactory.decodeStream(iStream, null, options);
	    iStream.close();
	    if (ret != null)
		return ret;
	} catch (Exception e) {
	}

	// no remote thumbpages, return null
	return null;
    }

    /**
     * Example: a 1000x600 image with a 200x200 request gives heightRatio 5 and widthRatio 3, so 3
     * is returned. An image within both limits returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	final int height = options.outHeight;
	final int width = options.outWidth;
	int inSampleSize = 1;

	if ((height > reqHeight) || (width > reqWidth)) {
	    // Calculate ratios of height and width to requested height and
	    // width
	    final int heightRatio = Math.round((float) height / (float) reqHeight);
	    final int widthRatio = Math.round((float) width / (float) reqWidth);

	    // Choose the smallest ratio as inSampleSize value, this will
	    // guarantee
	    // a final image with both dimensions larger than or equal to the
	    // requested height and width.
	    inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	}

	return inSampleSize;
    }

    /**
     * Reads the title from the bundled asset LocalBook/<id>/data/bookinfo.xml. On any failure the
     * current name is kept and only a verbose log line is written.
     */
    public void loadLocalBookName(Context context) {
	try {
	    InputStream is = context.getAssets().open("LocalBook/" + this.id + "/data/bookinfo.xml");
	    this.name = SAXTemplateService.readTitle(is);
	} catch (Exception e) {
	    Log.v(TAG, "can't open bookinfo.xml");
	}
    }

    /**
     * Same as loadLocalBookName but fetches bookinfo.xml over the network from download_url; a
     * failure leaves name unchanged.
     */
    public void loadRemoteBookName(Context context) {
	try {

	    String file = this.download_url + "/data/bookinfo.xml";
	    InputStream iStream = nethelper.getFileStream(file);
	    this.name = SAXTemplateService.readTitle(iStream);
	} catch (Exception e) {
	    Log.v(TAG, "can't open bookinfo.xml " + this.download_url);
	}
    }

    /**
     * Order: medium/page1 then medium/thumb1 from the media folder, then from the bundled assets
     * thumb1 and page1 under medium, and thumb1 and page1 under thumbs. A file on storage
     * therefore wins over a bundled asset of the same book.
     */
    private Bitmap loadLocalPreview(Context context) {
	Bitmap ret = null;

	BitmapFactory.Options options = new BitmapFactory.Options();
	options.inSampleSize = 2;

	InputStream iStream = null;

	try {
	    iStream = new FileInputStream(SystemConfig.getInstance().mediaPath() + this.id + "/content/medium/page1.jpg");
	    ret = BitmapFactory.decodeStream(iStream, null, options);
	    iStream.close();
	    if (ret != null)
		return ret;
	} catch (Exception e) {
	}

	try {
	    iStream = new FileInputStream(SystemConfig.getInstance().mediaPath() + this.id + "/content/medium/thumb1.jpg");
	    ret = BitmapFactory.decodeStream(iStream, null, options);
	    iStream.close();
	    if (ret != null)
		return ret;
	} catch (Exception e) {
	}

	// try-with-resources closes the asset stream even when decoding fails.
	try (InputStream asset = context.getAssets().open("LocalBook/" + this.id + "/content/medium/thumb1.jpg")) {
	    Bitmap preivew = BitmapFactory.decodeStream(asset, null, options);
	    if (preivew != null)
		return preivew;
	} catch (Exception e) {
	}

	try (InputStream asset = context.getAssets().open("LocalBook/" + this.id + "/content/medium/page1.jpg")) {
	    Bitmap preivew = BitmapFactory.decodeStream(asset, null, options);
	    if (preivew != null)
		return preivew;
	} catch (Exception e) {
	}

	try (InputStream asset = context.getAssets().open("LocalBook/" + this.id + "/content/thumbs/thumb1.jpg")) {
	    Bitmap preivew = BitmapFactory.decodeStream(asset, null, options);
	    if (preivew != null)
		return preivew;
	} catch (Exception e) {
	}

	try (InputStream asset = context.getAssets().open("LocalBook/" + this.id + "/content/thumbs/page1.jpg")) {
	    Bitmap preivew = BitmapFactory.decodeStream(asset, null, options);
	    if (preivew != null)
		return preivew;
	} catch (Exception e) {
	}

	return null;
    }

    /**
     * A remote book that yields nothing from its folder falls through to loadLocalPreview, so
     * bundled assets serve as a fallback.
     */
    public Bitmap loadPreview(Context context) {
	Bitmap ret = null;

	if (isRemoteBook)
	    ret = loadRemotePreview(context);
	if (ret == null)
	    ret = loadLocalPreview(context);

	if (ret == null) {
	    return null;
	}

	if (isNew) {
	    // Merge new thumb
	    Bitmap newBook = BitmapFactory.decodeResource(context.getResources(), R.drawable.new_book);
	    // Canvas needs a mutable bitmap, so the decoded one is copied as ARGB_8888 before the
	    // badge is drawn.
	    Bitmap mutableBitmap = ret.copy(Bitmap.Config.ARGB_8888, true);
	    Rect dst = null;
	    // Example: a 400x600 preview with a 100x100 badge has room for twice the badge each way,
	    // so the badge keeps its size at (300,0)-(400,100).
	    if (ret.getWidth() > newBook.getWidth() * 2 && ret.getHeight() > newBook.getHeight() * 2) {
		dst = new Rect(ret.getWidth() - newBook.getWidth(), 0, ret.getWidth(), newBook.getHeight());
	    } else {
		// Otherwise the badge is scaled into a square 0.6 of the shorter side; a 150x120 preview
		// gets side 72 and dst (78,0)-(150,72).
		if (ret.getWidth() > ret.getHeight()) {
		    dst = new Rect(ret.getWidth() - (int) (ret.getHeight() * 0.6), 0, ret.getWidth(), (int) (ret.getHeight() * 0.6));
		} else {
		    dst = new Rect(ret.getWidth() - (int) (ret.getWidth() * 0.6), 0, ret.getWidth(), (int) (ret.getWidth() * 0.6));
		}
	    }
	    Canvas mCanvas = new Canvas(mutableBitmap);
	    Paint mPaint = new Paint();
	    mPaint.setAntiAlias(true);
	    mPaint.setFilterBitmap(true);
	    mPaint.setDither(true);

	    mCanvas.drawBitmap(ret, 0, 0, mPaint);
	    mCanvas.drawBitmap(newBook, null, dst, mPaint);

	    // Both sources are recycled after drawing, and only the copy is returned in this branch.
	    ret.recycle();
	    newBook.recycle();

	    return mutableBitmap;
	}

	return ret;
    }

    public void loadBookPreview() {
	if (isRemoteBook) {
	    // Only one fetch runs per book at a time; a call while loadPreviewThread is set does
	    // nothing, and non-remote books never start one.
	    if (loadPreviewThread == null) {
		final ObjBook book = this;
		loadPreviewThread = new Thread(new Runnable() {
		    public void run() {
			try {
			    // Probes medium/page1, then thumbs/page1, then thumbs/thumb1 on the server and
			    // takes the first that exists.
			    String file = book.download_url + "/content/medium/page1.jpg";
			    if (!nethelper.isRemoteFileExists(file)) {
				file = book.download_url + "/content/thumbs/page1.jpg";
				if (!nethelper.isRemoteFileExists(file)) {
				    file = book.download_url + "/content/thumbs/thumb1.jpg";
				    if (!nethelper.isRemoteFileExists(file)) {
					Log.v("ObjBook", "Remote preview file is not exist");
					loadPreviewThread = null;
					return;
				    }
				}
			    }

			    InputStream iStream = nethelper.getFileStream(file);
			    // Whichever remote file was found is stored as thumbs/page1.jpg, the last name
			    // loadRemotePreview tries, so it is used only when the other three local files are
			    // missing or unreadable.
			    String dest = SystemConfig.getInstance().mediaPath() + book.id + "/content/thumbs/page1.jpg";
			    filehelper.writeToSDfromInput(dest, iStream);

			    MessageQueue.get().sendMessage(MessageQueue.MSG_BOOK_UPDATEPREVIEW, book, 0, 0);

			    loadPreviewThread = null;
			} catch (Exception e) {
			    e.printStackTrace();
			    loadPreviewThread = null;
			}
		    }
		});

		loadPreviewThread.start();
	    }
	}
    }
}
