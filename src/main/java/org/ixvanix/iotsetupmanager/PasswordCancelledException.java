package org.ixvanix.iotsetupmanager;

/**
 * Thrown when the user cancels the password prompt of an elevated command.
 */
public class PasswordCancelledException extends Exception {

	/**
	 * Checked, so every caller of an elevated command must handle a cancelled prompt.
	 */
	private static final long serialVersionUID = 1L;

	public PasswordCancelledException() {
		super("Password entry was cancelled");
	}
}
