/*
 * Receives progress as a count against a maximum, plus status text.
 */
package org.ixvanix.iotsetupmanager;

public interface IProgress {
	public void update(int progress, int maxValue);
	public void updateStatus(String status);
}
