/*
 * Runs tasks, each on a new thread, with at most maxThreads active at once, and keeps each id in
 * one of queue, active or stopped; ids come from nextId and key the tasks map. All state changes
 * happen under this object's monitor, and client.allDone is called after the monitor is released,
 * once nothing is queued or active. busy covers the gap after a stop: a stopped task leaves active
 * at once but its thread may still be in run, so startNext won't start that id again until the
 * thread has ended.
 */
package scheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class Scheduler2 {
	protected SchedulerClient client;
	protected int maxThreads;
	protected boolean running;
	protected int nextId;
	
	protected TreeMap<Integer, SchedulerRunnable2> tasks = new TreeMap<>();
	protected Set<Integer> queue = new LinkedHashSet<>();
	protected Set<Integer> active = new LinkedHashSet<>();
	protected Set<Integer> stopped = new LinkedHashSet<>();
	// tasks whose run() has not returned yet
	protected Set<Integer> busy = new HashSet<>();
	
	public Scheduler2(SchedulerClient client, int maxThreads) {
		this.client = client;
		this.maxThreads = maxThreads;
	}
	
	public synchronized int addTask(SchedulerRunnable2 task) {
		tasks.put(nextId, task);
		queue.add(nextId);
		startNext();
		// The id returned is the one just queued; startNext may already have started it.
		return nextId++;
	}
	
	public synchronized int addTaskStopped(SchedulerRunnable2 task) {
		tasks.put(nextId, task);
		stopped.add(nextId);
		return nextId++;
	}
	
	/**
	 * With nothing to run, idle clears running again and allDone fires at once.
	 */
	public void start() {
		boolean done;
		synchronized(this) {
			running = true;
			startNext();
			done = idle();
		}
		if(done) client.allDone();
	}
	
	protected void startNext() {
		Iterator<Integer> it = queue.iterator();
		while(running && active.size() < maxThreads && it.hasNext()) {
			int id = it.next();
			// A queued id whose old thread is still busy is skipped and stays queued; its ended
			// call runs startNext again.
			if(!busy.contains(id)) {
				it.remove();
				active.add(id);
				busy.add(id);
				SchedulerRunnable2 task = tasks.get(id);
				new Thread(() -> {
					try {
						task.run();
					} finally {
						// In finally, so a task that throws still frees its slot.
						ended(id, task);
					}
				}).start();
			}
		}
	}
	
	protected void ended(int id, SchedulerRunnable2 task) {
		boolean done;
		synchronized(this) {
			busy.remove(id);
			// false when stop already took the id out, and then this ending neither triggers
			// allDone nor re-adds the id; an active task that reports an error moves to stopped,
			// otherwise it is finished and leaves every set.
			done = active.remove(id);
			if(done && task.errorOccoured()) stopped.add(id);
			startNext();
			done = idle() && done;
		}
		if(done) client.allDone();
	}
	
	// the scheduler stops running once nothing is queued or active
	protected boolean idle() {
		if(queue.isEmpty() && active.isEmpty()) running = false;
		return !running;
	}
	
	public synchronized boolean isRunning() {
		return running;
	}
	
	public synchronized boolean isRunning(int id) {
		return queue.contains(id) || active.contains(id);
	}
	
	public synchronized void stop(int id) {
		if(queue.remove(id) || active.remove(id)) {
			tasks.get(id).stop();
			stopped.add(id);
		}
		idle();
	}
	
	public synchronized void stopAll() {
		// Ids are copied first because stop changes the sets; clearing running keeps later endings
		// from starting anything.
		for(int id: getIds(queue, active)) stop(id);
		running = false;
	}
	
	public synchronized SchedulerRunnable2 enqueueStopped(int id) {
		SchedulerRunnable2 task = tasks.get(id);
		// Only a stopped id is queued again; for any other id the task is just returned, null if
		// the id is unknown.
		if(stopped.remove(id)) {
			task.enqueue();
			queue.add(id);
			startNext();
		}
		return task;
	}
	
	public synchronized void enqueueAllStopped() {
		for(int id: getIds(stopped)) enqueueStopped(id);
	}
	
	public synchronized Collection<SchedulerRunnable2> getActive() {
		return getTasks(active);
	}
	
	public synchronized Collection<SchedulerRunnable2> getStopped() {
		return getTasks(stopped);
	}
	
	public synchronized Collection<SchedulerRunnable2> getUnfinished() {
		return getTasks(getIds(queue, active, stopped));
	}
	
	public synchronized void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
		startNext();
	}
	
	public synchronized SchedulerRunnable2 remove(int id) {
		stop(id);
		stopped.remove(id);
		return tasks.remove(id);
	}
	
	public synchronized void removeAll() {
		for(int id: getIds(tasks.keySet())) remove(id);
	}
	
	@SafeVarargs
	protected static List<Integer> getIds(Collection<Integer>... sets) {
		List<Integer> ids = new ArrayList<>();
		for(Collection<Integer> set: sets) ids.addAll(set);
		return ids;
	}
	
	// a copy, so that it can be iterated while tasks run
	protected List<SchedulerRunnable2> getTasks(Collection<Integer> ids) {
		List<SchedulerRunnable2> result = new ArrayList<>();
		for(int id: ids) result.add(tasks.get(id));
		return result;
	}
}
