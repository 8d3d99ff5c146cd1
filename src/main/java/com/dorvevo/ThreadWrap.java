/*
 * Plain holder pairing a Thread with an integer id.
 */
package com.dorvevo;

public class ThreadWrap {
	public int thread_id;
	public Thread thread;
}
