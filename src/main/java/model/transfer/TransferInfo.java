/*
 * Holds the progress, status, error, retry count and id of one transfer. The byte fields are read
 * and written under the instance lock; status and error are not.
 */
package model.transfer;

public class TransferInfo {
	protected long currentBytes;
	/**
	 * Byte count from the previous updateBytes call; getSpeed is the difference, e.g. 500 then 800
	 * gives 300 per interval.
	 */
	protected long prevBytes;
	
	protected Status status;
	
	protected Exception error;
	protected int id;
	
	protected int tries;
	
	protected boolean lockCancel;
	
	public int getId() {
		return id;
	}
	
	protected void setId(int id) {
		this.id = id;
	}
	
	public Status getStatus() {
		return status;
	}
	
	/**
	 * Example: a finished, unlocked transfer stays finished whatever is requested; while locked,
	 * any request stores stopped.
	 */
	void setStatus(Status status) {
		// while cancel is locked the status is forced to stopped; otherwise a finished status is kept
		if(!lockCancel) {
			if(this.status != Status.finished) {
				this.status = status;
			}
		} else {
			if(this.status != Status.stopped)
				this.status = Status.stopped;
		}
	}
	
	public void setLockCancel(boolean lockCancel) {
		this.lockCancel = lockCancel;
	}
	
	public synchronized void updateBytes(long bytes) {
		prevBytes = currentBytes;
		currentBytes = bytes;
	}
	
	public synchronized long getCurrentBytes() {
		return currentBytes;
	}
	
	public synchronized long getSpeed() {
		return currentBytes-prevBytes;
	}
	
	public void setError(Exception e) {
		error = e;
	}
	
	public Exception getError() {
		return error;
	}
	
	public void nextTry() {
		++tries;
		System.out.println("Next try: " + tries);
	}
	
	public int getTries() {
		return tries;
	}
	
	/**
	 * Clears bytes and error only; tries, status and lockCancel keep their values.
	 */
	public void reset() {
		currentBytes = 0;
		prevBytes = 0;
		error = null;
	}
}
