package com.dorvevo;

/**
 * Reports unzip progress as a current count out of a total.
 */
public interface IUnzipProgressSink {
	public void OnUnzipProgress(int current, int total);
}
