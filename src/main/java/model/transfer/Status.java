/*
 * Each Status is a shared singleton whose update method picks the observer callback for a
 * transfer; five instances cover loading, stopped, finished, queued and remove. toString returns
 * the display name, which is null until setDispName is called.
 */
package model.transfer;

import java.util.List;

public abstract class Status {
	public void setDispName(String dispName) {
		disp = dispName;
	}
	
	@Override
	public String toString() {
		return disp;
	}
	
	private String disp;
	
	public abstract void update(List<TransferObserver> obs, TransferInfo info);
	
	public static final Status loading = new Status() {
		@Override
		public void update(List<TransferObserver> obs, TransferInfo info) {
			for(TransferObserver o: obs)
				o.updateSpeed(info);
		}
	};
	public static final Status stopped = new Status() {
		@Override
		public void update(List<TransferObserver> obs, TransferInfo info) {
			// Locking cancel makes later setStatus calls keep stopped until a queued status
			// unlocks it.
			info.setLockCancel(true);
			for(TransferObserver o: obs)
				o.updateStopTransfer(info);
		}
	};
	public static final Status finished = new Status() {
		@Override
		public void update(List<TransferObserver> obs, TransferInfo info) {
			for(TransferObserver o: obs)
				o.updateTransferFinished(info);
		}
	};
	public static final Status queued = new Status() {
		@Override
		public void update(List<TransferObserver> obs, TransferInfo info) {
			// Unlocking lets the transfer's next status change take effect.
			info.setLockCancel(false);
			for(TransferObserver o: obs)
				o.updateEnqueue(info);
			
		}
	};
	public static final Status remove = new Status() {
		@Override
		public void update(List<TransferObserver> obs, TransferInfo info) {
			for(TransferObserver o: obs)
				o.updateRemoveTransfer(info);
		}
	};
}
