/*
 * Downloads one book's files from a base URL into a per-book folder under the configured media
 * path, and reports progress through a Handler and the shared MessageQueue. run() keeps a fixed
 * order: pages.xml and a first-page thumbnail, then the template list, then the logo, menu and
 * background named in bookinfo.xml, then the asset lists from hotlinks.xml, buttons.xml,
 * videos.xml and sounds.xml, then each page's images, and last the listed buttons, sounds, videos
 * and links. Every name that becomes part of a local path goes through isInsideBook first. The
 * ObjBook's isDownloading and complete flags are the state shared with message receivers. Most
 * failures post MSG_DOWNLOAD_FAILED and return, while reaching the end records completion in
 * DBManager.
 */
package com.dorvevo;

import android.os.Handler;
import android.os.Message;

import com.dorvevo.db.DBManager;
import com.dorvevo.db.ObjBook;
import com.dorvevo.domain.PageTemplateDefine;
import com.dorvevo.domain.SAXTemplateService;
import com.dorvevo.domain.TemplateDefine;
import com.dorvevo.helper.filehelper;
import com.dorvevo.helper.nethelper;
import com.dorvevo.util.BitmapUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runnable that downloads a book into mediaPath() + book_id. It posts MSG_DOWNLOADING with
 * progress in arg2 and the book in obj, MSG_DOWNLOAD_SUCCESS when done, and MSG_DOWNLOAD_FAILED
 * with an error code in arg2 on failure. Files already on disk are skipped, so running it again
 * resumes an unfinished download.
 */
public class BookDownloadThread implements Runnable {

	/**
	 * Used as the folder name under mediaPath() and as arg1 of every Handler message.
	 */
	private int book_id;
	/**
	 * Iterated first, and its size is part of the progress divisor in the later loops.
	 */
	private List<TemplateDefine> templates = null;
	/**
	 * Base address; every remote file is fetched as urlString + "/" + a relative name.
	 */
	private String urlString = null;
	/**
	 * Only used once, after every step has succeeded, to record completion.
	 */
	private DBManager mgr = null;
	private Handler m_hHandler;
	/**
	 * Mutated here (isDownloading, complete) and passed as msg.obj, so receivers see the same
	 * instance.
	 */
	private ObjBook book;

	/**
	 * Only stores the references; nothing is fetched or written until run() executes.
	 */
	public BookDownloadThread(ObjBook book, int bookid, String urlString,
			List<TemplateDefine> templates, DBManager mgr, Handler hHandler) {
		this.book_id = bookid;
		this.templates = templates;
		this.urlString = urlString;
		this.mgr = mgr;
		this.m_hHandler = hHandler;
		this.book = book;

	}

	/**
	 * Clears the downloading flag before posting MSG_DOWNLOAD_FAILED, so a receiver of the failure sees the book
	 * as no longer downloading.
	 */
	private void downloadFailed(int result) {
		book.isDownloading = false;
		m_hHandler.obtainMessage(IConstDefine.MSG_DOWNLOAD_FAILED, book_id, result).sendToTarget();
	}

	/**
	 * Resolves both the book folder and the candidate through getCanonicalFile, so ".." segments
	 * and symlinks are collapsed before comparing. Appending File.separator makes folder 12 not
	 * accept a sibling such as 123. For book 12 and name "../13/x", the target resolves into
	 * folder 13 and the result is false. An empty name resolves to the folder itself and is also
	 * rejected. An IOException counts as outside, so the caller skips the entry.
	 */
	private boolean isInsideBook(String name) {
		try {
			File base = new File(SystemConfig.getInstance().mediaPath()
					+ book_id).getCanonicalFile();
			File target = new File(SystemConfig.getInstance().mediaPath()
					+ book_id + "/" + name).getCanonicalFile();
			return target.getPath().startsWith(
					base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void run() {
		// Set before MSG_BOOK_BEGINDOWNLOAD is sent, so listeners see the book as downloading when
		// they receive it.
		book.isDownloading = true;

		MessageQueue.get().sendMessage(MessageQueue.MSG_BOOK_BEGINDOWNLOAD, book, 0, 0);

		// downloading pages.xml
		int cntPercent = 0;
		// percent counts finished items across all loops, and cntPercent gathers the other item
		// counts that join templates.size() in the later progress divisor.
		int percent = 0;
		InputStream iStream = null;
		List<PageTemplateDefine> pages = null;

		try {
			// pages.xml has no existence check, so it is fetched and rewritten on every run.
			iStream = nethelper.getFileStream(urlString + "/data/pages.xml");

		} catch (Exception e) {

			e.printStackTrace();
			downloadFailed(IConstDefine.FILE_ERROR_NODATA);
			return;
		}

		// A null stream skips this whole block without failing: pages stays null, so no first-page
		// thumbnail is fetched and the page loop later does nothing.
		if (iStream != null) {
			int result = filehelper.writeToSDfromInput(
					SystemConfig.getInstance().mediaPath() + book_id
							+ "/data/pages.xml", iStream);
			// The writer's non-zero return code is passed through unchanged as arg2 of
			// MSG_DOWNLOAD_FAILED.
			if (result != 0) {
				downloadFailed(result);
				return;
			}

			// reading pages.xml
			try {
				// Only FileNotFoundException is mapped to FILE_ERROR_PARSE here; how readPages
				// reports malformed XML depends on SAXTemplateService.
				pages = SAXTemplateService.readPages(new FileInputStream(
						SystemConfig.getInstance().mediaPath() + book_id
								+ "/data/pages.xml"));
			} catch (FileNotFoundException e) {
				System.out.println("error hashCode:" + e.hashCode());
				e.printStackTrace();
				downloadFailed(IConstDefine.FILE_ERROR_PARSE);
				return;
			}

			// firstpage.jpg is saved from the first page's thumb URL, only when the page list is
			// non-empty and the file is not already present.
			if (pages != null && pages.size() > 0)
				if (!filehelper.isFileExist(SystemConfig.getInstance()
						.mediaPath() + book_id + "/firstpage.jpg")) {
					try {
						iStream = nethelper.getFileStream(urlString + "/"
								+ pages.get(0).getThumb());

					} catch (Exception e) {

						e.printStackTrace();
						downloadFailed(IConstDefine.FILE_ERROR_NODATA);
						return;
					}
					if (iStream != null) {

						result = filehelper
								.writeToSDfromInput(SystemConfig.getInstance()
										.mediaPath() + book_id + "/firstpage.jpg",
										iStream);
						if (result != 0) {
							downloadFailed(result);
							return;
						}
					}
				}

		}
		// downloading templates
		Iterator<TemplateDefine> it = this.templates.iterator();
		while (it.hasNext()) {
			// Thread.interrupted() clears the flag and the run returns quietly: no failure message
			// is posted and isDownloading stays true.
			if (Thread.interrupted()) {
				return;
			}
			TemplateDefine templateDefine = it.next();
			// Names resolving outside the book folder are skipped without advancing percent.
			if (!isInsideBook(templateDefine.getName())) {
				continue;
			}
			try {
				String downloadurl = urlString + "/" + templateDefine.getName();
				if (!filehelper
						.isFileExist(SystemConfig.getInstance().mediaPath()
								+ book_id + "/" + templateDefine.getName())) {
					iStream = nethelper.getFileStream(downloadurl);

					// A null stream is only logged below; the template still counts toward
					// progress.
					if (iStream != null) {
						int result = filehelper
								.writeToSDfromInput(
										SystemConfig.getInstance().mediaPath()
												+ book_id + "/"
												+ templateDefine.getName(),
										iStream);
						// only required templates abort the download
						if (result != 0) {
							// A failed write of an optional template is ignored and progress still
							// advances past it.
							if (templateDefine.getRequire()) {
								downloadFailed(result);
								return;
							}
						}
					} else {
						System.out.println("~~~~~~~~~~~~~ error: "
								+ downloadurl);
					}
				} else {
					System.out.println(SystemConfig.getInstance().mediaPath()
							+ book_id + "/" + templateDefine.getName()
							+ "    @@@@@ alreay exist");
				}
				// During this loop progress is percent * 100 / 200; after 50 templates that is
				// 5000 / 200 = 25.
				percent += 1;

				Message msg = m_hHandler.obtainMessage(IConstDefine.MSG_DOWNLOADING, book_id,
						(percent * 100) / 200);
				msg.obj = book;
				msg.sendToTarget();

			} catch (Exception e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
				book.isDownloading = false;
				m_hHandler.obtainMessage(IConstDefine.MSG_DOWNLOAD_FAILED, book_id, IConstDefine.FILE_ERROR_NODATA).sendToTarget();
				return;
			}
		}

		// Checked again here so an interrupt after the last template stops before bookinfo.xml is
		// read.
		if (Thread.interrupted()) {
			return;
		}
		InputStream _iStream = null;
		/*
		 * bookinfo.xml
		 */
		{
			String szLogo = null;
			try {
				// bookinfo.xml is opened afresh for the logo, the menu and the background, because
				// each SAX read consumes its stream. A missing or unreadable bookinfo.xml fails
				// the download with FILE_ERROR_NODATA.
				_iStream = new FileInputStream(
						SystemConfig.getInstance().mediaPath() + book_id
								+ "/data/bookinfo.xml");
				szLogo = SAXTemplateService.readLogo(_iStream);
			} catch (Exception e) {
				e.printStackTrace();
				downloadFailed(IConstDefine.FILE_ERROR_NODATA);
				return;
			}

			// cntPercent grows whenever readLogo returns non-null, even when the file already
			// exists or the name is empty, so progress counts the entry either way.
			if (szLogo != null) {

				// The existence, non-empty and inside-book checks must all pass before anything is
				// fetched; an empty name would otherwise point at the book folder itself.
				if (!filehelper
						.isFileExist(SystemConfig.getInstance().mediaPath()
								+ "" + book_id + "/" + szLogo)
						&& !szLogo.equals("")
						&& isInsideBook(szLogo)) {
					try {
						_iStream = nethelper.getFileStream(urlString + "/"
								+ szLogo);

					} catch (Exception e) {
						e.printStackTrace();
						downloadFailed(IConstDefine.FILE_ERROR_NODATA);
						return;
					}
					if (_iStream != null) {
						int result = filehelper
								.writeToSDfromInput(SystemConfig.getInstance()
										.mediaPath() + "" + book_id + "/"
										+ szLogo, _iStream);
						if (result != 0) {
							downloadFailed(result);
							return;
						}
					}
				}
				cntPercent++;
			}
		}
		/*
		 * bookinfo.xml
		 */
		{
			String szMenu = null;
			try {
				_iStream = new FileInputStream(
						SystemConfig.getInstance().mediaPath() + book_id
								+ "/data/bookinfo.xml");
				szMenu = SAXTemplateService.readMenu(_iStream);
			} catch (Exception e) {
				e.printStackTrace();
				downloadFailed(IConstDefine.FILE_ERROR_NODATA);
				return;
			}

			// Same rules as the logo: a non-null menu name adds one to cntPercent whether or not
			// it is downloaded.
			if (szMenu != null) {

				if (!filehelper
						.isFileExist(SystemConfig.getInstance().mediaPath()
								+ "" + book_id + "/" + szMenu)
						&& !szMenu.equals("")
						&& isInsideBook(szMenu)) {
					try {
						_iStream = nethelper.getFileStream(urlString + "/"
								+ szMenu);

					} catch (Exception e) {
						e.printStackTrace();
						downloadFailed(IConstDefine.FILE_ERROR_NODATA);
						return;
					}
					if (_iStream != null) {
						int result = filehelper
								.writeToSDfromInput(SystemConfig.getInstance()
										.mediaPath() + "" + book_id + "/"
										+ szMenu, _iStream);
						if (result != 0) {
							downloadFailed(result);
							return;
						}
					}
				}
				cntPercent++;
			}
		}
		/*
		 * bookinfo.xml
		 */
		{
			String szBgImage = null;
			try {
				_iStream = new FileInputStream(
						SystemConfig.getInstance().mediaPath() + book_id
								+ "/data/bookinfo.xml");
				szBgImage = SAXTemplateService.readBgImage(_iStream);
			} catch (Exception e) {
				e.printStackTrace();
				downloadFailed(IConstDefine.FILE_ERROR_NODATA);
				return;
			}

			// Same rules again for the background image named in bookinfo.xml.
			if (szBgImage != null) {

				if (!filehelper
						.isFileExist(SystemConfig.getInstance().mediaPath()
								+ "" + book_id + "/" + szBgImage)
						&& !szBgImage.equals("")
						&& isInsideBook(szBgImage)) {
					try {
						_iStream = nethelper.getFileStream(urlString + "/"
								+ szBgImage);

					} catch (Exception e) {
						e.printStackTrace();
						downloadFailed(IConstDefine.FILE_ERROR_NODATA);
						return;
					}
					if (_iStream != null) {
						int result = filehelper
								.writeToSDfromInput(SystemConfig.getInstance()
										.mediaPath() + "" + book_id + "/"
										+ szBgImage, _iStream);
						if (result != 0) {
							downloadFailed(result);
							return;
						}
					}
				}
				cntPercent++;
			}
		}
		// Starting with empty lists means a missing asset XML file adds zero items instead of
		// leaving a null.
		ArrayList<String> buttonList = new ArrayList<String>();
		ArrayList<String> videoList = new ArrayList<String>();
		ArrayList<String> soundList = new ArrayList<String>();
		ArrayList<String> linkList = new ArrayList<String>();
		// Hotlinks
		{
			// A read error in hotlinks.xml fails the whole download, unlike the three lists below.
			try {
				if (filehelper.isFileExist(SystemConfig.getInstance()
						.mediaPath() + book_id + "/data/hotlinks.xml")) {
					_iStream = new FileInputStream(SystemConfig.getInstance()
							.mediaPath() + book_id + "/data/hotlinks.xml");
					linkList = (ArrayList<String>) SAXTemplateService
							.readHotlinks(_iStream);
				}
			} catch (Exception e) {
				e.printStackTrace();
				downloadFailed(IConstDefine.FILE_ERROR_NODATA);
				return;
			}
		}
		// Buttons
		{
			try {
				if (filehelper.isFileExist(SystemConfig.getInstance()
						.mediaPath() + book_id + "/data/buttons.xml")) {
					_iStream = new FileInputStream(SystemConfig.getInstance()
							.mediaPath() + book_id + "/data/buttons.xml");
					buttonList = (ArrayList<String>) SAXTemplateService
							.readButtons(_iStream);
				}
			} catch (Exception e) {
				// Only printed; buttonList keeps its earlier value and the download goes on.
				e.printStackTrace();
			}
		}
		// Video
		{
			try {
				if (filehelper.isFileExist(SystemConfig.getInstance()
						.mediaPath() + book_id + "/data/videos.xml")) {
					_iStream = new FileInputStream(SystemConfig.getInstance()
							.mediaPath() + book_id + "/data/videos.xml");
					videoList = (ArrayList<String>) SAXTemplateService
							.readVideos(_iStream);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Sound

		{
			try {
				if (filehelper.isFileExist(SystemConfig.getInstance()
						.mediaPath() + book_id + "/data/sounds.xml")) {
					_iStream = new FileInputStream(SystemConfig.getInstance()
							.mediaPath() + book_id + "/data/sounds.xml");
					soundList = (ArrayList<String>) SAXTemplateService
							.readSounds(_iStream);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The null checks cover readers that return null; the cast above keeps whatever the reader
		// returned.
		if (buttonList != null)
			cntPercent += buttonList.size();
		if (videoList != null)
			cntPercent += videoList.size();
		if (soundList != null)
			cntPercent += soundList.size();
		if (linkList != null)
			cntPercent += linkList.size();
		// Each page adds one to the divisor, though up to four files (page, medium, source, thumb)
		// are fetched per page. With 10 templates, 3 bookinfo entries, 20 pages and 5 buttons, the
		// divisor is 10 + 28 = 38.
		if (pages != null)
			cntPercent += pages.size();

		if (pages != null) {

			Iterator<PageTemplateDefine> it1 = pages.iterator();
			while (it1.hasNext()) {
				PageTemplateDefine page = it1.next();
				// Null entries are skipped before the interrupt check and add no progress.
				if (page == null) {
					continue;
				}
				if (Thread.interrupted()) {
					return;
				}
				try {
					String szPage = page.getSource();
					// The test is > 0, so a match at index 0 is left alone. For source
					// "files/vector/p1.swf" this gives "files/vector/p1.jpg", then the next step
					// gives "files/pages/p1.jpg".
					if (szPage.indexOf(".swf") > 0)
						szPage = szPage.replace(".swf", ".jpg");

					if (szPage.indexOf("vector") > 0)
						szPage = szPage.replace("vector", "pages");

					// The rewritten name, not the original source, decides the local path of the
					// full-size page image.
					if (isInsideBook(szPage) && !filehelper
							.isFileExist(SystemConfig.getInstance().mediaPath()
									+ "" + book_id + "/" + szPage)) {
						iStream = nethelper.getFileStream(urlString + "/"
								+ szPage);
						if (iStream != null) {
							System.out.println("downloading......");
							String wmPath = SystemConfig.getInstance()
									.mediaPath() + "" + book_id + "/" + szPage;
							int result = filehelper.writeToSDfromInput(
									wmPath, iStream);
							if (result != 0) {
								downloadFailed(result);
								return;
							} else {
								// watermark the first ten pages
								if (pages.indexOf(page) < 10) {
									// Watermarking happens only right after a fresh write, so
									// files skipped on a resumed run are not watermarked twice.
									BitmapUtil.AddWaterMask(wmPath);
								}
							}

						}
					}
					// The medium image path comes from replacing "pages" with "medium", so
					// "files/pages/p1.jpg" becomes "files/medium/p1.jpg". Every occurrence is
					// replaced, including any inside the file name.
					if (isInsideBook(szPage.replace("pages", "medium")) && !filehelper
							.isFileExist(SystemConfig.getInstance().mediaPath()
									+ "" + book_id + "/"
									+ szPage.replace("pages", "medium"))) {
						iStream = nethelper.getFileStream(urlString + "/"
								+ szPage.replace("pages", "medium"));
						if (iStream != null) {
							System.out.println("downloading......");
							String wmPath = SystemConfig.getInstance()
									.mediaPath()
									+ ""
									+ book_id
									+ "/"
									+ szPage.replace("pages", "medium");
							int result = filehelper.writeToSDfromInput(wmPath, iStream);
							if (result != 0) {
								downloadFailed(result);
								return;
							} else {
								// Same position test as the full-size image: indexOf returns the
								// first element equal to page, and positions 0 to 9 get the mark.
								if (pages.indexOf(page) < 10) {
									BitmapUtil.AddWaterMask(wmPath);
								}
							}
						}
					}
					// The unmodified source name is fetched too, so a page listed as
					// "files/vector/p1.swf" also stores that file.
					if (isInsideBook(page.getSource()) && !filehelper
							.isFileExist(SystemConfig.getInstance().mediaPath()
									+ "" + book_id + "/" + page.getSource())) {
						iStream = nethelper.getFileStream(urlString + "/"
								+ page.getSource());
						if (iStream != null) {
							System.out.println("downloading......");
							int result = filehelper.writeToSDfromInput(
									SystemConfig.getInstance().mediaPath() + ""
											+ book_id + "/"
											+ page.getSource(), iStream);
							if (result != 0) {
								downloadFailed(result);
								return;
							}
						}
					}
					// The thumb name is used as given, with no rewriting.
					if (isInsideBook(page.getThumb()) && !filehelper
							.isFileExist(SystemConfig.getInstance().mediaPath()
									+ "" + book_id + "/" + page.getThumb())) {
						iStream = nethelper.getFileStream(urlString + "/"
								+ page.getThumb());
						if (iStream != null) {
							int result = filehelper.writeToSDfromInput(
									SystemConfig.getInstance().mediaPath() + ""
											+ book_id + "/"
											+ page.getThumb(), iStream);
							if (result != 0) {
								downloadFailed(result);
								return;
							}
						}
					}

					// Continues the count from the template loop; with the 38-item example, the
					// first page gives 11 * 100 / 38 = 28.
					percent += 1;

					Message msg = m_hHandler.obtainMessage(IConstDefine.MSG_DOWNLOADING, book_id,
							(percent * 100) / (this.templates.size() + cntPercent));
					msg.obj = book;
					msg.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					downloadFailed(IConstDefine.FILE_ERROR_NODATA);
					return;
				}

			}
		}

		// buttons.xml
		if (buttonList != null) {
			// Progress messages in this loop are sent only for names that are actually fetched.
			Iterator<String> it2 = buttonList.iterator();
			while (it2.hasNext()) {
				String name = it2.next();
				if (name == null) {
					continue;
				}
				if (Thread.interrupted()) {
					return;
				}
				System.out.println("downloading......." + name);
				try {
					if (isInsideBook(name) && !filehelper.isFileExist(SystemConfig.getInstance()
							.mediaPath() + "" + book_id + "/" + name)) {
						iStream = nethelper
								.getFileStream(urlString + "/" + name);
						if (iStream != null) {
							int result = filehelper.writeToSDfromInput(
									SystemConfig.getInstance().mediaPath() + ""
											+ book_id + "/" + name, iStream);
							if (result != 0) {
								downloadFailed(result);
								return;
							}
						} else {
							System.out.println(name + " is null");
						}
						// Unlike the sound, video and link loops, percent advances only inside the
						// download branch, so already present buttons add nothing.
						percent += 1;
	
						Message msg = m_hHandler.obtainMessage(IConstDefine.MSG_DOWNLOADING, book_id,
								(percent * 100) / (this.templates.size() + cntPercent));
						msg.obj = book;
						msg.sendToTarget();
					}

				} catch (Exception e) {
					e.printStackTrace();
					downloadFailed(IConstDefine.FILE_ERROR_NODATA);
					return;
				}
			}

		}

		if (soundList != null) {
			Iterator<String> it2 = soundList.iterator();
			while (it2.hasNext()) {
				String name = it2.next();
				if (name == null) {
					continue;
				}
				if (Thread.interrupted()) {
					return;
				}
				try {
					if (isInsideBook(name) && !filehelper.isFileExist(SystemConfig.getInstance()
							.mediaPath() + "" + book_id + "/" + name)) {
						iStream = nethelper
								.getFileStream(urlString + "/" + name);
						if (iStream != null) {
							int result = filehelper.writeToSDfromInput(
									SystemConfig.getInstance().mediaPath() + ""
											+ book_id + "/" + name, iStream);
							if (result != 0) {
								downloadFailed(result);
								return;
							}
						}
					}

					// percent advances for every non-null sound name, whether it was downloaded,
					// skipped as present or rejected by isInsideBook.
					percent += 1;

					Message msg = m_hHandler.obtainMessage(IConstDefine.MSG_DOWNLOADING, book_id,
							(percent * 100) / (this.templates.size() + cntPercent));
					msg.obj = book;
					msg.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					downloadFailed(IConstDefine.FILE_ERROR_NODATA);
					return;
				}
			}
		}
		if (videoList != null) {
			Iterator<String> it2 = videoList.iterator();
			while (it2.hasNext()) {
				String name = it2.next();
				if (name == null) {
					continue;
				}
				if (Thread.interrupted()) {
					return;
				}
				try {
					if (isInsideBook(name) && !filehelper.isFileExist(SystemConfig.getInstance()
							.mediaPath() + "" + book_id + "/" + name)) {
						iStream = nethelper
								.getFileStream(urlString + "/" + name);
						if (iStream != null) {
							int result = filehelper.writeToSDfromInput(
									SystemConfig.getInstance().mediaPath() + ""
											+ book_id + "/" + name, iStream);
							if (result != 0) {
								downloadFailed(result);
								return;
							}
						}
					}

					// Same counting as the sound loop.
					percent += 1;

					Message msg = m_hHandler.obtainMessage(IConstDefine.MSG_DOWNLOADING, book_id,
							(percent * 100) / (this.templates.size() + cntPercent));
					msg.obj = book;
					msg.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					downloadFailed(IConstDefine.FILE_ERROR_NODATA);
					return;
				}
			}
		}
		if (linkList != null) {
			Iterator<String> it2 = linkList.iterator();
			while (it2.hasNext()) {
				String name = it2.next();
				if (name == null) {
					continue;
				}
				if (Thread.interrupted()) {
					return;
				}
				try {
					if (isInsideBook(name) && !filehelper.isFileExist(SystemConfig.getInstance()
							.mediaPath() + "" + book_id + "/" + name)) {
						iStream = nethelper
								.getFileStream(urlString + "/" + name);
						if (iStream != null) {
							int result = filehelper.writeToSDfromInput(
									SystemConfig.getInstance().mediaPath() + ""
											+ book_id + "/" + name, iStream);
							if (result != 0) {
								downloadFailed(result);
								return;
							}
						}
					}

					// Same counting as the sound loop, and the last progress step before
					// completion.
					percent += 1;

					Message msg = m_hHandler.obtainMessage(IConstDefine.MSG_DOWNLOADING, book_id,
							(percent * 100) / (this.templates.size() + cntPercent));
					msg.obj = book;
					msg.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					downloadFailed(IConstDefine.FILE_ERROR_NODATA);
					return;
				}
			}
		}

		// A final interrupt check keeps an interrupted run from marking the book complete.
		if (Thread.interrupted()) {
			return;
		}
		// The book is marked complete in the database before the in-memory flags change and
		// MSG_DOWNLOAD_SUCCESS and MSG_BOOK_DOWNLOADOK are posted.
		mgr.donwloadComplete(book_id);
		book.isDownloading = false;
		// complete is set to 1 only here, after every earlier step has returned no failure.
		book.complete = 1;
		m_hHandler.obtainMessage(IConstDefine.MSG_DOWNLOAD_SUCCESS, book_id, 0).sendToTarget();
		MessageQueue.get().sendMessage(MessageQueue.MSG_BOOK_DOWNLOADOK, book, 0, 0);
	}

}
