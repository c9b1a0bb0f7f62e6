/*
 * Rewrites the partition tables of an SD card with a fixed layout. call() loads four 512-byte boot
 * records from a bundled resource and patches their size and offset fields from the INSTALLABLE
 * arrays in FlashUtils. It then locks the volume and writes each record raw to its sector. Nothing
 * depends on the card's size, so no size check comes first.
 */
package org.ixvanix.iotsetupmanager.windows.tasks;

import com.sun.jna.platform.win32.WinNT;

import java.io.InputStream;
import java.net.URL;

import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.windows.BootRecord;
import org.ixvanix.iotsetupmanager.windows.DiskInfoWindows;
import org.ixvanix.iotsetupmanager.windows.FlashUtils;
import org.ixvanix.iotsetupmanager.windows.WinUtils;

public class TaskMakePartitionsInstallableArtik530 extends AbstractFlashingTask {

	/**
	 * Index 0 is patched as the MBR, 1 to 3 as extended boot records; readSectorBackup must fill
	 * all four.
	 */
	BootRecord[] bootRec = new BootRecord[4];

	int numParts = 6;
	int userPartNumber = 4;

	public TaskMakePartitionsInstallableArtik530(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);

		if (!(DiskInfoWindows.class.isInstance(targetDevice)))
			throw new IllegalArgumentException("Target Device is not an instance of DiskInfoWindows!!!");

	}

	private void readSectorBackup(String path) throws Exception {
		int len = 0;

		path = "/org/ixvanix/iotsetupmanager/windows/" + path;

		InputStream is = this.getClass().getResourceAsStream(path);
                
                URL url = this.getClass().getResource(path);
                if (url != null) {
                    System.out.println("Url from class is: " + url.toString());
                }
                
                url = this.getClass().getClassLoader().getResource(path);
                if (url != null) {
                    System.out.println("Url from classloader is: " + url.toString());
                }
                
		byte[] buffer = new byte[512];
		int count = 0;

		if (is != null) {
			try {
				do {
					len = is.readNBytes(buffer, 0, 512);
                                        System.out.println(String.format("Read %d bytes", len));
					if (len < 512)
						break;

                                        System.out.println(String.format("Read %d bytes", len));
					WinUtils.printBootRecord(buffer);
					// Cloned because buffer is reused; a 2048-byte resource yields the four
					// records the count check needs.
					bootRec[count++] = new BootRecord(buffer.clone());
				} while (true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			is.close();

			if (count != 4) {
				throw new Exception(
						String.format("Failed to read boot sector backup. Only read %d values", count));
			}
		} else {
                    throw new Exception("Resource " + path + " not found from class " + this.getClass().getClassLoader().getClass().getCanonicalName());
                }
	}

	private void setSectorInfo() {
		int sum = 0;

		// mbr
		for (int i = 3; i < 6; i++)
			sum += FlashUtils.ARTIK530_INSTALLABLE_FILESYSTEM_TOTAL_SECTORS[i] + 1;
		// MBR entry 2 takes partition 2's size. Entry 3 starts at the first extended record and
		// spans partitions 3 to 5 plus one sector each, so sizes 10, 20 and 30 give 63.
		bootRec[0].setPartitionTotalSectors(2, (int) FlashUtils.ARTIK530_INSTALLABLE_FILESYSTEM_TOTAL_SECTORS[2]);
		bootRec[0].setPartitionStartLBA(3, (int) FlashUtils.ARTIK530_INSTALLABLE_BOOT_SECTORS[1]);
		bootRec[0].setPartitionTotalSectors(3, sum);
		// ebr1, ebr2

		for (int i = 1; i < 3; i++) {
			// Each pass drops one partition from sum: pass 1 leaves 52 and pass 2 leaves 31 in the
			// example. These are the sizes of the link entries, whose starts are offsets from the
			// first extended record.
			sum -= FlashUtils.ARTIK530_INSTALLABLE_FILESYSTEM_TOTAL_SECTORS[2 + i] + 1;
			bootRec[i].setPartitionStartLBA(0, 1);
			bootRec[i].setPartitionTotalSectors(0, (int) FlashUtils.ARTIK530_INSTALLABLE_FILESYSTEM_TOTAL_SECTORS[2 + i]);

			bootRec[i].setPartitionStartLBA(1,
					(int) (FlashUtils.ARTIK530_INSTALLABLE_BOOT_SECTORS[i + 1] - FlashUtils.ARTIK530_INSTALLABLE_BOOT_SECTORS[1]));
			bootRec[i].setPartitionTotalSectors(1, sum);
		}

		// last ebr
		bootRec[3].setPartitionStartLBA(0, 1);
		// The last record has only a data entry, for partition 5.
		bootRec[3].setPartitionTotalSectors(0, (int) FlashUtils.ARTIK530_INSTALLABLE_FILESYSTEM_TOTAL_SECTORS[5]);
	}

	/**
	 * Write failures are logged, and false is returned if a sector was not written.
	 */
	public boolean writeSectorInfoToDisk() {
		// Uses the drive letter and colon from the path to open the volume, then its physical
		// drive for the raw writes.
		WinNT.HANDLE handle = WinUtils.getHandle("\\\\.\\" + ((DiskInfoWindows) targetDevice).getPath().substring(0, 2));

		if (handle == null) {
			System.err.println("Received empty logical disk handle");
			return false;
		}

		WinNT.HANDLE pHandle = WinUtils.getPhysicalDriveHandle(handle);

		if (pHandle == null) {
			System.err.println("Received empty physical disk handle");
			WinUtils.releaseHandle(handle);
			return false;
		}

		// Locking and dismounting come before the writes; unlocking and releasing both handles
		// follow even if a write failed.
		WinUtils.lockVolume(handle);

		WinUtils.dismountVolume(handle);

		boolean written = true;
		// Each of the four records goes to one sector at its INSTALLABLE_BOOT_SECTORS entry.
		for (int i = 0; i < 4; i++) {
			boolean success = WinUtils.writeSectorsToFile(pHandle, bootRec[i].getBytes(),
					(int) FlashUtils.ARTIK530_INSTALLABLE_BOOT_SECTORS[i], 1, ((DiskInfoWindows) targetDevice).getSectorSize());
			if (!success) {
				System.err.println(String.format("Failed to write boot sector no: %d", i));
				written = false;
			}
		}

		WinUtils.unlockVolume(handle);

		WinUtils.releaseHandle(pHandle);
		WinUtils.releaseHandle(handle);

		return written;
	}

	@Override
	public Boolean call() throws Exception {
		reporter.startStep("Partitioning the disk...");
		readSectorBackup("artik530/installable.sectors.bin.bk");
		setSectorInfo();
		if (!writeSectorInfoToDisk()) {
			reporter.failedStep("Failed to write the partition tables");
			return false;
		}

		reporter.finishStep("Partitioning completed");

		return true;
	}

}
