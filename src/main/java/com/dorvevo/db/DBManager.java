/*
 * Manages the app's SQLite store of books, products, settings, favourites, history and categories,
 * and keeps an in-memory list of ObjBook objects that mirrors the book table in sort_id order.
 * Books come from an XML book index, read from a private BookIndex.xml file or, when that file is
 * absent, from the bundled LocalBook/BookIndex.xml asset. updateBookFromServer downloads that
 * index into the private file and parses it again. A Handler registered with BookShop and
 * MessageQueue applies price, purchase and download results to the tables. The first instance
 * constructed becomes the shared instance, and the constructor must finish before the books list
 * or serverURL is used.
 */
package com.dorvevo.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorvevo.IConstDefine;
import com.dorvevo.IMainViewSink;
import com.dorvevo.MessageQueue;
import com.dorvevo.SystemConfig;
import com.dorvevo.helper.nethelper;
import com.dorvevo.pay.BookShop;
import com.dorvevo.pay.SubscribeItem;
import com.dorvevo.util.SkuDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DBManager
{
	/**
	 * Monitor for the books list, used by addNewBooks, addBook, deleteBook, getBook and
	 * queryBooks; it is static, so every instance shares it.
	 */
	static Object lock = new Object();
	/**
	 * In-memory copy of the book table, kept in display order; index 0 is shown first and newly
	 * added books are inserted there.
	 */
	private ArrayList<ObjBook> books = new ArrayList<ObjBook>();
	private Context _context;
	private DBHelper helper;
	private SQLiteDatabase db;
	public IMainViewSink mainViewSink;
	private String TAG = "DB";
	private String serverURL = "";
	/**
	 * Set to true only in app mode when the database file did not exist before this constructor
	 * ran. It decides whether parsed books are marked new and whether remote books from the
	 * bundled index are taken; the async loader resets it to false.
	 */
	private boolean isFirstLoad = false;
	private Thread loadLocalBookThread = null;
	private final static int ERROR_DOWNLOAD=1000;
	private final static int ERROR_PARSE=1001;
	/**
	 * Error code sent with MSG_SERVER_UPDATEERROR from the update thread; it is set to
	 * ERROR_DOWNLOAD when the download returns no stream.
	 */
	private int errorCode=0;
	/**
	 * Holds the first DBManager constructed; later instances do not replace it and do not register
	 * mHandler.
	 */
	private static DBManager instance;

	/**
	 * Receives results from BookShop and MessageQueue: message 4003 carries an ObjProduct for
	 * updatePurchase, 4001 carries SkuDetails for updateProduct, and MSG_BOOK_DOWNLOADOK carries
	 * an ObjBook for updateBook.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 4003:
			{
				ObjProduct product = (ObjProduct) msg.obj;
				updatePurchase(product);
				break;
			}
			case 4001:
			{
				SkuDetails skuDetails = (SkuDetails) msg.obj;
				updateProduct(skuDetails);
				break;
			}
			case MessageQueue.MSG_BOOK_DOWNLOADOK:
				ObjBook book = (ObjBook) msg.obj;
				updateBook(book);
				break;
			}
		}
	};

	/**
	 * The order of steps matters: the database must be open before any index parsing, and
	 * loadAllBooks rebuilds the books list from the table after a first-load parse. The server URL
	 * is read from preferences last.
	 */
	public DBManager(Context c)
	{
		_context = c;

		if (SystemConfig.getInstance().appMode)
		{
			// The existence check must run before DBHelper opens the database, because opening it
			// creates the file.
			File databaseFile = c.getDatabasePath("book_app.db");
			if (databaseFile.exists())
				isFirstLoad = false;
			else
				isFirstLoad = true;

			// In app mode the private index file is deleted at every start, so the next parse
			// falls back to the bundled asset.
			helper = new DBHelper(c, "book_app.db", null, 0);
			// delete server list file
			deleteServerListFile();
		} 
		else
		{
			helper = new DBHelper(c, "book.db", null, 0);
		}

		db = helper.getWritableDatabase();
		
		// On a first load the bundled index is parsed synchronously, so its books are already in
		// the table when loadAllBooks reads it.
		if (isFirstLoad)
			loadLocalBook();
		loadAllBooks();

		// In app mode a second parse runs on a background thread. On a first load isFirstLoad is
		// still true there, so it can send MSG_BOOK_UPDATEFROMSERVER when it finishes.
		if (SystemConfig.getInstance().appMode)
			loadLocalBookAsync();

		// Only the first instance registers the handler, so update messages reach only that
		// instance's database.
		if (instance == null)
		{
			instance = this;
			BookShop.getInstance().addHandler(mHandler);
			MessageQueue.get().addSuper(mHandler);
		}

		loadServerURL();
	}

	/**
	 * Inserts a product row for each subscription item BookShop reports. Rows that already exist
	 * are left unchanged because the product carries no publish date.
	 */
	public void addSubscribeItems()
	{
		List<SubscribeItem> items = BookShop.getInstance().getSubscribeItems();
		for (SubscribeItem item : items)
		{
			ObjProduct product = new ObjProduct();
			product.publishDate = null;
			product.buyDate = null;
			product.identifier = item.IAPItem;
			addProduct(product);
		}
	}

	public static DBManager getInstance()
	{
		return instance;
	}

	/**
	 * Linear scan that returns the first book whose serverID equals the argument, or null when
	 * none matches.
	 */
	public ObjBook findBookWithServerID(String serverID)
	{
		ObjBook ret = null;
		for (ObjBook book : books)
		{
			if (book.serverID.equals(serverID))
			{
				ret = book;
				break;
			}
		}
		return ret;
	}

	/**
	 * Linear scan by database id; returns null when no book in the list has that id.
	 */
	public ObjBook findBookWithID(int id)
	{
		ObjBook ret = null;
		for (ObjBook book : books)
		{
			if (book.id == id)
			{
				ret = book;
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns the highest id in the list, or 0 when the list is empty; for ids 3, 7 and 5 it
	 * returns 7.
	 */
	private int getLastBookID()
	{
		int ret = 0;
		for (ObjBook book : books)
		{
			if (book.id > ret)
				ret = book.id;
		}
		return ret;
	}

	/**
	 * At most one loader thread runs; the field is cleared on success and on exception so a later
	 * call can start another. MSG_BOOK_UPDATEFROMSERVER is sent only after a first load.
	 */
	private void loadLocalBookAsync()
	{
		if (loadLocalBookThread == null)
		{
			loadLocalBookThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						loadLocalBook();
						if (isFirstLoad)
							MessageQueue.get().sendMessage(MessageQueue.MSG_BOOK_UPDATEFROMSERVER, null, 0, 0);
						isFirstLoad = false;
						loadLocalBookThread = null;
					} 
					catch (Exception e)
					{
						loadLocalBookThread = null;
					}
				}
			});
			loadLocalBookThread.start();
		}
	}

	/**
	 * Parses the book index and merges it into the table. It returns false on any parse or read
	 * failure, and then no new books are inserted, although existing books already updated earlier
	 * in the loop keep their changes.
	 */
	private boolean loadLocalBook()
	{
		InputStream in = null;

		try
		{
			in = _context.openFileInput("BookIndex.xml");
		} 
		catch (Exception e)
		{
			Log.v(TAG, "Can't load server booklist");
		}

		// New books are collected here and inserted only after the whole document parses, through
		// addNewBooks.
		List<ObjBook> newBooks = new ArrayList<ObjBook>();
		boolean haveNewBook = false;
		try
		{
			boolean loadLocal = false;
			// With no private file the bundled asset is read instead, and loadLocal marks that
			// case for the remote-book rule below.
			if (in == null)
			{
				in = _context.getAssets().open("LocalBook/BookIndex.xml");
				loadLocal = true;
			}
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in the downloaded index
			try
			{
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e)
			{
				Log.v(TAG, "XML parser features not supported");
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in);
			in.close();

			// The position i of each book element becomes its sort_id. For new books, addNewBooks
			// overwrites it with the database id.
			NodeList nodes = doc.getElementsByTagName("book");

			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element item = (Element) nodes.item(i);
				String name = item.getAttribute("name");
				String IAPItemID = item.getAttribute("IAPItemID");
				String url = item.getAttribute("url");
				String publishDate = item.getAttribute("publishDate");
				String serverID = item.getAttribute("ID");
				// A book element with an empty ID attribute is skipped because books are matched
				// on serverID.
				if (serverID.length() == 0)
				{
					Log.v(TAG, "The book id is bad " + name);
					continue;
				}
				ObjBook book;
				boolean isBookExist = false;
				boolean urlChange = false;
				// remote books of the bundled index are only taken on first load
				if (url.length() > 0 && loadLocal && !isFirstLoad)
					continue;

				// An existing book is the same object held in the books list, so the field
				// assignments below change the list entry directly.
				book = findBookWithServerID(serverID);
				if (book != null)
				{
					Log.v(TAG, "The book is exist: " + name);
					isBookExist = true;
					if (url != null && !book.download_url.equals(url))
						urlChange = true;
				} else
				{
					book = new ObjBook();
					book.complete = 1;
					if (!isFirstLoad)
						book.setIsNew(true);
					else
						book.setIsNew(false);
					haveNewBook = true;
				}

				// New local books start with complete set to 1. New remote books get 0 further
				// down so they still need a download; existing remote books keep their state
				// unless the url changes.
				book.sort_id = i;
				book.download_url = url;
				book.serverID = serverID;
				if (url.length() > 0)
					book.loadRemoteBookName(_context);
				if (url.length() > 0)
				{
					book.isRemoteBook = true;
					book.download_url = url;
					// A changed url resets the book to not downloaded, clears its downloaded
					// content and reloads its preview.
					if (urlChange)
					{
						book.complete = 0;
						book.clearDownload();
						loadBookPreview(book);
					} 
					else if (!isBookExist)
					{
						book.complete = 0;
					}
				}
				book.IAPItemID = IAPItemID;
				// publishDate is parsed as month-day-year with a four-digit year; a malformed
				// value throws and ends the whole parse with false.
				if (publishDate.length() > 0)
				{
					SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
					book.publishDate = format.parse(publishDate);
				}

				// Existing books are written back at once and announced with MSG_BOOK_UPDATE; new
				// ones wait for addNewBooks.
				if (!isBookExist)
					newBooks.add(book);
				else
				{
					updateBook(book);
					MessageQueue.get().sendMessage(MessageQueue.MSG_BOOK_UPDATE, book, 0, 0);
				}

				// Each book with an in-app item id gets a product row, or has the publish date of
				// its existing row refreshed.
				if (book.IAPItemID.length() > 0)
				{
					ObjProduct product = new ObjProduct();
					product.publishDate = book.publishDate;
					product.buyDate = null;
					product.identifier = book.IAPItemID;
					addProduct(product);

				}
			}

			nodes = doc.getElementsByTagName("copyright");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element item = (Element) nodes.item(i);
				String copyright = item.getAttribute("value");
				SystemConfig.getInstance().localAppCopyright = copyright;
			}

			// The update URL is taken only while serverURL is empty, so the first non-empty value
			// found is stored and persisted.
			nodes = doc.getElementsByTagName("updateURL");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element item = (Element) nodes.item(i);
				String updateURL = item.getAttribute("value");
				if (serverURL.length() == 0)
					setServerURL(updateURL);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		if (haveNewBook)
			addNewBooks(newBooks);
		return true;
	}

	/**
	 * Inserts each new book into the table and then prepends it to the list. After that it
	 * renumbers every sort_id to match list order, so new books appear first.
	 */
	private void addNewBooks(List<ObjBook> newBooks)
	{
		List<ObjBook> addedBooks = new ArrayList<ObjBook>();
		for (ObjBook book : newBooks)
		{
			// Books already in the in-memory list by serverID are skipped.
			ObjBook b = findBookWithServerID(book.serverID);
			if (b == null)
			{
				Log.v(TAG, "Add Book: " + book.name);

				if (book.download_url != "")
				{
				}
				book.createTime = new Date();
				// A missing publish date is set to now, so the publishDate branch below is the one
				// taken.
				if (book.publishDate == null)
					book.publishDate = new Date();

				if (book.publishDate != null)
				{
					SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
					String publishDate = format.format(book.publishDate);

					// Values follow the table's column order after the auto id: name, sort_id,
					// category_id, download_url, complete, isRemoteBook, IAPItemID, publishDate,
					// serverID, isNew and createTime in milliseconds.
					db.execSQL(
							"INSERT INTO book VALUES(null,?,?,?,?,?,?,?,?,?,?,?)",
							new Object[] { book.name, book.sort_id,
									book.category_id, book.download_url,
									book.complete, book.isRemoteBook,
									book.IAPItemID, publishDate, book.serverID,
									book.getIsNew(), book.createTime.getTime() });
				} else
				{
					db.execSQL(
							"INSERT INTO book VALUES(null,?,?,?,?,?,?,?,null,?,?, ?)",
							new Object[] { book.name, book.sort_id,
									book.category_id, book.download_url,
									book.complete, book.isRemoteBook,
									book.IAPItemID, book.serverID,
									book.getIsNew(), book.createTime.getTime() });
				}

				// The new row's id is taken as the highest id in the table, which assumes no other
				// insert happened in between.
				Cursor cursor = queryTheCursor(
						"SELECT * FROM book ORDER BY id DESC", 0);
				cursor.moveToFirst();
				int result_id = cursor.getInt(cursor.getColumnIndex("id"));
				book.id = result_id;
				book.sort_id = result_id;
				if (!book.isRemoteBook)
					book.loadLocalBookName(_context);

				ContentValues cv = new ContentValues();
				cv.put("sort_id", result_id);
				db.update("book", cv, "id=?",
						new String[] { String.valueOf(result_id) });
				cursor.close();

				addedBooks.add(book);
			}
		}

		// Each added book is inserted at index 0, so books added in the order X then Y give the
		// list Y, X, followed by the older books. reorderBooks then stores sort_id 0, 1, 2 and so
		// on in that order.
		synchronized (lock)
		{
			for (ObjBook book : addedBooks)
			{
				books.add(0, book);
			}

			List<Integer> newOrder = new ArrayList<Integer>();
			for (int i = 0; i < books.size(); i++)
			{
				newOrder.add(books.get(i).id);
			}

			reorderBooks(newOrder);
		}
	}

	private void loadBookTitle(ObjBook book)
	{

	}

	/**
	 * Local books always count as having a preview. For a remote book with id 12 it checks
	 * mediaPath() + "12/content/thumbs/thumb1.jpg" and then page1.jpg in the same folder, and
	 * returns true if either file exists.
	 */
	public boolean checkBookPreview(ObjBook book)
	{
		if (book.isRemoteBook)
		{
			File f = null;
			try
			{
				// check jpg thumbails
				String file = SystemConfig.getInstance().mediaPath() + book.id
						+ "/content/thumbs/thumb1.jpg";
				f = new File(file);
				if (f.exists())
				{
					return true;
				}
			} 
			catch (Exception e)
			{

			}

			try
			{
				String file = SystemConfig.getInstance().mediaPath() + book.id
						+ "/content/thumbs/page1.jpg";
				f = new File(file);
				if (f.exists())
					return true;
			} 
			catch (Exception e)
			{

			}
			return false;

		} 
		else
		{
			return true;
		}
	}

	public void loadBookPreview(ObjBook book)
	{
		book.loadBookPreview();
	}

	/**
	 * Insert-or-update by identifier. For an existing row only publishDate is refreshed and price,
	 * bought, valid and buyDate are left as they are. A new row is inserted and then gets its
	 * dates in separate updates.
	 */
	public void addProduct(ObjProduct product)
	{
		Log.v("DBManager", "Add product " + product.identifier);
		Cursor cursor = db.rawQuery("SELECT * FROM product WHERE id = ? ",
				new String[] { product.identifier });
		
		if (cursor.getCount() > 0)
		{
			Log.v("DbManager", "Product is exist");
			SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
			if (product.publishDate != null)
			{
				String s = format.format(product.publishDate);
				db.execSQL(
						"UPDATE product SET publishDate = ? WHERE id = ? ",
						new Object[] { s, product.identifier });
			}
			cursor.close();
		} 
		else
		{
			cursor.close();
			db.execSQL(
					"INSERT INTO product (id, price, bought, valid ) VALUES( ?, ?, ?, ? )",
					new Object[] { product.identifier, product.price,
							product.isBought, product.isValid });

			SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
			if (product.publishDate != null)
			{
				String s = format.format(product.publishDate);
				db.execSQL(
						"UPDATE product SET publishDate = ? WHERE id = ? ",
						new Object[] { s, product.identifier });
			}

			if (product.buyDate != null)
			{
				String s = format.format(product.buyDate);
				db.execSQL(
						"UPDATE product SET buyDate = ? WHERE id = ?",
						new Object[] { s, product.identifier });
			}
		}
	}

	/**
	 * Builds a product from the current cursor row. If either stored date fails to parse, the
	 * whole result is null rather than a partly filled product.
	 */
	private ObjProduct productFromCursor(Cursor cursor)
	{
		ObjProduct product = new ObjProduct();
		product.identifier = cursor
				.getString(cursor.getColumnIndex("id"));
				product.price = cursor.getString(cursor.getColumnIndex("price"));
		product.isBought = cursor.getInt(cursor.getColumnIndex("bought")) != 0;
		product.isValid = cursor.getInt(cursor.getColumnIndex("valid")) != 0;
		product.publishDate = null;
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
		try
		{
			String s = cursor.getString(cursor.getColumnIndex("publishDate"));
			if (s != null)
				product.publishDate = format.parse(s);

			s = cursor.getString(cursor.getColumnIndex("buyDate"));
			if (s != null)
				product.buyDate = format.parse(s);
		} 
		catch (Exception e)
		{
			Log.v("DBManager", "parse product  date error");
			e.printStackTrace();
			product = null;
		}
		return product;
	}

	/**
	 * Returns the first row matching the id, or null when there is none.
	 */
	public ObjProduct queryProductByID(String iapItemID)
	{
		Cursor cursor = db.rawQuery("SELECT * FROM product WHERE id = ? ",
				new String[] { iapItemID });
		ObjProduct product = null;

		if (cursor.getCount() == 0)
		{
			cursor.close();
		} 
		else
		{

			cursor.moveToNext();
			product = productFromCursor(cursor);
			cursor.close();
		}

		return product;
	}

	/**
	 * Entries can be null for rows whose dates fail to parse in productFromCursor.
	 */
	public List<ObjProduct> queryAllProducts()
	{
		ArrayList<ObjProduct> ret = new ArrayList<ObjProduct>();
		String sql = "SELECT * FROM product";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext())
		{
			ObjProduct product = productFromCursor(cursor);
			ret.add(product);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Inserts a book the caller built and returns its new id. In app mode it returns the id of a
	 * book with the same serverID instead. It returns -1 when a row with the same download_url
	 * exists.
	 */
	public int addBook(ObjBook book)
	{
		if (SystemConfig.getInstance().appMode)
		{
			ObjBook b = findBookWithServerID(book.serverID);
			if (b != null)
				return b.id;
		}

		Log.v(TAG, "Add Book: " + book.name);

		// skip books whose download url is already stored
		if (book.download_url != "")
		{
			Cursor cursor = db.rawQuery(
					"SELECT * FROM book WHERE download_url = ? ",
					new String[] { String.valueOf(book.download_url) });
			if (cursor.getCount() > 0)
			{
				cursor.close();
				return -1;
			}
			cursor.close();
		}
		book.createTime = new Date();
		if (book.publishDate == null)
			book.publishDate = new Date();

		if (book.publishDate != null)
		{
			SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
			String publishDate = format.format(book.publishDate);

			// In this insert the serverID column receives book.name, unlike addNewBooks, which
			// stores book.serverID.
			db.execSQL("INSERT INTO book VALUES(null,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { book.name, book.sort_id, book.category_id,
							book.download_url, book.complete, book.isRemoteBook,
							book.IAPItemID, publishDate, book.name,
							book.getIsNew(), book.createTime.getTime() });
		} 
		else
		{
			db.execSQL(
					"INSERT INTO book VALUES(null,?,?,?,?,?,?,?,null,?,?, ?)",
					new Object[] { book.name, book.sort_id, book.category_id,
							book.download_url, book.complete, book.isRemoteBook,
							book.IAPItemID, book.name, book.getIsNew(),
							book.createTime.getTime() });

		}

		// As in addNewBooks, the new id is read back as the highest id and copied into sort_id.
		// Here the list is not renumbered; the book is only prepended.
		Cursor cursor = queryTheCursor("SELECT * FROM book ORDER BY id DESC", 0);
		cursor.moveToFirst();
		int result_id = cursor.getInt(cursor.getColumnIndex("id"));
		book.id = result_id;
		book.sort_id = result_id;

		ContentValues cv = new ContentValues();
		cv.put("sort_id", result_id);
		db.update("book", cv, "id=?", new String[] { String.valueOf(result_id) });
		cursor.close();

		synchronized (lock)
		{
			books.add(0, book);
		}

		return result_id;
	}

	public void addCategory(ObjCategory catetgory)
	{
		db.execSQL("INSERT INTO category VALUES(null,?)",
				new Object[] { catetgory.name });

	}

	/**
	 * Upsert keyed on setting.key: an existing key has its value replaced, otherwise a row is
	 * inserted.
	 */
	public void addSetting(ObjSetting setting)
	{
		Cursor cursor = db.rawQuery(
				"SELECT * FROM setting WHERE key = ? ",
				new String[] { setting.key });
		int cnt = cursor.getCount();
		cursor.close();

		if (cnt > 0)
		{
			ContentValues cv = new ContentValues();
			cv.put("value", setting.value);
			db.update("setting", cv, "key=?",
					new String[] { setting.key });
		} 
		else
		{
			db.execSQL("INSERT INTO setting VALUES(?,?)", new Object[] {
					setting.key, setting.value });
		}
	}

	/**
	 * Does nothing when a favourite with the same value exists. The new row's sort_id is set to
	 * its own id, so it sorts after older favourites in queryFavs.
	 */
	public void addFav(ObjFav fav)
	{
		Cursor cursor = db.rawQuery("SELECT * FROM fav WHERE value = ? ",
				new String[] { String.valueOf(fav.value) });
		if (cursor.getCount() > 0)
		{
			cursor.close();
			return;
		}

		cursor.close();

		db.execSQL("INSERT INTO fav VALUES(null,?,?,?)", new Object[] {
				fav.key, fav.value, fav.sort_id });

		cursor = queryTheCursor("SELECT * FROM fav ORDER BY id DESC", 0);
		cursor.moveToFirst();
		int result_id = cursor.getInt(cursor.getColumnIndex("id"));
		cursor.close();

		ContentValues cv = new ContentValues();
		cv.put("sort_id", result_id);
		db.update("fav", cv, "id=?", new String[] { String.valueOf(result_id) });
	}

	/**
	 * Returns false when the database is closed or the value is already in history, and true after
	 * an insert.
	 */
	public boolean addHistory(ObjHistory history)
	{
		if (!db.isOpen())
			return false;

		Cursor cursor = db.rawQuery("SELECT * FROM history WHERE value = ? ",
				new String[] { String.valueOf(history.value) });

		if (cursor.getCount() > 0)
		{
			cursor.close();
			return false;
		}

		cursor.close();
		cursor = queryTheCursor("SELECT * FROM history", 0);

		int r_id = 0;
		// Once more than MAX_HISTORY (100) rows exist, the first row returned is deleted before the
		// insert: with 101 rows one goes and one comes, so the table stays at 101.
		if (cursor.getCount() > IConstDefine.MAX_HISTORY)
		{
			cursor.moveToFirst();
			r_id = cursor.getInt(cursor.getColumnIndex("id"));
		}
		cursor.close();

		if (r_id != 0)
		{
			db.delete("history", "id=?",
					new String[] { String.valueOf(r_id) });

		}

		db.execSQL("INSERT INTO history VALUES(null,?)",
				new Object[]
				{ history.value });

		return true;
	}

	/**
	 * Rewrites sort_id for every book to its position in the given id list and rebuilds the
	 * in-memory list in that order. For ids [5, 2, 9], book 5 gets 0, book 2 gets 1 and book 9
	 * gets 2. It does nothing when the list length differs from the number of books.
	 */
	public void reorderBooks(List<Integer> newBooksID)
	{
		int sortID = 0;
		if (newBooksID.size() != books.size())
			return;
		ArrayList<ObjBook> newBooks = new ArrayList<ObjBook>();

		for (Integer bookID : newBooksID)
		{
			ObjBook book = findBookWithID(bookID);
			newBooks.add(book);

			ContentValues cv1 = new ContentValues();
			cv1.put("sort_id", sortID++);
			db.update("book", cv1, "id=?", new String[] { Integer.toString(bookID) });
		}

		books.clear();
		for (ObjBook book : newBooks)
		{
			books.add(book);
		}
	}

	/**
	 * Swaps two books' sort_id values in the table and on the in-memory objects. The list order is
	 * not changed. For example, if book 4 has sort_id 0 and book 7 has 3, book 4 becomes 3 and
	 * book 7 becomes 0.
	 */
	public void swapBookSortID(int book1_id, int book2_id)
	{
		int book1_sort_id = queryBook_sortid(book1_id);
		int book2_sort_id = queryBook_sortid(book2_id);

		ContentValues cv1 = new ContentValues();
		cv1.put("sort_id", book2_sort_id);
		db.update("book", cv1, "id=?", new String[] { Integer.toString(book1_id) });

		ContentValues cv2 = new ContentValues();
		cv2.put("sort_id", book1_sort_id);
		db.update("book", cv2, "id=?", new String[] { Integer.toString(book2_id) });

		ObjBook b1 = getBook(book1_id);
		ObjBook b2 = getBook(book2_id);
		b1.sort_id = book2_sort_id;
		b2.sort_id = book1_sort_id;
	}

	/**
	 * Same swap for favourites, in the table only.
	 */
	public void swapFavSortID(int id1, int id2)
	{
		int sort_id1 = queryFav_sortid(id1);
		int sort_id2 = queryFav_sortid(id2);

		ContentValues cv1 = new ContentValues();
		cv1.put("sort_id", sort_id2);
		db.update("fav", cv1, "id=?", new String[] { Integer.toString(id1) });

		ContentValues cv2 = new ContentValues();
		cv2.put("sort_id", sort_id1);
		db.update("fav", cv2, "id=?", new String[] { Integer.toString(id2) });
	}

	/**
	 * Marks the book downloaded in the table only; the in-memory ObjBook keeps its complete value.
	 */
	public void donwloadComplete(int book_id)
	{
		ContentValues cv1 = new ContentValues();
		cv1.put("complete", 1);
		db.update("book", cv1, "id=?", new String[] { Integer.toString(book_id) });
	}

	public void updateSetting(ObjSetting setting)
	{
		ContentValues cv = new ContentValues();
		cv.put("value", setting.value);
		db.update("setting", cv, "key=?", new String[] { String.valueOf(setting.key) });
	}

	/**
	 * Removes the row and then the list entry with the same id, if there is one.
	 */
	public void deleteBook(ObjBook book)
	{
		db.delete("book", "id=?", new String[] { String.valueOf(book.id) });
		synchronized (lock)
		{
			ObjBook objbook = findBookWithID(book.id);
			if (objbook != null)
				books.remove(objbook);
		}
	}

	/**
	 * Books of the deleted category move to category_id 0, so queryBooks then returns them only
	 * when asked for all books.
	 */
	public void deleteCategory(ObjCategory category)
	{
		db.delete("category", "id=?", new String[] { String.valueOf(category.id) });
		ContentValues cv = new ContentValues();
		cv.put("category_id", 0);
		db.update("book", cv, "category_id=?", new String[] { String.valueOf(category.id) });
	}

	/**
	 * Favourites are deleted by their name column, which queryFavs exposes as ObjFav.key.
	 */
	public void deleteFav(ObjFav fav)
	{
		db.delete("fav", "name=?", new String[] { fav.key });
	}

	/**
	 * An id of 0 runs the SQL without arguments; any other id is bound to the single "?"
	 * placeholder. The caller must close the returned cursor.
	 */
	public Cursor queryTheCursor(String sql, int id)
	{
		Cursor c;

		if (id == 0)
			c = db.rawQuery(sql, null);
		else
			c = db.rawQuery(sql, new String[] { String.valueOf(id) });
		return c;
	}

	public int getBooksCount()
	{
		/** 总书籍数量 **/
		return books.size();
	}

	/**
	 * Same lookup as findBookWithID, but it holds the lock while scanning.
	 */
	public ObjBook getBook(int id)
	{
		synchronized (lock)
		{
			for (ObjBook book : books)
			{
				if (book.id == id)
					return book;
			}
			return null;
		}
	}

	/**
	 * Replaces the list with every row in sort_id order. The flags isRemoteBook and isNew are true
	 * only when the stored value is 1. A publish date that fails to parse is left unset and
	 * logged.
	 */
	private void loadAllBooks()
	{
		Log.v(TAG, "Reload all books");
		String sql = "SELECT * FROM book ORDER By sort_id";
		books.clear();
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext())
		{
			ObjBook book = new ObjBook();
			book.id = cursor.getInt(cursor.getColumnIndex("id"));
			book.name = cursor.getString(cursor.getColumnIndex("name"));
			book.category_id = cursor.getInt(cursor.getColumnIndex("category_id"));
			book.sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
			book.serverID = cursor.getString(cursor.getColumnIndex("serverID"));
			book.download_url = cursor.getString(cursor.getColumnIndex("download_url"));
			book.complete = cursor.getInt(cursor.getColumnIndex("complete"));
			book.isRemoteBook = cursor.getInt(cursor.getColumnIndex("isRemoteBook")) == 1;
			book.IAPItemID = cursor.getString(cursor.getColumnIndex("IAPItemID"));
			book.setIsNew(cursor.getInt(cursor.getColumnIndex("isNew")) == 1);
			long val = cursor.getLong(cursor.getColumnIndex("createTime"));
			book.createTime = new Date();
			book.createTime.setTime(val);
			
			SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
			String s = cursor.getString(cursor.getColumnIndex("publishDate"));
			if (s != null)
			{
				try
				{
					book.publishDate = format.parse(s);
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			books.add(book);
		}
		cursor.close();
	}
	
	/**
	 * Returns a new list under the lock, so callers can iterate it while the manager changes
	 * books. category_id 0 returns all books; any other value returns only books in that category.
	 */
	public List<ObjBook> queryBooks(int category_id)
	{
		synchronized (lock)
		{
			Log.v(TAG, "Query books " + books.size());

			if (category_id == 0)
			{
				ArrayList<ObjBook> ret = new ArrayList<ObjBook>();
				for (ObjBook book : books)
				{
					ret.add(book);
				}
				return ret;
			} 
			else
			{
				ArrayList<ObjBook> ret = new ArrayList<ObjBook>();
				for (ObjBook book : books)
				{
					if (book.category_id == category_id)
						ret.add(book);
				}
				return ret;

			}
		}
	}

	/**
	 * Reads sort_id from the table, not from the in-memory list.
	 */
	public int queryBook_sortid(int id)
	{
		int sort_id = 0;
		Cursor cursor = db.rawQuery(
				"SELECT sort_id FROM book WHERE id = ? ",
				new String[] { String.valueOf(id) });
		cursor.moveToFirst();
		sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
		cursor.close();
		return sort_id;
	}

	public int queryFav_sortid(int id)
	{
		int sort_id = 0;
		Cursor cursor = db.rawQuery(
				"SELECT sort_id FROM fav WHERE id = ? ",
				new String[] { String.valueOf(id) });
		cursor.moveToFirst();
		sort_id = cursor.getInt(cursor.getColumnIndex("sort_id"));
		cursor.close();
		return sort_id;
	}

	public List<ObjCategory> queryCatetgories()
	{
		ArrayList<ObjCategory> catetgories = new ArrayList<ObjCategory>();
		ObjCategory category;
		Cursor c = queryTheCursor("SELECT * FROM category", 0);
		while (c.moveToNext())
		{
			category = new ObjCategory();
			category.id = c.getInt(c.getColumnIndex("id"));
			category.name = c.getString(c.getColumnIndex("name"));
			catetgories.add(category);
		}
		c.close();
		return catetgories;
	}

	public List<ObjSetting> querySettings()
	{
		ArrayList<ObjSetting> settings = new ArrayList<ObjSetting>();
		ObjSetting setting;

		Cursor c = queryTheCursor("SELECT * FROM setting", 0);
		while (c.moveToNext())
		{
			setting = new ObjSetting();
			setting.key = c.getString(c.getColumnIndex("key"));
			setting.value = c.getString(c.getColumnIndex("value"));
			settings.add(setting);
		}
		c.close();
		return settings;
	}

	public List<ObjFav> queryFavs()
	{
		ArrayList<ObjFav> favs = new ArrayList<ObjFav>();
		ObjFav fav;

		String sql = "SELECT * FROM fav ORDER By sort_id";
		Cursor c = queryTheCursor(sql, 0);
		while (c.moveToNext())
		{
			fav = new ObjFav();
			fav.key = c.getString(c.getColumnIndex("name"));
			fav.value = c.getString(c.getColumnIndex("value"));
			fav.sort_id = c.getInt(c.getColumnIndex("sort_id"));
			fav.id = c.getInt(c.getColumnIndex("id"));
			favs.add(fav);
		}
		c.close();
		return favs;
	}

	public List<ObjHistory> queryHistory()
	{
		ArrayList<ObjHistory> historys = new ArrayList<ObjHistory>();
		ObjHistory history;

		String sql = "SELECT * FROM history";
		Cursor c = queryTheCursor(sql, 0);
		while (c.moveToNext())
		{
			history = new ObjHistory();
			history.value = c.getString(c.getColumnIndex("value"));
			historys.add(history);
		}
		c.close();
		return historys;
	}

	public void closeDB()
	{
		db.close();
	}

	public void getDbStatu()
	{
	}

	/**
	 * Stores the store price and marks the product valid, for the row whose id equals the SKU.
	 */
	private void updateProduct(SkuDetails sku)
	{
		ContentValues cv = new ContentValues();
		cv.put("price", sku.getPrice());
		cv.put("valid", 1);
		db.update("product", cv, "id=?", new String[] { sku.getSku() });
	}

	/**
	 * Marks the product bought; buyDate is written only when the product carries one.
	 */
	private void updatePurchase(ObjProduct product)
	{
		ContentValues cv = new ContentValues();
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
		cv.put("bought", 1);
		if (product.buyDate != null)
		{
			String buyDate = format.format(product.buyDate);
			cv.put("buyDate", buyDate);
		}
		db.update("product", cv, "id=?", new String[] { product.identifier });
	}

	/**
	 * Only complete is copied onto the matching list entry. The table row gets complete,
	 * IAPItemID, isNew, download_url, category_id, name and publishDate when one is set. For local
	 * books the name is reloaded before it is stored.
	 */
	public void updateBook(ObjBook book)
	{
		for (ObjBook b : books)
		{
			if (b.id == book.id)
			{
				b.complete = book.complete;
				break;
			}
		}

		ContentValues cv = new ContentValues();
		cv.put("complete", book.complete);
		cv.put("IAPItemID", book.IAPItemID);
		cv.put("isNew", book.getIsNew());
		cv.put("download_url", book.download_url);
		cv.put("category_id", book.category_id);
		if (!book.isRemoteBook)
			book.loadLocalBookName(_context);
		cv.put("name", book.name);

		if (book.publishDate != null)
		{
			SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
			String publishDate = format.format(book.publishDate);
			cv.put("publishDate", publishDate);
		}

		db.update("book", cv, "id=?", new String[] { String.valueOf(book.id) });
	}

	private Thread updateFromServerThread = null;

	/**
	 * Runs at most one update thread at a time and returns at once when no server URL is known.
	 * The thread saves the downloaded index as the private BookIndex.xml, which the later
	 * loadLocalBook call reads in place of the bundled asset.
	 */
	public void updateBookFromServer()
	{
		if (serverURL.length() == 0)
		{
			Log.v(TAG, "Server url is empty");
			return;
		}

		if (updateFromServerThread == null)
		{
			updateFromServerThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Log.v(TAG, "Start update from server: " + serverURL);
					// Download
					try (InputStream iStream = nethelper.getFileStream(serverURL))
					{
						// Analyse Return; without an answer the saved index is kept
						if(iStream == null)
						{
							errorCode = ERROR_DOWNLOAD;
							throw new IOException("No book index from " + serverURL);
						}
						//save the server file
						try (FileOutputStream file = _context.openFileOutput("BookIndex.xml",Context.MODE_PRIVATE))
						{
							// The stream is copied in chunks of 1024 bytes until read returns -1.
							// Both streams are closed by try-with-resources even if writing fails.
							byte buffer[] = new byte[1024];
							while(true)
							{
								// read
								int bytes = iStream.read(buffer);
								if(bytes == -1) break;
								file.write(buffer , 0 , bytes );
							}
						}

						// A changed book count after reloading the index triggers
						// MSG_BOOK_UPDATEFROMSERVER; a parse failure reports MSG_SERVER_UPDATEERROR
						// with ERROR_PARSE, other failures MSG_SERVER_UPDATEERROR with errorCode.
						int oldBooks = books.size();
						// Load and add new book if the loading OK 
						if(!loadLocalBook())
						{
							updateFromServerThread = null;
							MessageQueue.get().sendMessage(MessageQueue.MSG_SERVER_UPDATEERROR, null, ERROR_PARSE, 0);
							return;
						}
						
						// Product data is refreshed after parsing so new in-app items from the
						// index are included.
						BookShop.getInstance().updateAllProducts();
						BookShop.getInstance().updateSubscribeProducts();
 
						if (oldBooks != books.size())
						{
							Log.v(TAG, "The new books has been update from server:" + (books.size() - oldBooks));
							 // add books and update
							MessageQueue.get().sendMessage(MessageQueue.MSG_BOOK_UPDATEFROMSERVER, null, 0, 0);
						} 
						
						Log.v(TAG, "Save new bookindex");

					} 
					catch (Exception e)
					{
						e.printStackTrace();
						MessageQueue.get().sendMessage(MessageQueue.MSG_SERVER_UPDATEERROR, null, errorCode, 0);
					}
					// Cleared on success and on exception so a later call can start another
					// update; the parse-failure path clears it before returning.
					updateFromServerThread = null;
				}
			});
			updateFromServerThread.start();
		} 
	}
	
	/**
	 * Deleting the private index makes the next loadLocalBook fall back to the bundled asset; any
	 * failure is ignored.
	 */
	private void deleteServerListFile()
	{
		try
		{
			String file = _context.getFilesDir().getAbsolutePath() +"/BookIndex.xml";
			File f = new File(file);
			f.delete();
		}
		catch(Exception e)
		{
			
		}		
	}

	/**
	 * Restores the URL saved by setServerURL, or an empty string when none was saved.
	 */
	private void loadServerURL()
	{
		SharedPreferences sharedPref = _context.getSharedPreferences(
				"FlipExplorer", Context.MODE_MULTI_PROCESS);

		serverURL = sharedPref.getString("serverURL", "");
	}

	/**
	 * commit writes the preference synchronously, so the URL is stored before this method returns.
	 */
	private void setServerURL(String url)
	{
		serverURL = url;

		SharedPreferences sharedPref = _context.getSharedPreferences(
				"FlipExplorer", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("serverURL", serverURL);
		editor.commit();
	}
}
