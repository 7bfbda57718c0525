/*
 * Base class for an engine that performs one transfer, holding its TransferInfo and the
 * EngineConfig it came from. Proxy and timeout are static, so every engine shares the values last
 * set through the manager.
 */
package model.transfer;

import java.io.IOException;

import net.util.Proxy;

import util.exception.CancelException;

public abstract class TransferEngine {
	protected TransferInfo info;
	
	protected static Proxy proxy;
	protected static int timeout;
	
	protected EngineConfig cfg;
	
	public TransferEngine(TransferInfo info, EngineConfig cfg) {
		this.info = info;
		this.cfg = cfg;
	}
	
	public EngineConfig getCfg() {
		return cfg;
	}
	
	public TransferInfo getTransferInfo() {
		return info;
	}
	
	public static void setProxy(Proxy proxy) {
		TransferEngine.proxy = proxy;
	}
	
	/**
	 * startScheduler sets this from the manager's timeout before each start.
	 */
	public static void setTimeout(int sec) {
		timeout = sec;
	}
	
	public static Proxy getProxy() {
		return proxy;
	}
	
	/**
	 * Called by the manager on every timer tick, so current progress can be pushed into the
	 * TransferInfo.
	 */
	public abstract void updateCurrentBytes();
	public abstract void startTransfer() throws IOException, CancelException;
	public abstract void cancel();
}
