package org.ixvanix.iotsetupmanager.windows;

import com.sun.jna.platform.win32.WinNT;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.ixvanix.iotsetupmanager.DiskInfo;
import org.ixvanix.iotsetupmanager.IDiskEventHandler;
import org.ixvanix.iotsetupmanager.IDiskManager;
import org.ixvanix.iotsetupmanager.windows.ioctl.DiskGeometry;

/**
 * Finds removable drives through their drive letters, measures each through its physical
 * drive's geometry, and reports changes by polling once a second.
 */
public class DiskManagerWindows implements IDiskManager {
	private ExecutorService executor = null;
	/**
	 * This is null while nobody is subscribed. A non-null value blocks a second subscription.
	 */
	IDiskEventHandler handler = null;

	public DiskManagerWindows() {

		// A single thread means at most one poller runs per executor.
		executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Returns null when no removable drive is present. A drive whose geometry cannot be read is
	 * left out.
	 */
	@Override
	public List<DiskInfo> getRemovableDisks() {
		List<String> drives = WinUtils.getRemovableDriveLetters();
		if (drives == null) {
			return null;
		}

		List<DiskInfo> diskList = new ArrayList<DiskInfo>();
		for (String drive : drives) {
			// substring(0, 2) turns "E:\" into "E:", so the volume path is \\.\E:.
			WinNT.HANDLE volumeHandle = WinUtils.getHandle("\\\\.\\" + drive.substring(0, 2));
			WinNT.HANDLE diskHandle = WinUtils.getPhysicalDriveHandle(volumeHandle);
			DiskGeometry geometry = WinUtils.getDiskGeometry(diskHandle);
			// Both handles are released before the null check, so a skipped drive leaves no handle
			// open.
			WinUtils.releaseHandle(diskHandle);
			WinUtils.releaseHandle(volumeHandle);
			if (geometry == null) {
				continue;
			}

			// cylinders.getValue() is a long, so the product is computed in long. For example,
			// 1946 × 255 × 63 = 31,262,490 sectors.
			long numSectors = geometry.cylinders.getValue() * geometry.tracksPerCylinder * geometry.sectorsPerTrack;
			// numSectors is cast to float first, so 31,262,490 × 512 / 2^30 gives about 14.91
			// rather than an integer quotient.
			float sizeInGB = (float) numSectors * geometry.bytesPerSector / (1024 * 1024 * 1024);
			diskList.add(new DiskInfoWindows(drive, "", sizeInGB, geometry.bytesPerSector, numSectors));
		}
		return diskList;
	}

	/**
	 * Compares each listing with the previous one by drive and sector count. The loop ends when
	 * the sleep is interrupted.
	 */
	private void poller() {
		// The list starts empty. A first poll that finds no drives fires no event, and one that
		// finds any drive does.
		List<String> knownDrives = new ArrayList<String>();

		while (true) {
			try {
				// shutdownNow in unsubscribeDiskEvent interrupts this sleep. An interrupt that
				// arrives during a listing is seen at the next sleep.
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				System.out.println("Exiting Removable Drive monitor thread");
				break;
			}

			List<String> drives = new ArrayList<String>();
			List<DiskInfo> disks = getRemovableDisks();
			// A null listing counts as an empty one.
			if (disks != null) {
				for (DiskInfo disk : disks) {
					// The sector count is part of the key, so a card of a different size under the
					// same letter counts as a change.
					drives.add(disk.getPath() + ":" + ((DiskInfoWindows) disk).getNumSectors());
				}
			}

			if (!drives.equals(knownDrives)) {
				System.out.println("Device changed ~~~");
				knownDrives = drives;
				// This runs on the executor's thread, not on the thread that subscribed.
				handler.diskEventDetected();
			}
		}
	}

	@Override
	public Boolean subscribeDiskEvent(IDiskEventHandler diskEventHandler) {
		if (diskEventHandler == null) {
			System.err.println("Event Handler is null!!! Provide non-null event handler");
			return false;
		}

		if (handler != null) {
			System.err.println("Disk Event already subscribed!!! Call unsubscribeDiskEvent() first");
			return false;
		}

		handler = diskEventHandler;
		// unsubscribeDiskEvent() ends the executor, so a new subscription gets a new one
		if (executor == null)
			executor = Executors.newSingleThreadExecutor();
		executor.submit(() -> {
			poller();
		});

		return true;
	}

	@Override
	public Boolean unsubscribeDiskEvent() {
		// A second call, or a call with no subscription, does nothing and still returns true.
		if (executor != null && !executor.isShutdown()) {
			executor.shutdownNow();
			try {
				// Waits at most 100 ms, then clears the fields whether or not the poller has
				// ended.
				executor.awaitTermination(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				System.err.println("Disk Event Watcher thread interrupted");
			}
			System.out.println("Disk Event Watcher shutdown finished");
			executor = null;
			handler = null;
		}
		return true;
	}
}
