/*
 * Checked exception an engine throws when it notices its transfer was cancelled.
 */
package util.exception;

public class CancelException extends Exception {
	private static final long serialVersionUID = 1L;
}
