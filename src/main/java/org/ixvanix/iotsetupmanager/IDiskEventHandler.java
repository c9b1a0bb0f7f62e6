/*
 * Single-method callback registered through IDiskManager.subscribeDiskEvent to hear disk events.
 */
package org.ixvanix.iotsetupmanager;

public interface IDiskEventHandler {
	public void diskEventDetected();
}
