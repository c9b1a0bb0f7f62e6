/*
 * Rewrites the partition tables of an SD card on Windows. call() sizes the user partition from the
 * card's sector count and stores the resulting sizes and offsets. It then loads three 512-byte
 * boot records from a bundled resource, patches them and writes each raw to its sector. The sizes
 * and offsets live in static FlashUtils arrays, so calcPartOffsets must run before setSectorInfo
 * reads them, and the values persist across runs.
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

public class TaskMakePartitionsArtik530 extends AbstractFlashingTask {

	/**
	 * Filled in resource order: index 0 is patched as the MBR, 1 and 2 as extended boot records.
	 */
	BootRecord[] bootRec = new BootRecord[3];

	/**
	 * With the user partition at index 4 of five, the loop in calcPartOffsets runs zero times and
	 * only the user size entry changes.
	 */
	int numParts = 5;
	int userPartNumber = 4;

	/**
	 * Everything except the user partition takes a fixed 6430720 sectors, so the rest goes to the
	 * user partition. The cast to int truncates on cards with more sectors than an int can hold.
	 */
	private int getUserPartitionSize(long totalSectors) {
		return (int) (totalSectors - FlashUtils.ARTIK530_RESERVED_SECTOR_SIZE);
	}

	/**
	 * Stores the user size less one sector, which setSectorInfo adds back. Any later partition
	 * would start after the previous one's size plus one, with its boot record in the sector
	 * before.
	 */
	private void calcPartOffsets(long userPartNumSectors) {
		FlashUtils.ARTIK530_FILESYSTEM_TOTAL_SECTORS[userPartNumber] = userPartNumSectors - 1;
		for (int i = userPartNumber + 1; i < numParts; i++) {
			FlashUtils.ARTIK530_PARTITION_START_SECTORS[i] = FlashUtils.ARTIK530_PARTITION_START_SECTORS[i - 1]
					+ FlashUtils.ARTIK530_FILESYSTEM_TOTAL_SECTORS[i - 1] + 1;
			
			FlashUtils.ARTIK530_BOOT_SECTORS[i - 2] = FlashUtils.ARTIK530_PARTITION_START_SECTORS[i] - 1;
		}
	}

	public TaskMakePartitionsArtik530(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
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
					// readNBytes reads on until it has 512 bytes, so only the end of the stream
					// ends the loop.
					if (len < 512)
						break;

                                        System.out.println(String.format("Read %d bytes", len));
					WinUtils.printBootRecord(buffer);
					// Cloned because buffer is reused by the next read. A trailing partial block
					// is dropped. A fourth full block makes the store at index 3 throw; the catch
					// logs it, leaving count at 4 so the check below fails.
					bootRec[count++] = new BootRecord(buffer.clone());
				} while (true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			is.close();

			// A 1024-byte resource ends here with count 2.
			if (count != 3) {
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
		for (int i = 3; i < 5; i++)
			sum += FlashUtils.ARTIK530_FILESYSTEM_TOTAL_SECTORS[i] + 1;
		// Entry 3 spans partitions 3 and 4 plus one sector each, so sizes 100 and 200 give 302.
		// The += narrows the long sum to int.
		bootRec[0].setPartitionTotalSectors(3, sum);
		// ebr1

		for (int i = 1; i < 2; i++) {
			// Dropping partition 3 leaves 201 in the example, the link entry's size; its start is
			// relative to the first extended record.
			sum -= FlashUtils.ARTIK530_FILESYSTEM_TOTAL_SECTORS[2 + i] + 1;
			bootRec[i].setPartitionStartLBA(0, 1);
			bootRec[i].setPartitionTotalSectors(0, (int) FlashUtils.ARTIK530_FILESYSTEM_TOTAL_SECTORS[2 + i]);

			bootRec[i].setPartitionStartLBA(1,
					(int) (FlashUtils.ARTIK530_BOOT_SECTORS[i + 1] - FlashUtils.ARTIK530_BOOT_SECTORS[1]));
			bootRec[i].setPartitionTotalSectors(1, sum);
		}

		// last ebr
		bootRec[2].setPartitionStartLBA(0, 1);
		bootRec[2].setPartitionTotalSectors(0, (int) FlashUtils.ARTIK530_FILESYSTEM_TOTAL_SECTORS[4]);
	}

	public boolean writeSectorInfoToDisk() {
		// The drive letter and colon from the path name the volume; raw writes go through its
		// physical drive handle.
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

		// Locked and dismounted before writing; unlocked and both handles released even when a
		// write failed.
		WinUtils.lockVolume(handle);

		WinUtils.dismountVolume(handle);

		boolean written = true;
		for (int i = 0; i < 3; i++) {
			boolean success = WinUtils.writeSectorsToFile(pHandle, bootRec[i].getBytes(),
					(int) FlashUtils.ARTIK530_BOOT_SECTORS[i], 1, ((DiskInfoWindows) targetDevice).getSectorSize());
			// The loop continues after a failure so the other records are still written.
			if (!success) {
				System.err.println(String.format("Failed to write boot sector no: %d", i));
				written = false;
			}
		}

		WinUtils.unlockVolume(handle);

		WinUtils.releaseHandle(pHandle);
		WinUtils.releaseHandle(handle);

		// The result is false when a boot sector could not be written.
		return written;
	}

	@Override
	public Boolean call() throws Exception {
		reporter.startStep("Partitioning the disk...");

		int userPartSize = getUserPartitionSize(((DiskInfoWindows) targetDevice).getNumSectors());

		// A user partition under 204800 sectors fails the step before anything is read or written.
		if (userPartSize < 204800) {
			System.err.println("SD Card size too small!!! Use SD Card larger than 4GB...");
			reporter.failedStep("SD Card is too small. Please use SD Card greated than 4GB!!!");
			return false;
		}

		calcPartOffsets(userPartSize);
		readSectorBackup("artik530/sectors.bin.bk");
		setSectorInfo();
		if (!writeSectorInfoToDisk()) {
			reporter.failedStep("Failed to write the partition tables");
			return false;
		}

		reporter.finishStep("Partitioning completed");

		return true;
	}

}
