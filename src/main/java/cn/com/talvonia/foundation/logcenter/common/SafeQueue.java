/*
 * A FIFO queue guarded by locking on its internal list: put adds at the head and both get methods
 * take from the tail, so items leave in insertion order.
 */
package cn.com.talvonia.foundation.logcenter.common;

import java.util.ArrayList;
import java.util.LinkedList;

public class SafeQueue {

	private LinkedList list;

	public SafeQueue() {
		list = new LinkedList();
	}

	/**
	 * 向队列中插入数据。
	 * 
	 * @param v
	 *            日志数据
	 */
	public void put(Object v) {
		synchronized (list) {
			list.addFirst(v);
		}
	}

	/**
	 * 从日志的队列中，取一条数据。
	 * 
	 * @return String 日志数据
	 */
	public String get() {
		synchronized (list) {
			if (list.isEmpty())
				return null;
			// The cast means an item that is not a String, once put, makes this method throw
			// ClassCastException.
			return (String) list.removeLast();
		}
	}

	/**
	 * A positive size takes up to that many items, e.g. size 20 with 5 queued returns 5; zero or
	 * negative drains the whole queue, all under one lock.
	 */
	public ArrayList get(int size) {
		ArrayList logs = new ArrayList();
		synchronized (list) {
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					if (list.isEmpty())
						continue;
					logs.add(list.removeLast());
				}
			} else {
				while (!list.isEmpty()) {
					logs.add(list.removeLast());
				}
			}
		}
		return logs;
	}

	public boolean isEmpty() {
		synchronized (list) {
			return list.isEmpty();
		}
	}

	/**
	 * 返回当前队列的大小。
	 */
	public int size() {
		synchronized (list) {
			return list.size();
		}
	}

}
