/*
 * Lists removable disks and holds one disk-event subscriber, since unsubscribing takes no
 * argument.
 */
package org.ixvanix.iotsetupmanager;

import java.util.List;

public interface IDiskManager {
	public List<DiskInfo> getRemovableDisks();
	public Boolean subscribeDiskEvent(IDiskEventHandler td);
	public Boolean unsubscribeDiskEvent();
}
