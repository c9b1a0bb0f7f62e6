package org.ixvanix.iotsetupmanager.windows.tasks;

import com.sun.jna.platform.win32.WinNT;

import java.io.InputStream;

import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.windows.BootRecord;
import org.ixvanix.iotsetupmanager.windows.DiskInfoWindows;
import org.ixvanix.iotsetupmanager.windows.FlashUtils;
import org.ixvanix.iotsetupmanager.windows.WinUtils;

/**
 * Stretches the user partition in slot 3 to fill the card and shifts partitions 4 to 7 after it.
 */
public class TaskMakePartitionsRPi3 extends AbstractFlashingTask {

	/**
	 * Slot 0 is the MBR and slots 1 to 5 are the EBRs for the logical partitions.
	 */
	BootRecord[] bootRec = new BootRecord[6];

	int numParts = 8;
	int userPartNumber = 3;

	/**
	 * The fixed partitions take 7578628 sectors. The cast to int truncates on very large cards.
	 */
	private int getUserPartitionSize(long totalSectors) {
		return (int) (totalSectors - 7578628);
	}

	/**
	 * This mutates the static FlashUtils tables, which setSectorInfo and writeSectorInfoToDisk
	 * then read.
	 */
	private void calcPartOffsets(long userPartNumSectors) {
		FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[userPartNumber] = userPartNumSectors - 1;
		for (int i = userPartNumber + 1; i < numParts; i++) {
			FlashUtils.RPI3_PARTITION_START_SECTORS[i] = FlashUtils.RPI3_PARTITION_START_SECTORS[i - 1]
					+ FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[i - 1] + 1;
			
			// Each EBR sits one sector before its partition.
			FlashUtils.RPI3_BOOT_SECTORS[i - 2] = FlashUtils.RPI3_PARTITION_START_SECTORS[i] - 1;
		}
	}

	public TaskMakePartitionsRPi3(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);

		if (!(DiskInfoWindows.class.isInstance(targetDevice)))
			throw new IllegalArgumentException("Target Device is not an instance of DiskInfoWindows!!!");

	}

	/**
	 * Unlike the Artik variants, a missing resource reaches the count check and fails with count
	 * 0.
	 */
	private void readSectorBackup(String path) throws Exception {
		int len = 0;

		path = "/org/ixvanix/iotsetupmanager/windows/" + path;

		InputStream is = this.getClass().getResourceAsStream(path);
		byte[] buffer = new byte[512];
		int count = 0;

		if (is != null) {
			try {
				do {
					len = is.read(buffer, 0, 512);
					if (len < 512)
						break;

					System.out.println(String.format("Read %d bytes", len));
					WinUtils.printBootRecord(buffer);
					// A seventh full record overflows the array, and the exception is caught and
					// only printed.
					bootRec[count++] = new BootRecord(buffer.clone());
				} while (true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			is.close();
		}

		if (count != 6) {
			throw new Exception(
					String.format("Failed to read boot sector backup. Only read %d values", count));
		}
	}

	/**
	 * The MBR's extended entry spans partitions 3 to 7 including one boot sector each, and each
	 * EBR link covers the rest.
	 */
	private void setSectorInfo() {
		int sum = 0;

		// mbr
		for (int i = 3; i < 8; i++)
			sum += FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[i] + 1;
		bootRec[0].setPartitionTotalSectors(3, sum);
		// ebr1, ebr2,ebr3,ebr4

		for (int i = 1; i < 5; i++) {
			sum -= FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[2 + i] + 1;
			bootRec[i].setPartitionStartLBA(0, 1);
			bootRec[i].setPartitionTotalSectors(0, (int) FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[2 + i]);

			bootRec[i].setPartitionStartLBA(1,
					(int) (FlashUtils.RPI3_BOOT_SECTORS[i + 1] - FlashUtils.RPI3_BOOT_SECTORS[1]));
			bootRec[i].setPartitionTotalSectors(1, sum);
		}

		// last ebr
		bootRec[5].setPartitionStartLBA(0, 1);
		bootRec[5].setPartitionTotalSectors(0, (int) FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[7]);
	}

	public boolean writeSectorInfoToDisk() {
		
		WinNT.HANDLE handle = WinUtils.getHandle("\\\\.\\" + ((DiskInfoWindows) targetDevice).getPath().substring(0, 2));

		if (handle == null) {
			System.err.println("Received empty logical disk handle");
			return false;
		}

		WinNT.HANDLE pHandle = WinUtils.getPhysicalDriveHandle(handle);

		if (pHandle == null) {
			System.err.println("Received empty physical disk handle");
			return false;
		}

		WinUtils.lockVolume(handle);

		WinUtils.dismountVolume(handle);

		// The result of each write is logged but does not change the return value.
		for (int i = 0; i < 6; i++) {
			boolean success = WinUtils.writeSectorsToFile(pHandle, bootRec[i].getBytes(),
					(int) FlashUtils.RPI3_BOOT_SECTORS[i], 1, ((DiskInfoWindows) targetDevice).getSectorSize());
			if (!success) {
				System.err.println(String.format("Failed to write boot sector no: %d", i));
			}
		}

		WinUtils.unlockVolume(handle);

		WinUtils.releaseHandle(pHandle);
		WinUtils.releaseHandle(handle);

		return true;
	}

	@Override
	public Boolean call() throws Exception {
		reporter.startStep("Partitioning the disk...");

		int userPartSize = getUserPartitionSize(((DiskInfoWindows) targetDevice).getNumSectors());

		// This rejects the card before any disk write happens.
		if (userPartSize < 204800) {
			System.err.println("SD Card size too small!!! Use SD Card larger than 4GB...");
			reporter.failedStep("SD Card is too small. Please use SD Card greated than 4GB!!!");
			return false;
		}

		calcPartOffsets(userPartSize);
		readSectorBackup("rpi3/sectors.bin.bk");
		setSectorInfo();
		writeSectorInfoToDisk();

		reporter.finishStep("Partitioning completed");

		return true;
	}

}
