/*
 * Partitions a disk for an RPi3 image by patching a stored set of eight boot records and writing
 * them back to the target disk. call checks that the disk is large enough, then runs
 * calcPartOffsets, readSectorBackup, setSectorInfo and writeSectorInfoToDisk in that order. Each
 * step depends on the one before it: the layout is worked out in the static FlashUtils arrays, and
 * the records are held in bootRec. Those arrays are changed in place, so later readers of
 * FlashUtils see this disk's layout.
 */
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

public class TaskMakePartitionsRPi3 extends AbstractFlashingTask {
	
	/**
	 * Slot 0 is the master boot record (its entry 3 is patched), and slots 1 to 7 are the extended
	 * boot records that follow it.
	 */
	BootRecord[] bootRec = new BootRecord[8];
	int numParts = 10;
	int userPartNumber = 3;
	
	
	/**
	 * Whatever is left after the reserved sectors goes to the user partition; the cast to int
	 * truncates very large disks.
	 */
	private int getUserPartitionSize( long totalSectors ) {
		return (int)(totalSectors - FlashUtils.RPI3_RESERVED_SECTOR_SIZE);
	}
	
	/**
	 * The user partition's size is stored as its count minus one. Each later partition then starts
	 * one sector past the previous one's end. For example, if partition 3 starts at S with total
	 * N-1, partition 4 starts at S+N and boot sector 2 becomes S+N-1.
	 */
	private void calcPartOffsets( long userPartNumSectors ) {

		FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[userPartNumber] = userPartNumSectors - 1;
		for( int i = userPartNumber + 1; i < numParts; i++ ) {
			FlashUtils.RPI3_PARTITION_START_SECTORS[i]
					= FlashUtils.RPI3_PARTITION_START_SECTORS[i-1]
					  + FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[i-1] + 1;
			FlashUtils.RPI3_BOOT_SECTORS[i-2] = FlashUtils.RPI3_PARTITION_START_SECTORS[i] - 1;
		}

	}

	public TaskMakePartitionsRPi3(FlashProfile flashProfile,
			TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);

		// Later methods cast targetDevice to DiskInfoWindows, so any other type is rejected here.
		if(!DiskInfoWindows.class.isInstance(targetDevice)) {
			throw new IllegalArgumentException("Target Device is not an instance of DiskInfoWindows!!!");
		}
	}

	private void readSectorBackup(String path) throws Exception{
		path = "/org/ixvanix/iotsetupmanager/windows/" + path;
		InputStream is = this.getClass().getResourceAsStream(path);

		byte buffer[] = new byte[512];
		int len = 0;
		int count = 0;

		if(is != null) {
			try {
				// Reads in 512-byte chunks and stops at a short read. Each chunk is cloned because
				// the buffer is reused.
				while((len = is.readNBytes(buffer, 0 ,512)) >= 512) {
					System.out.println(String.format("Read %d bytes", len));
					WinUtils.printBootRecord(buffer);

					bootRec[count++] = new BootRecord(buffer.clone());
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			is.close();
		}

		// Exactly eight records are required, one for each bootRec slot.
		if(count != 8) {
			throw new Exception(String.format("Failed to read boot sector backup. Only read %d values", count));
		}
	}

	private void setSectorInfo(){

        int sum = 0;

		//Size of the user partition entry in the master boot record
		for (int i = 3; i < 10; i ++) {
			sum = sum + (int)(FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[i]+1);
		}
		bootRec[0].setPartitionTotalSectors(3,sum);


		//Extended boot records
		for (int i = 1; i < 7; i ++) {
			// The remaining sum is the size still left for the following extended records. The
			// link in entry 1 is measured from boot sector 1.
			sum = sum - (int)(FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[2+i]+1);
			bootRec[i].setPartitionStartLBA(0,1);
			bootRec[i].setPartitionTotalSectors(0,(int)FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[2+i]);
			bootRec[i].setPartitionStartLBA(1,(int)(FlashUtils.RPI3_BOOT_SECTORS[i+1]-FlashUtils.RPI3_BOOT_SECTORS[1]));
			bootRec[i].setPartitionTotalSectors(1,sum);

		}

		bootRec[7].setPartitionStartLBA(0,1);
		bootRec[7].setPartitionTotalSectors(0,(int)FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[9]);


	}

	public boolean writeSectorInfoToDisk() {
        // The first two characters of the path form the volume name inside the Windows device
        // namespace.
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

		// The volume is locked and dismounted before the raw physical writes.
		WinUtils.lockVolume(handle);
		WinUtils.dismountVolume(handle);

		boolean written = true;
		for (int i = 0; i < 8; i ++) {
            // A failed sector write is logged and makes the method return false.
            boolean success = WinUtils.writeSectorsToFile(pHandle, bootRec[i].getBytes(), (int) FlashUtils.RPI3_BOOT_SECTORS[i], 1, ((DiskInfoWindows) targetDevice).getSectorSize());
			if(!success) {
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

		int userPartSize = this.getUserPartitionSize(((DiskInfoWindows)targetDevice).getNumSectors());
		if(userPartSize < 0x32000) {
			System.err.println("SD Card size too small!!! Use SD Card larger than 4GB...");
			reporter.failedStep("SD Card is too small. Please use SD Card greated than 4GB!!!");
			return false;
		}
		// This must run before setSectorInfo, which reads the arrays filled here.
		this.calcPartOffsets(userPartSize);

		readSectorBackup("rpi3/sectors.bin.bk");
		setSectorInfo();
		if (!writeSectorInfoToDisk()) {
			reporter.failedStep("Failed to write the partition tables");
			return false;
		}
		
		
		reporter.finishStep("Partitioning completed");
		return true;
	}
}
