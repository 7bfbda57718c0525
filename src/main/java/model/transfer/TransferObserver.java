/*
 * Callbacks for transfer events; the per-transfer ones come from Status objects, while the manager
 * fires add, stop-all, remove-all, total-speed and finished-all events.
 */
package model.transfer;

import core.util.Observer;

public interface TransferObserver extends Observer {
	void updateAddTransfer(TransferInfo info);
	void updateRemoveTransfer(TransferInfo info);
	void updateStopTransfer(TransferInfo info);
	
	void updateTransferFinished(TransferInfo info);
	void updateStopAllTransfers();
	
	void updateSpeed(TransferInfo info);
	/**
	 * totalSpeed is the sum of the active transfers' byte differences since the previous tick.
	 */
	void updateTotalSpeed(TransferManager<TransferObserver> manager, long totalSpeed);
	
	void updateRemoveAll();
	void updateEnqueue(TransferInfo info);
	void updateFinishedAll();
}
