/*
 * Operations for controlling a set of transfers: counts, starting and stopping all, removal,
 * toggling one transfer by id, observer registration and settings such as timeout, proxy, threads
 * and tries.
 */
package model.transfer;

import java.io.IOException;
import java.util.List;

import net.util.Proxy;

public interface TransferManager<T extends TransferObserver> {
	int getFileCounter();
	int getNumberOfFiles();
	
	long getTransferredBytes();
	
	void startStopAll() throws IOException;
	void stopAll() throws IOException;
	void startAll() throws IOException;
	
	void removeAll();
	void remove(int id);
	
	/**
	 * Toggles one transfer between running and stopped-then-requeued, by the id assigned when it
	 * was added.
	 */
	void stopEnqueue(int id) throws IOException;
	
	void addObserver(T obs);
	
	void setTimeout(int timeout);
	void setProxy(Proxy proxy);
	
	public List<TransferInfo> getUnfinished();
	
	void setMaxThreads(int maxThreads);
	void setMaxTries(int maxTries);
}
