// The library's example: it does a caller's part and no more.
//   java -cp target/classes example/TransferExample.java OUTDIR URL...
//   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -cp target/classes example/TransferExample.java --update NAME TYPE DIR VERSION
import core.io.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import model.transfer.ConfigUpdate;
import model.transfer.EngineConfig;
import model.transfer.ScheduledTransferManager;
import model.transfer.Status;
import model.transfer.TransferEngine;
import model.transfer.TransferInfo;
import model.transfer.TransferManager;
import model.transfer.TransferObserver;

import scheduler.SchedulerRunnable2;

import util.exception.CancelException;

/**
 * Downloads URLs through the scheduled transfer manager, counting up to three tries per transfer;
 * main also offers a config update mode.
 */
public class TransferExample extends ScheduledTransferManager {
	protected TransferExample() {
		super(2, null);
		setMaxTries(3);
		setTimeout(10);
	}
	
	@Override
	protected SchedulerRunnable2 createThread(TransferEngine engine) {
		// Each transfer runs this action on its own thread: it marks the transfer loading, copies
		// the whole URL, then adds the file and its bytes to the shared totals before marking it
		// finished.
		return new TransferThread(engine) {
			@Override
			protected void runAction() {
				// A CancelException is swallowed below, and the status is not changed here.
				try {
					setTransferStatus(transferInfo, engine, Status.loading);
					engine.startTransfer();
					// Copies the engine's final byte count into transferInfo, which the next lines
					// read.
					engine.updateCurrentBytes();
					// Several transfer threads can finish at once, so both totals are updated
					// together under the shared lock.
					synchronized(fileCounterLock) {
						++filesCounter;
						bytesOfFinishedTransfers += transferInfo.getCurrentBytes();
					}
					setTransferStatus(transferInfo, engine, Status.finished);
				} catch(IOException e) {
					// Each failure counts one try; below maxTries nothing else changes, so with
					// maxTries 3 the third failure records the error and stops the transfer.
					transferInfo.nextTry();
					if(transferInfo.getTries() >= maxTries) {
						transferInfo.setError(e);
						setTransferStatus(transferInfo, engine, Status.stopped);
					}
				} catch(CancelException e) {
				}
			}
		};
	}
	
	/**
	 * Config for one download, the source URL and the file it is written to; getEngine binds a new
	 * UrlEngine to it and the given info.
	 */
	record UrlConfig(URL url, Path target) implements EngineConfig {
		@Override
		public TransferEngine getEngine(TransferInfo info) {
			return new UrlEngine(info, this);
		}
	}
	
	static class UrlEngine extends TransferEngine {
		/**
		 * Volatile because cancel and updateCurrentBytes run on other threads than the copy loop
		 * that writes these fields.
		 */
		protected volatile boolean cancelled;
		protected volatile long bytes;
		
		public UrlEngine(TransferInfo info, UrlConfig cfg) {
			super(info, cfg);
		}
		
		@Override
		public void updateCurrentBytes() {
			info.updateBytes(bytes);
		}
		
		@Override
		public void startTransfer() throws IOException, CancelException {
			// Reset first, so a transfer started again after a failure or a stop counts from zero
			// and is not cancelled at once by an old flag.
			cancelled = false;
			bytes = 0;
			UrlConfig urlCfg = (UrlConfig) cfg;
			URLConnection connection = urlCfg.url().openConnection();
			// timeout is in seconds here, so 10 gives 10000 ms both for connecting and for each
			// read.
			connection.setConnectTimeout(timeout*1000);
			connection.setReadTimeout(timeout*1000);
			
			// Files.newOutputStream creates or truncates the target, so each try rewrites the file
			// from its start; both streams close on success, failure or cancel.
			try(InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(urlCfg.target())) {
				byte[] buffer = new byte[8192];
				int n;
				while((n = in.read(buffer)) > -1) {
					// Cancel is seen only between reads, so it takes effect after the current read
					// returns or times out.
					if(cancelled) throw new CancelException();
					out.write(buffer, 0, n);
					bytes += n;
				}
			}
		}
		
		@Override
		public void cancel() {
			cancelled = true;
		}
	}
	
	public static void main(String[] args) throws Exception {
		// With --update the arguments are NAME TYPE DIR VERSION, and the version goes into an
		// Application whose manifest lives in DIR; with no arguments at all, args[0] throws.
		if(args[0].equals("--update")) {
			Path dir = Files.createDirectories(Paths.get(args[3]));
			Application app = new Application(args[4], dir.resolve("manifest.properties"));
			// Type xml takes one path and any other type the other; false keeps the
			// If-Modified-Since check, which ConfigUpdateTest shows is dropped when true, and the
			// result is false for an unchanged file.
			boolean updated = args[2].equals("xml") ? ConfigUpdate.downloadUpdates(args[1], args[2], app, dir, false)
					: ConfigUpdate.downloadNonXMLUpdates(args[1], args[2], app, dir, false);
			System.out.println(updated ? "updated" : "not modified");
			return;
		}
		
		Path outDir = Files.createDirectories(Paths.get(args[0]));
		TransferExample manager = new TransferExample();
		List<String> names = new ArrayList<>();
		// Observers look names up by transfer id, which counts up from 0 in order of adding and so
		// matches the names list.
		manager.addObserver(new TransferObserver() {
			public void updateAddTransfer(TransferInfo info) {
				System.out.println("added " + names.get(info.getId()));
			}
			public void updateEnqueue(TransferInfo info) {
				System.out.println("queued " + names.get(info.getId()));
			}
			public void updateStopTransfer(TransferInfo info) {
				System.out.println("stopped " + names.get(info.getId()) + (info.getError() == null ? "" : ": " + info.getError()));
			}
			public void updateTransferFinished(TransferInfo info) {
				System.out.println("finished " + names.get(info.getId()) + ", " + info.getCurrentBytes() + " bytes");
			}
			public void updateTotalSpeed(TransferManager<TransferObserver> m, long totalSpeed) {
				System.out.println("total speed " + totalSpeed + " bytes/s");
			}
			public void updateFinishedAll() {
				System.out.println("all finished: " + manager.getFileCounter() + "/" + manager.getNumberOfFiles()
						+ " files, " + manager.getTransferredBytes() + " bytes");
			}
			public void updateRemoveTransfer(TransferInfo info) {}
			public void updateStopAllTransfers() {}
			public void updateSpeed(TransferInfo info) {}
			public void updateRemoveAll() {}
		});
		
		for(int i = 1; i < args.length; i++) {
			URL url = new URL(args[i]);
			// The file name is the last segment of the URL path, so a path /a/b.zip gives b.zip.
			names.add(Paths.get(url.getPath()).getFileName().toString());
			// The name is added before manager.add because adding notifies updateAddTransfer at
			// once, and that already reads names.get(id); id i-1 matches arguments that start at
			// index 1.
			manager.add(new UrlConfig(url, outDir.resolve(names.get(i-1))).getEngine(new TransferInfo()));
		}
		// Added transfers wait stopped until this call starts them.
		manager.startAll();
	}
}
