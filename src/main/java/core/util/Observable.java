/*
 * Keeps observers in a copy-on-write list, so notifying can iterate while others are added.
 */
package core.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Observable<T extends Observer> {
	protected List<T> obs = new CopyOnWriteArrayList<>();
	
	public void addObserver(T o) {
		obs.add(o);
	}
}
