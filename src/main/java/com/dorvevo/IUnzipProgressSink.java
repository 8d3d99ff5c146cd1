package com.dorvevo;

/**
 * Reports the unzip progress of one book, in percent.
 */
public interface IUnzipProgressSink {
	public void OnUnzipProgress(int progress, int bookid);
}
