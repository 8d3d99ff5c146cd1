/*
 * Holds one grid entry: the ObjBook it wraps plus its own name, id, completion value, progress,
 * thumb string and image object. GridAdapter matches entries by getID and by getBook().id, lets an
 * image click open the book only when getComplete is 1, and stores the cell's holder in tag.
 */
package com.dorvevo;

import com.dorvevo.db.ObjBook;

public class GridInfo {

	private Object imageObject;
	private String thumb;
	private String name;
	private int id;
	private int complete;
	private int progress;
	
	private ObjBook book;
	public Object tag;

	public GridInfo(ObjBook book, String bookName, Object bookImage, int bookId, int bookComplete, 
			String bookThumb) {
		this.name = bookName;
		this.imageObject = bookImage;
		this.id = bookId;
		this.complete = bookComplete;
		this.thumb = bookThumb;
		this.book = book;
	}

	public ObjBook getBook() {
		return this.book;
	}
	
	public String getThumb() {
		return this.thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getName() {
		return this.name;
	}

	public Object getImage() {
		return this.imageObject;
	}

	public int getID() {
		return this.id;
	}

	public void setImage(Object image) {
		this.imageObject = image;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getComplete() {
		return this.complete;
	}

	public void setComplete(int complete) {
		this.complete = complete;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getProgress() {
		return this.progress;

	}

	public void setID(int id) {
		this.id = id;
	}
}
