/*
 * Runs external commands given as argument arrays and returns a string; elevated variants may
 * throw PasswordCancelledException.
 */
package org.ixvanix.iotsetupmanager;

import java.io.File;

public interface IProcessManager {
	public String runCommand(Boolean waitFor, String... command);
	public String runCommandElevated(Boolean waitFor, String... command) throws PasswordCancelledException;
	public String runCommandElevated(Boolean waitFor, File fp, String... command) throws PasswordCancelledException;
}
