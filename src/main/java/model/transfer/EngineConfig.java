/*
 * Creates the engine that will carry out a given transfer.
 */
package model.transfer;

import java.io.IOException;

public interface EngineConfig {
	public TransferEngine getEngine(TransferInfo info) throws IOException;
}
