/*
 * Shows a dialog where the user enters a book URL, may pick a category, and starts an import.
 * Tapping download strips "/index.html", rejects file URLs, and checks on a worker thread that
 * each required template from the asset file exists remotely, reporting through m_hHandler
 * messages. MSG_DOWNLOAD_START launches DownloadTask, whose background startDownload reads the
 * remote title, inserts the book record and creates its directory, then posts the outcome to
 * mHandler so UI work runs on the dialog's thread. m_bThreadWorking and downloadTask block a
 * second run until onDownloadSucceeded or onDownloadFailed clears them. The category screen
 * replaces the layout and, on back, rebuilds the main screen and keeps the chosen id in
 * newCategoryID.
 */
package com.dorvevo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Selection;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;
import com.dorvevo.db.ObjCategory;
import com.dorvevo.domain.SAXTemplateService;
import com.dorvevo.domain.TemplateDefine;
import com.dorvevo.helper.filehelper;
import com.dorvevo.helper.nethelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectDialog extends Dialog {
	private EditText editText = null;
	private Button downloadButton = null;
	private Button categoryButton = null;
	private Button addButton = null;
	private Button backButton = null;
	private Button guideButton = null;
	
	private ListView listView = null;
	private List<Map<String, Object>> listItems;
	private CheckableListViewAdapter listViewAdapter;

	private ProgressDialog dialog = null;
	private Thread m_tValidateThread = null;
	/**
	 * Set when validation begins; cleared by validation failures and by onDownloadSucceeded and
	 * onDownloadFailed. While it is true the download button only shows a wait message.
	 */
	private boolean m_bThreadWorking = false;

	private DBManager mgr = null;

	private IMainViewSink mainViewSink;
	private IBrowserViewSink browserViewSink;

	/**
	 * URL shown in the edit box; selectCategory saves the typed text here so init can put it back
	 * after the main layout is rebuilt.
	 */
	private String szDownloadUrlString = "";
	/**
	 * Template definitions loaded from assets in onCreate; stays null if loading fails, and then
	 * the validation loop throws and reports MSG_VALIDATION_FAILED.
	 */
	private List<TemplateDefine> templates = null;
	/**
	 * Id returned by addBook, reset to -1 before each insert; the posted success runnable reads it
	 * later on the dialog's thread.
	 */
	private int newBook_id = -1;

	private DownloadTask downloadTask;

	private Map<String, Object> categoryMap = null;

	/**
	 * Passed to the new ObjBook; it starts at 0 and changes only when a category row is selected
	 * before going back from the category screen.
	 */
	private int newCategoryID = 0;

	/**
	 * Created with the dialog, so its posts run on the thread that built the dialog; startDownload
	 * uses it to reach the views from the background task.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Message codes: MSG_VALIDATION_START verifying, MSG_VALIDATION_END reset label,
	 * MSG_VALIDATION_FAILED invalid URL, MSG_DOWNLOAD_START validation passed, MSG_DOWNLOAD_SUCCESS
	 * finished (book id in arg1), MSG_DOWNLOADING progress (arg1, arg2). Handled on the thread that
	 * created the dialog, so touching the views here is allowed.
	 */
	Handler m_hHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case IConstDefine.MSG_VALIDATION_START:
				downloadButton.setText("Verifying...");
				break;
			case IConstDefine.MSG_VALIDATION_END:
				downloadButton.setText("Start Download");
				break;
			case IConstDefine.MSG_VALIDATION_FAILED:
				downloadButton.setText("Start Download");
				Toast.makeText(getContext(),
						"Invalid URL， please check it.", Toast.LENGTH_LONG)
						.show();
				break;
			case IConstDefine.MSG_DOWNLOAD_START:
				// The null check keeps a repeated start message from launching a second task while
				// one exists.
				if(downloadTask==null)
				{
					downloadButton.setText("Downloading...");
					downloadTask = new DownloadTask();
					downloadTask.execute();
					downloadTask.dialog = SelectDialog.this;
				}
				break;
			case IConstDefine.MSG_DOWNLOAD_SUCCESS:
				downloadButton.setText("Start Download");
				if (mainViewSink != null) {
					mainViewSink.OnNewBookDownloaded(msg.arg1);
				}

				if (browserViewSink != null) {
					browserViewSink.OnNewBookDownloaded(msg.arg1);
				}
				Toast.makeText(getContext(), "Download success!",
						Toast.LENGTH_LONG).show();

				break;
			case IConstDefine.MSG_DOWNLOADING:
				if (mainViewSink != null) {
					mainViewSink.OnDownloadProgress(msg.arg1, msg.arg2);
				}
				break;
			default:
				break;
			}

		}
	};
		
	/**
	 * Runs on the dialog's thread after the record and directory exist: closes the dialog, gives
	 * both sinks the new book id, and clears the task and flag so a later download can start.
	 */
	private void onDownloadSucceeded(int bookid) {
		closeDialog();

		if (mainViewSink != null) {
			mainViewSink.OnNewBookDownloadStart(bookid);
		}

		if (browserViewSink != null) {
			browserViewSink.OnNewBookDownloadStart(bookid);
		}
		
		downloadTask=null;
		m_bThreadWorking=false;
	}

	private void onDownloadFailed() {
		downloadButton.setText("Start Download");
		downloadTask=null;
		m_bThreadWorking=false;
	}

	/**
	 * Runs startDownload off the UI thread; its return value is dropped, and results reach the UI
	 * through the runnables startDownload posts.
	 */
	class DownloadTask extends AsyncTask<Void, Void, Void>
	{

		public SelectDialog dialog;

		@Override
		protected Void doInBackground(Void... params) {
			startDownload();
			return null;
		}		

	}


	private Runnable downloadFileRunnable = new Runnable() {
		public void run() {

		}
	};

	/*-------------------------------------------------
	 * Dialog operations
	 * -----------------------------------------------*/
	private void closeDialog() {
		dismiss();
		// add anything to do here, like destroy something created in this
		// dialog.
	}

	/**
	 * Returns true only when both the book record and its directory were created. A read or parse
	 * failure of the remote bookinfo.xml posts the invalid URL message and returns false; with mgr
	 * null it returns false without posting anything.
	 */
	private boolean startDownload() {	
		
		boolean ret=false;
		
		if (mgr != null) {
			
			String title;

			// Example: the entered base host/book is read as host/book/data/bookinfo.xml.
			try (InputStream is = nethelper
						.getFileStream(editText.getText() + "/data/bookinfo.xml")) {
				title = SAXTemplateService.readTitle(is);										
				
			} catch (Exception e) {
				e.printStackTrace();
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						
						Toast.makeText(getContext(),
								"Invalid URL， please check it.", Toast.LENGTH_LONG).show();
						onDownloadFailed();
						
					}
				});
				
				return ret;
			}

			newBook_id = -1;
			
			ObjBook newBook = new ObjBook(title, 0, newCategoryID,
					editText.getText().toString(), 0);

			newBook_id = mgr.addBook(newBook);
						
			// addBook answers -1 when the book cannot be added, which is reported to the user as
			// an existing book.
			if (-1 == newBook_id) {
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {

						Toast.makeText(getContext(),
								"Sorry, the book existed!", Toast.LENGTH_LONG).show();
						onDownloadFailed();
						
					}
				});
					
				
			} else {
				// The directory is named by the new id; if it cannot be made, the record just
				// added is deleted so no book is left without its directory.
				if (!filehelper.make_book_dir(String.valueOf(newBook_id))) {
					mgr.deleteBook(newBook);
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							onDownloadFailed();
						}
					});
				} else {
					
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							onDownloadSucceeded(newBook_id);				
							
						}
					});
					
					ret=true;
				}
			}

		}
		
		return ret;
	}

	/*-------------------------------------------------
	 * Dialog Constroctions
	 * -----------------------------------------------*/
	public SelectDialog(Context context) {
		super(context);

	}

	public SelectDialog(Context context, int theme, String url, DBManager mgr) {
		super(context, theme);
		szDownloadUrlString = url;
		this.mgr = mgr;
	}

	public void SetMainViewSink(IMainViewSink sink) {
		mainViewSink = sink;
	}

	public void SetBrowserViewSink(IBrowserViewSink sink) {
		browserViewSink = sink;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard hidden when the dialog opens, even though the screen has an edit
		// box.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// try-with-resources closes the asset stream; a parse error is caught inside, so only an
		// error opening the asset reaches the outer catch.
		try (InputStream is = getContext().getResources().getAssets().open(
					"TemplateDefine.plist.xml")) {
			try {
				templates = SAXTemplateService.readXml(is);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		init();
	}

	/**
	 * Builds the main screen; the category screen's back button calls it again, so each binding
	 * here is redone on fresh views.
	 */
	private void init() {
		setContentView(R.layout.slt_cnt);
		BindEditText();
		BindDownloadButton();
		BindCategoryButton();
		BindCloseDialogButton();
		BindGuide();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		System.out.println("on restore instance");
	}

	private void BindGuide() {
		guideButton = (Button) findViewById(R.id.btnGuide);
		if (guideButton != null) {
			guideButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://docs.example/tutorials/transfertoandroid.html"));
					getContext().startActivity(intent);
				}

			});
		}
	}

	private void BindCloseDialogButton() {
		backButton = (Button) findViewById(R.id.backbutton);
		if (backButton != null) {
			backButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeDialog();
				}
			});
		}
	}

	/**
	 * Saves the typed URL first, because setContentView drops the edit box and init later restores
	 * the text from szDownloadUrlString.
	 */
	private void selectCategory() {
		szDownloadUrlString = editText.getText().toString();
		setContentView(R.layout.slt_cnt_category);
		listView = (ListView) findViewById(R.id.allcategory_list);

		listItems = getListItems();
		listViewAdapter = new CheckableListViewAdapter(getContext(), listItems,
				R.layout.item_category_check);
		listView.setAdapter(listViewAdapter);

		BindAddButton();
		BindBackButton();
	}

	private void BindCategoryButton() {
		categoryButton = (Button) findViewById(R.id.btnSltCategory);
		categoryButton
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectCategory();
					}
				});
	}

	private void BindEditText() {
		
		editText = (EditText) findViewById(R.id.editText1);
		editText.setText(szDownloadUrlString);
		
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// Moves the cursor to the end of the URL whenever focus changes.
				Selection.setSelection(editText.getText(), editText.length());
				
			}
		});
		
	}

	private void BindDownloadButton() {

		downloadButton = (Button) findViewById(R.id.btnSltDownload);
		downloadButton
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
            // replace removes every "/index.html" in the text, so host/book/index.html becomes
            // host/book, the base that template and bookinfo paths are appended to.
            String delSuffixString=editText.getText().toString().replace("/index.html","");
						
	          editText.setText(delSuffixString);
						
						if (editText.getText().toString().indexOf("file://")!=-1) {
							Toast.makeText(getContext(),
									"Local file cannot be downloaded.",
									Toast.LENGTH_LONG).show();
							
						}else if (m_bThreadWorking) {
							Toast.makeText(getContext(),
									"Book downloading，just a moment please.",
									Toast.LENGTH_LONG).show();
						} else {
							// Set before the thread starts so a second tap during validation or
							// download gets the wait toast.
							m_bThreadWorking = true;

							// verify that every required template file exists at the URL before downloading
							m_tValidateThread = new Thread(new Runnable() {
								public void run() {
									try {
										m_hHandler.obtainMessage(IConstDefine.MSG_VALIDATION_START)
												.sendToTarget();
										// Only required templates are checked. The first missing
										// one stops validation with MSG_VALIDATION_FAILED.
										for (TemplateDefine template : templates) {
											if (template.getRequire()) {
												if (!nethelper.isRemoteFileExists(
														editText.getText() + "/" + template.getName()))
												{
													m_hHandler.obtainMessage(IConstDefine.MSG_VALIDATION_FAILED)
													.sendToTarget();
													// On failure the flag is cleared here; on success it
													// stays set until the download result clears it.
													m_bThreadWorking = false;
													return;
												}
											}
										}										
										m_hHandler.obtainMessage(IConstDefine.MSG_DOWNLOAD_START).sendToTarget();
									} catch (Exception e) {
										e.printStackTrace();
										m_hHandler.obtainMessage(IConstDefine.MSG_VALIDATION_FAILED).sendToTarget();
										m_bThreadWorking = false;
									}
								}
							});
							m_tValidateThread.start();
						}
					}
				});
	}

	private void BindAddButton() {
		addButton = (Button) findViewById(R.id.addbutton);
		addButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDialog();
			}
		});
	}

	private void BindBackButton() {
		backButton = (Button) findViewById(R.id.backbutton);
		backButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The selection is read before init replaces the layout. If nothing is selected,
				// the label stays as the new layout has it and newCategoryID keeps its earlier
				// value.
				categoryMap = listViewAdapter.getSelectItem();

				init();

				if (categoryMap != null) {
					TextView categoryview = (TextView) findViewById(R.id.textCategory);
					categoryview.setText("Category:    "
							+ categoryMap.get("title"));
					newCategoryID = (Integer) categoryMap.get("id");
				}
			}
		});
	}

	/**
	 * Add passes the typed name to addCategory, which inserts it and refreshes the picker list.
	 */
	private void showAddDialog() {
		final EditText editText = new EditText(getContext());
		new AlertDialog.Builder(getContext())
				.setTitle("please input category name:").setView(editText)
				.setPositiveButton("Add", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						addCategory(editText);
						dialog.dismiss();
					}
				}).setNegativeButton("Cancel",

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * Rebuilds the rows and adapter after inserting so the new category appears; earlier checks
	 * are lost because every rebuilt row starts unchecked.
	 */
	private void addCategory(EditText editText) {
		ObjCategory objCategory = new ObjCategory();
		objCategory.name = editText.getText().toString();
		mgr.addCategory(objCategory);
		listView = (ListView) findViewById(R.id.allcategory_list);
		listItems = getListItems();
		listViewAdapter = new CheckableListViewAdapter(getContext(), listItems,
				R.layout.item_category_check);
		listView.setAdapter(listViewAdapter);
	}

	/* ---------------------------------------------------
	 * general method
	 * -------------------------------------------------*/

	private List<Map<String, Object>> getListItems() {
		// Picker rows hold one entry per database category, all unchecked and with no All Category
		// row; the list is empty when mgr is null.
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		if (mgr != null) {
			List<ObjCategory> categories = mgr.queryCatetgories();
			for (int i = 0; i < categories.size(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("check", false);
				map.put("title", categories.get(i).name);
				map.put("id", categories.get(i).id);
				map.put("image", R.drawable.delete);
				listItems.add(map);
			}
		}

		return listItems;

	}



}
