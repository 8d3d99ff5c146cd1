/*
 * Shared int constants: file error codes, where zero means no error; message codes grouped by
 * hundreds for validation, download, downloading, import and import completion; and MAX_HISTORY, a
 * limit of 100 rather than a message code.
 */
package com.dorvevo;

public interface IConstDefine {

	public static final int FILE_ERROR_NONE = 0;
	public static final int FILE_ERROR_NOSPACE = 0x64;
	public static final int FILE_ERROR_NODATA = 0x65;
	public static final int FILE_ERROR_PARSE = 0x66;

	public static final int MSG_VALIDATION_START = 10;
	public static final int MSG_VALIDATION_END = 11;
	public static final int MSG_VALIDATION_FAILED = 100;
	public static final int MSG_VALIDATION_SUCCESS = 101;

	public static final int MSG_DOWNLOAD_START = 200;
	public static final int MSG_DOWNLOAD_SUCCESS = 201;
	public static final int MSG_DOWNLOAD_FAILED = 202;

	public static final int MAX_HISTORY = 100;
	public static final int MSG_DOWNLOADING = 300;

	public static final int MSG_IMPORT_BOOK = 500;
	public static final int MSG_IMPORT_SUCCESS = 501;
	public static final int MSG_IMPORT_FAILED_NOFILE = 510;
	public static final int MSG_IMPORT_FAILED_NOVALIDFILE = 511;
	public static final int MSG_IMPORT_FAILED_NOSPACE = 520;
	public static final int MSG_IMPORT_BOOK_COMPLETE = 600;
}
