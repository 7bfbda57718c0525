/*
 * Runs transfer engines as tasks on a Scheduler2, tracks per-file and total progress, and reports
 * every change to TransferObserver instances. Subclasses supply each engine's runnable through
 * createThread, and add registers it as queued or stopped depending on whether the scheduler is
 * running. startScheduler requeues unfinished transfers, starts a one-second timer that calls
 * updateBytes, and then starts the scheduler. cancelAll stops the scheduler and timer and marks
 * the stopped tasks. Every status change passes through setTransferStatus, so TransferInfo decides
 * the stored status and the Status object notifies observers.
 */
package model.transfer;

import core.util.Observable;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.util.Proxy;

import scheduler.Scheduler2;
import scheduler.SchedulerClient;
import scheduler.SchedulerRunnable2;

public abstract class ScheduledTransferManager extends Observable<TransferObserver> implements TransferManager<TransferObserver>, SchedulerClient {
	/**
	 * Set by cancelAll and cleared by startScheduler; it is volatile because the timer thread
	 * reads it in updateBytes.
	 */
	protected volatile boolean stopAll;
	
	protected Scheduler2 scheduler;
	/**
	 * Recomputed on each updateBytes as bytesOfFinishedTransfers plus the current bytes of every
	 * active task.
	 */
	protected long currentTotalBytes;
	protected long startTimestamp;
	protected long bytesOfFinishedTransfers;
	
	protected Timer timer;
	
	protected int numberOfFiles;
	protected int filesCounter;
	protected Object fileCounterLock = new Object();
	
	protected int maxThreads;
	protected int maxTries = -1;
	
	protected int timeout;
	
	/**
	 * Runs each second on the timer thread and once from allDone. Example: 1000 finished bytes
	 * plus two active tasks at 200 and 300 bytes, with speeds 50 and 70, gives a total of 1500 and
	 * a speed of 120.
	 */
	protected synchronized void updateBytes() {
		if(!stopAll) {
			currentTotalBytes = bytesOfFinishedTransfers;
			long currentTotalSpeed = 0;
			
			Iterator<SchedulerRunnable2> it = scheduler.getActive().iterator();
			while(it.hasNext()) {
				// The cast assumes every task handed to the scheduler is a TransferThread.
				TransferThread thread = (TransferThread) it.next();
				
				thread.engine.updateCurrentBytes();
				TransferInfo transferInfo = thread.transferInfo;
				// Re-running the current status' update refreshes observers; for loading this
				// sends the per-transfer speed.
				if(transferInfo.getStatus() != Status.finished)
					transferInfo.getStatus().update(obs, transferInfo);
				
				currentTotalBytes += transferInfo.getCurrentBytes();
				currentTotalSpeed += transferInfo.getSpeed();
			}
			
			for(TransferObserver o: obs)o.updateTotalSpeed(this, currentTotalSpeed);
		}
	}
	
	protected ScheduledTransferManager(int maxThreads, Proxy proxy) {
		// The scheduler receives this manager as its SchedulerClient.
		scheduler = new Scheduler2(this, maxThreads);
		setProxy(proxy);
		this.maxThreads = maxThreads;
	}
	
	@Override
	public void setMaxThreads(int maxThreads) {
		// Only stored here; startScheduler passes it to the scheduler on the next start.
		this.maxThreads = maxThreads;
	}
	
	@Override
	public void setMaxTries(int maxTries) {
		this.maxTries = maxTries;
	}
	
	protected void add(TransferEngine engine) throws IOException {
		add(engine, createThread(engine));
	}
	
	protected void add(TransferEngine engine, SchedulerRunnable2 thread) throws IOException {
		// Incremented for each added transfer, decremented by remove and zeroed by removeAll.
		++numberOfFiles;
		
		TransferInfo info = engine.getTransferInfo();
		
		if(scheduler.isRunning()) {
			// The id returned by the scheduler becomes the TransferInfo id that stopEnqueue and
			// remove later take.
			info.setId(scheduler.addTask(thread));
			setTransferStatus(info, engine, Status.queued);
		} else {
			info.setId(scheduler.addTaskStopped(thread));
			setTransferStatus(info, engine, Status.stopped);
		}			
		
		for(TransferObserver o: obs) o.updateAddTransfer(info);
	}
	
	@Override
	public int getFileCounter() {
		return filesCounter;
	}
	
	@Override
	public int getNumberOfFiles() {
		return numberOfFiles;
	}
	
	@Override
	public long getTransferredBytes() {
		return currentTotalBytes;
	}
	
	public long getStartTimestamp() {
		return startTimestamp;
	}
	
	@Override
	public synchronized void stopAll() {
		// Unlike startStopAll, this never starts anything.
		if(scheduler.isRunning()) cancelAll();
	}
	
	protected synchronized void cancelAll() {
		stopAll = true;
		scheduler.stopAll();
		stopTimer();
		
		System.out.println("Request stop");
		
        Iterator<SchedulerRunnable2> it = scheduler.getStopped().iterator();
		
        while(it.hasNext()) {
        	TransferThread thread = (TransferThread) it.next();
        	TransferInfo transferInfo = thread.transferInfo;
        	
			// notify observers with stop
			transferInfo.setLockCancel(true);
			// Because cancel was locked just before, TransferInfo.setStatus stores stopped here
			// even for a transfer that had finished.
			setTransferStatus(transferInfo, thread.engine, Status.stopped);
			
			transferInfo.reset(); // reset state
        }        
        System.out.println("scheduler running " +scheduler.isRunning());
        for(TransferObserver o: obs) o.updateStopAllTransfers();
	}
	
	@Override
	public synchronized void startStopAll() throws IOException {
		if(scheduler.isRunning())
			cancelAll();
		else { 
			// Stopped tasks go back into the queue first, so startScheduler can mark them queued.
			scheduler.enqueueAllStopped();
			startScheduler();
		}
	}
	
	@Override
	public synchronized void startAll() throws IOException {
		if(!scheduler.isRunning()) {
			scheduler.enqueueAllStopped();
			startScheduler();
		}
	}

	protected void startScheduler() throws IOException {
		// With no files added nothing starts and the timer stays off.
		if(numberOfFiles > 0) {
			stopAll = false;
			scheduler.setMaxThreads(maxThreads);
			// The timeout is static on TransferEngine, so it applies to every engine.
			TransferEngine.setTimeout(timeout);
			
	        // requeue all unfinished transfers
			Iterator<SchedulerRunnable2> it = scheduler.getUnfinished().iterator();
	        while(it.hasNext()) {
	        	TransferThread thread = (TransferThread) it.next();
	        	TransferInfo transferInfo = thread.transferInfo;
	        	
	    		if(transferInfo.getStatus() != Status.finished) {
	    			// Cancel must be unlocked before queuing; otherwise setStatus would force the
	    			// status back to stopped.
	    			transferInfo.setLockCancel(false);
	    			setTransferStatus(transferInfo, thread.engine, Status.queued);
	    		}
	        }
	        
	    	startTimer();
	    	scheduler.start();
		}		
	}
	
	@Override
	public synchronized void allDone() {
		// The timer is stopped before the final updateBytes, so observers see the closing totals
		// before updateFinishedAll.
		stopTimer();
		updateBytes();
		for(TransferObserver o: obs) o.updateFinishedAll();
	}
	
	protected void stopTimer() {
		if(timer != null) {System.out.println("timer " + timer);
			timer.cancel();
			timer = null;
		}
	}
	
	protected void startTimer() {System.out.println("Start timer");
		// update the transferred bytes every second
		if(timer == null) {
			timer = new Timer();
			// Fixed-rate schedule whose first run comes one second after start.
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					updateBytes();
				}
			}, 1000, 1000);
		}
	}
	
	@Override
	public void stopEnqueue(int id) throws IOException {
		// Negative ids are ignored. A running task is stopped, and the timer ends if the scheduler
		// goes idle; a stopped task is requeued, and the scheduler starts if it is idle.
		if(id > -1) {
			if(scheduler.isRunning(id)){
				scheduler.stop(id);
				if(!scheduler.isRunning()) {
					stopTimer();
				}
			} else {
				scheduler.enqueueStopped(id);
				if(!scheduler.isRunning()) {
					startScheduler();
				}
			}
		}
	}
	
	protected abstract SchedulerRunnable2 createThread(TransferEngine engine);
	
	/**
	 * Pairs one engine with its TransferInfo and repeats runAction until the transfer ends.
	 */
	protected abstract class TransferThread extends SchedulerRunnable2 {
		protected TransferEngine engine;
		protected TransferInfo transferInfo;
		
		public TransferThread(TransferEngine engine) {
			this.engine = engine;
			transferInfo = engine.getTransferInfo();
		}
		
		protected abstract void runAction();
		
		// resume the transfer after stop
		public void enqueue() {
			transferInfo.setLockCancel(false);
			setTransferStatus(transferInfo, engine, Status.queued);
		}
		
		public void run() {
			// Clears the inherited stop flag so an earlier stop does not end this run.
			stop = false;
			
			// Each attempt starts with reset, which clears bytes and error. The loop repeats while
			// the status is not finished, no error is set and stop is false.
			do {
				transferInfo.reset();
				runAction();
			} while(transferInfo.getStatus() != Status.finished && transferInfo.getError() == null && !stop);
		}
		
		public void stop() {
			// With a null engine, stop does nothing.
			if(engine != null) {
				stop = true;
				// The stopped status is set before the engine is cancelled, so observers hear of
				// the stop first.
				setTransferStatus(transferInfo, engine, Status.stopped);
				engine.cancel();
				transferInfo.reset();
			}
		}
		
		public TransferInfo getTransferInfo() {
			return transferInfo;
		}
		
		public TransferEngine getEngine() {
			return engine;
		}
		
		public void setEngine(TransferEngine engine) {
			this.engine = engine;
		}
		
		public void setTransferInfo(TransferInfo transferInfo) {
			this.transferInfo = transferInfo;
		}
		
		public boolean errorOccoured() {
			if(transferInfo.getError() != null) {
				return true;
			}
			return false;
		}
	}

	@Override
	public void removeAll() {
		// Stops everything first, so the scheduler holds no running task when it is cleared.
		stopAll();
		for(TransferObserver o: obs) o.updateRemoveAll();
		scheduler.removeAll();
		numberOfFiles = 0;	
		filesCounter = 0;
		bytesOfFinishedTransfers = 0; // also reset finished bytes
		currentTotalBytes = 0;
	}
	
	@Override
	public void remove(int id) {
		TransferThread thread = (TransferThread) scheduler.remove(id);
		// Observers get the remove notification after the task has left the scheduler.
		setTransferStatus(thread.transferInfo, thread.engine, Status.remove);
		--numberOfFiles;
	}
	
	protected void setTransferStatus(TransferInfo transferInfo, TransferEngine engine, Status status) {
		// TransferInfo may store a different status than requested (finished is kept, stopped is
		// forced while locked), yet observers are notified through the requested status.
		transferInfo.setStatus(status);
		status.update(obs, transferInfo);
	}
	
	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	@Override
	public void setProxy(Proxy proxy) {
		TransferEngine.setProxy(proxy);
	}
	
	@Override
	public List<TransferInfo> getUnfinished() {
		// Builds a new list of TransferInfo objects from the scheduler's unfinished tasks.
		LinkedList<TransferInfo> inf = new LinkedList<>(); 
		for(SchedulerRunnable2 t: scheduler.getUnfinished()) {
			inf.add(((TransferThread)t).transferInfo);
		}
		return inf;
	}
}
