/*
 * Called by the scheduler once nothing is queued or active.
 */
package scheduler;

public interface SchedulerClient {
	void allDone();
}
