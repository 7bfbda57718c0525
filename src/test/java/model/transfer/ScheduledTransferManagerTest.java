/*
 * Tests ScheduledTransferManager with TestEngine instances the test steers: an engine sits in
 * startTransfer, polling every 20 ms, until released or cancelled, and can fail a set number of
 * times. A dynamic proxy observer logs each callback as its method name and last argument, with a
 * TransferInfo shown by its id, into events, which the tests poll with await. running and
 * maxRunning count engines inside startTransfer, now and at most, to check the thread limit.
 */
package model.transfer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import scheduler.SchedulerRunnable2;
import util.exception.CancelException;

public class ScheduledTransferManagerTest {
	/**
	 * Copy-on-write because transfer threads append while the test thread reads.
	 */
	List<String> events = new CopyOnWriteArrayList<>();
	AtomicInteger running = new AtomicInteger();
	AtomicInteger maxRunning = new AtomicInteger();
	List<TestEngine> engines = new ArrayList<>();
	
	// an engine controlled by the test: it blocks until released, or fails
	class TestEngine extends TransferEngine {
		/**
		 * Set from the test thread and read by the transfer thread, hence volatile.
		 */
		volatile boolean released, cancelled;
		volatile long bytes;
		long size;
		int failures;
		
		TestEngine(long size, int failures, boolean released) {
			// No config, since this engine never reads one.
			super(new TransferInfo(), null);
			this.size = size;
			this.failures = failures;
			this.released = released;
		}
		
		public void updateCurrentBytes() {
			info.updateBytes(bytes);
		}
		
		public void startTransfer() throws IOException, CancelException {
			cancelled = false;
			// While blocked an engine reports half its size, so engines of 10 and 30 show 5 and
			// 15, the 20 bytes updateBytesReportsEachSpeedAndTheTotal expects as total speed.
			bytes = size/2;
			maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
			try {
				do {
					// A do-while, so even a released engine waits one 20 ms poll and checks cancel
					// at least once.
					LockSupport.parkNanos(20_000_000);
					if(cancelled) throw new CancelException();
				} while(!released);
				// failures counts down once per try: 1 fails only the first try, while 9 outlasts
				// maxTries 3.
				if(failures-- > 0) throw new IOException("failed");
				bytes = size;
			} finally {
				// In finally, so a cancelled or failed try also leaves the running count.
				running.decrementAndGet();
			}
		}
		
		public void cancel() {
			cancelled = true;
		}
	}
	
	class TestManager extends ScheduledTransferManager {
		TestManager(int maxThreads, int maxTries) {
			super(maxThreads, null);
			setMaxTries(maxTries);
			addObserver((TransferObserver) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[]{TransferObserver.class}, (proxy, method, args) -> {
				// No-arg methods get args null and log an empty argument, hence the trailing space
				// in events such as "updateFinishedAll ".
				Object arg = args == null ? "" : args[args.length-1];
				events.add(method.getName() + " " + (arg instanceof TransferInfo ? ((TransferInfo) arg).getId() : arg));
				return null;
			}));
		}
		
		/**
		 * Engines are kept in add order, which is also their id order.
		 */
		TransferInfo add(long size, int failures, boolean released) throws IOException {
			TestEngine engine = new TestEngine(size, failures, released);
			engines.add(engine);
			add(engine);
			return engine.getTransferInfo();
		}
		
		protected SchedulerRunnable2 createThread(TransferEngine engine) {
			return new TransferThread(engine) {
				protected void runAction() {
					try {
						setTransferStatus(transferInfo, engine, Status.loading);
						engine.startTransfer();
						engine.updateCurrentBytes();
						synchronized(fileCounterLock) {
							++filesCounter;
							bytesOfFinishedTransfers += transferInfo.getCurrentBytes();
						}
						setTransferStatus(transferInfo, engine, Status.finished);
					} catch(IOException e) {
						transferInfo.nextTry();
						// On the last allowed failure the error is recorded; earlier failures only
						// count a try.
						if(transferInfo.getTries() >= maxTries) transferInfo.setError(e);
					} catch(CancelException e) {
					}
				}
			};
		}
	}
	
	void await(BooleanSupplier condition) {
		// Fails the test if the condition is not met within 5 s, polling every 10 ms.
		long end = System.currentTimeMillis()+5000;
		while(!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			LockSupport.parkNanos(10_000_000);
		}
	}
	
	long count(String event) {
		return events.stream().filter(e -> e.equals(event)).count();
	}
	
	void awaitFinishedAll() {
		await(() -> count("updateFinishedAll ") == 1);
	}
	
	void releaseAll() {
		for(TestEngine engine: engines) engine.released = true;
	}
	
	@Test
	public void runsAllTransfersWithinTheThreadLimit() throws IOException {
		TestManager manager = new TestManager(2, 1);
		for(int i = 1; i <= 4; i++) {
			// Sizes 10, 20, 30 and 40, released from the start; adding leaves them stopped until
			// startAll.
			TransferInfo info = manager.add(i*10, 0, true);
			assertSame(Status.stopped, info.getStatus());
		}
		assertEquals(4, events.stream().filter(e -> e.startsWith("updateAddTransfer")).count());
		
		manager.startAll();
		awaitFinishedAll();
		// Four transfers but a limit of 2, so the peak is 2.
		assertEquals(2, maxRunning.get());
		for(int id = 0; id < 4; id++) assertEquals(1, count("updateTransferFinished " + id));
		assertEquals(4, manager.getFileCounter());
		assertEquals(manager.getNumberOfFiles(), manager.getFileCounter());
		assertTrue(manager.getUnfinished().isEmpty());
		// 10+20+30+40 bytes of finished transfers.
		assertEquals(100, manager.getTransferredBytes());
	}
	
	@Test
	public void stopAllCancelsAndStartStopAllResumes() throws IOException {
		TestManager manager = new TestManager(2, 1);
		TransferInfo first = manager.add(10, 0, false), second = manager.add(10, 0, false);
		manager.startAll();
		await(() -> running.get() == 2);
		
		// stopAll cancels both engines and sets both statuses before returning; the threads leave
		// within one poll.
		manager.stopAll();
		assertTrue(engines.get(0).cancelled && engines.get(1).cancelled);
		assertSame(Status.stopped, first.getStatus());
		assertSame(Status.stopped, second.getStatus());
		assertEquals(1, count("updateStopAllTransfers "));
		await(() -> running.get() == 0);
		
		releaseAll();
		// Released now, the stopped transfers are resumed and finish.
		manager.startStopAll();
		awaitFinishedAll();
		assertEquals(2, manager.getFileCounter());
		assertSame(Status.finished, first.getStatus());
	}
	
	@Test
	public void stopEnqueueStopsOneAndQueuesItAgain() throws IOException {
		TestManager manager = new TestManager(2, 1);
		TransferInfo first = manager.add(10, 0, false), second = manager.add(20, 0, false);
		manager.startAll();
		await(() -> running.get() == 2);
		
		// On a running transfer stopEnqueue stops it; the other then finishing ends the run with
		// the first updateFinishedAll.
		manager.stopEnqueue(first.getId());
		assertSame(Status.stopped, first.getStatus());
		engines.get(1).released = true;
		awaitFinishedAll();
		assertSame(Status.finished, second.getStatus());
		assertSame(Status.stopped, first.getStatus());
		
		releaseAll();
		// On a stopped transfer it queues it again, leading to the second updateFinishedAll.
		manager.stopEnqueue(first.getId());
		await(() -> count("updateFinishedAll ") == 2);
		assertSame(Status.finished, first.getStatus());
		assertEquals(2, manager.getFileCounter());
	}
	
	@Test
	public void removeTellsTheObserversAndResetsTheCounts() throws IOException {
		TestManager manager = new TestManager(2, 1);
		manager.add(10, 0, true);
		manager.startAll();
		awaitFinishedAll();
		TransferInfo info = manager.add(20, 0, false);
		manager.add(30, 0, false);
		
		manager.remove(info.getId());
		assertEquals(1, count("updateRemoveTransfer " + info.getId()));
		assertEquals(2, manager.getNumberOfFiles());
		
		manager.removeAll();
		assertEquals(1, count("updateRemoveAll "));
		assertEquals(0, manager.getNumberOfFiles());
		// removeAll also clears the finished-file and byte counts.
		assertEquals(0, manager.getFileCounter());
		assertEquals(0, manager.getTransferredBytes());
		assertTrue(manager.getUnfinished().isEmpty());
	}
	
	@Test
	public void failedTransfersAreTriedAgainUpToMaxTries() throws IOException {
		TestManager manager = new TestManager(2, 3);
		TransferInfo once = manager.add(10, 1, true), always = manager.add(10, 9, true);
		manager.startAll();
		awaitFinishedAll();
		
		assertSame(Status.finished, once.getStatus());
		// One failure before success leaves tries at 1, so tries counts failures.
		assertEquals(1, once.getTries());
		assertNotNull(always.getError());
		assertEquals(3, always.getTries());
		// The transfer that failed three times stays unfinished and is not counted.
		assertEquals(List.of(always), manager.getUnfinished());
		assertEquals(1, manager.getFileCounter());
	}
	
	@Test
	public void updateBytesReportsEachSpeedAndTheTotal() throws IOException {
		TestManager manager = new TestManager(2, 1);
		manager.add(10, 0, false);
		manager.add(30, 0, false);
		manager.startAll();
		await(() -> running.get() == 2);
		
		manager.updateBytes();
		assertTrue(events.containsAll(List.of("updateSpeed 0", "updateSpeed 1", "updateTotalSpeed 20")));
		// Stops the blocked engines so their threads end with the test.
		manager.stopAll();
	}
	
	@Test
	public void statusRules() {
		TransferInfo info = new TransferInfo();
		// With cancel locked, setting loading gives stopped; without it, a finished transfer can't
		// go back to queued.
		info.setLockCancel(true);
		info.setStatus(Status.loading);
		assertSame(Status.stopped, info.getStatus());
		
		info.setLockCancel(false);
		info.setStatus(Status.finished);
		info.setStatus(Status.queued);
		assertSame(Status.finished, info.getStatus());
	}
}
