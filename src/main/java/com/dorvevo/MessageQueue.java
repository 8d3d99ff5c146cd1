/*
 * Single process-wide broadcaster that hands each message id, with two ints and an object, to
 * every registered Handler. Handlers in the super list are sent to before ordinary ones, and only
 * ordinary ones can be removed; all methods lock the one instance.
 */
package com.dorvevo;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class MessageQueue {
	/**
	 * Ids start above 5000, so MSG_BOOK_DOWNLOADOK is 5002 and MSG_BOOK_UPDATE is 5010.
	 */
	private static final int MSG_BASE = 5000;
	public static final int MSG_BOOK_BEGINDOWNLOAD = MSG_BASE + 1;
	public static final int MSG_BOOK_DOWNLOADOK = MSG_BASE + 2;
	public static final int MSG_BOOK_DOWNLOADFAILED = MSG_BASE + 3;
	public static final int MSG_SUBSCRIBE_UPDATE = MSG_BASE + 4;
	public static final int MSG_BOOK_UPDATEFROMSERVER = MSG_BASE + 5;
	public static final int MSG_BOOK_UPDATEPREVIEW = MSG_BASE + 6;
	public static final int MSG_BOOK_REQUESTDOWNLOAD = MSG_BASE + 7;
	public static final int MSG_BOOK_REQUESTOPEN = MSG_BASE + 8;
	public static final int MSG_SERVER_UPDATEERROR = MSG_BASE + 9;
	public static final int MSG_BOOK_UPDATE = MSG_BASE + 10;
	private static MessageQueue instance = new MessageQueue();
	ArrayList<Handler> list = new ArrayList<Handler>();
	ArrayList<Handler> superList = new ArrayList<Handler>();
	public static MessageQueue get() {
		return instance;
	}
	public synchronized void add(Handler handler) {
		list.add(handler);
	}
	public synchronized void addSuper(Handler handler) {
		superList.add(handler);
	}
	public synchronized void remove(Handler handler) {
		list.remove(handler);
	}
	public synchronized void sendMessage(int msgid, Object obj, int arg1,
			int arg2) {
		for (Handler h : superList) {
			// Each handler gets its own Message from obtainMessage, since one Message cannot be
			// queued twice; obj is the same shared reference for all of them.
			Message msg = h.obtainMessage();
			msg.what = msgid;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = obj;
			h.sendMessage(msg);
		}
		for (Handler h : list) {
			Message msg = h.obtainMessage();
			msg.what = msgid;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = obj;

			h.sendMessage(msg);

		}
	}

}
