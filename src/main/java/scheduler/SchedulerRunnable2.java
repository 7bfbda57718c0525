/*
 * Task a scheduler runs on its own thread, with hooks for stop, requeue and error status.
 */
package scheduler;

public abstract class SchedulerRunnable2 implements Runnable {
	protected volatile boolean stop;
	
	public abstract void stop();
	public abstract void enqueue();
	public abstract boolean errorOccoured();
}
