/*
 * Writes each locally extracted image file straight onto the physical disk behind the target
 * removable drive. The constructor picks one table of image names, start sectors and sector counts
 * by device type. For each name in order, call opens the file, the drive's volume and its physical
 * drive, locks and dismounts the volume, copies the image into its partition's sectors, then
 * unlocks and closes everything. A failure for one image is logged and the loop moves on, and the
 * step is reported as failed only after every image was tried.
 */
package org.ixvanix.iotsetupmanager.windows.tasks;

import com.sun.jna.platform.win32.WinNT;

import java.io.File;

import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.windows.DiskInfoWindows;
import org.ixvanix.iotsetupmanager.windows.FlashUtils;
import org.ixvanix.iotsetupmanager.windows.WinUtils;

public class TaskFuseImagesCommon extends AbstractFlashingTask {

	/**
	 * Set once in the constructor; call indexes all three arrays by the same i, so the two sector
	 * arrays need at least as many entries as imageNames.
	 */
	private String[] imageNames    = null;
	private long   []partitionStartSectors = null;
	private long   []filesystemTotalSectors = null;

	
	public TaskFuseImagesCommon(	FlashProfile flashProfile, 
									TargetDeviceInfo targetDevice, 
									Reporter reporter) {
		super(flashProfile, targetDevice, reporter);
		// Checked here because call casts targetDevice to DiskInfoWindows for its path and sector
		// size.
		if (!DiskInfoWindows.class.isInstance(targetDevice)) {
			throw new IllegalArgumentException("Target Device is not an instance of DiskInfoWindows!!!");
		}
		// RPI3 and RPI4 profiles use the RPI3 tables; ARTIK530 installable and non-installable
		// share image names but differ in layout.
		if (flashProfile.deviceType == FlashProfile.DeviceTYPE.RPI3_HEADLESS || flashProfile.deviceType == FlashProfile.DeviceTYPE.RPI3_HEADED){
			imageNames               = FlashUtils.RPI3_IMAGE_NAMES;
			partitionStartSectors    = FlashUtils.RPI3_PARTITION_START_SECTORS;
			filesystemTotalSectors   = FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS;		
		} else if (flashProfile.deviceType == FlashProfile.DeviceTYPE.RPI4_HEADLESS || flashProfile.deviceType == FlashProfile.DeviceTYPE.RPI4_HEADED){
			imageNames               = FlashUtils.RPI3_IMAGE_NAMES;
			partitionStartSectors    = FlashUtils.RPI3_PARTITION_START_SECTORS;
			filesystemTotalSectors   = FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS;		
		} else if (flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADED_INSTALLABLE ||
				flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADLESS_INSTALLABLE) {
			imageNames = FlashUtils.ARTIK530_IMAGE_NAMES;
			partitionStartSectors = FlashUtils.ARTIK530_INSTALLABLE_PARTITION_START_SECTORS;
			filesystemTotalSectors = FlashUtils.ARTIK530_INSTALLABLE_FILESYSTEM_TOTAL_SECTORS;
		} else {
			// Any device type not matched above gets the non-installable ARTIK 530 layout.
			imageNames = FlashUtils.ARTIK530_IMAGE_NAMES;
			partitionStartSectors = FlashUtils.ARTIK530_PARTITION_START_SECTORS;
			filesystemTotalSectors = FlashUtils.ARTIK530_FILESYSTEM_TOTAL_SECTORS;
		}
		
		
	}

	@Override
	public Boolean call() throws Exception {
		reporter.startStep("Fusing Images...");

		// An image that is present but could not be written fails the step once the loop is done.
		boolean fused = true;
		// Handles are opened fresh for each image and released before the next, so no volume lock
		// outlives one image.
		for (int i = 0; i < imageNames.length; i++) {
			WinNT.HANDLE fileHandle = null;
			WinNT.HANDLE volumeHandle = null;
			WinNT.HANDLE diskHandle = null;
			String imageName = imageNames[i];
			String imagePath = FlashUtils.IMAGE_DIRECTORY + imageName;
			File file = new File(imagePath);
			
			// A missing image is only logged and leaves fused unchanged, so the step can still
			// succeed without it.
			if (!file.exists()) {
				System.err.println("Skipping " + imageName + ". File not present");
				continue;
			}
			fileHandle = WinUtils.getHandle(file.getAbsolutePath());
			// A null handle is logged and the image skipped, and the step then fails.
			if (fileHandle != null) {
				// Get volume handle
				String volumePath = "\\\\.\\" + ((DiskInfoWindows) targetDevice).getPath().substring(0, 2);
				// Keeping the first two characters turns a drive root such as "E:\" into the
				// device path "\\.\E:".
				volumeHandle = WinUtils.getHandle(volumePath);
				if (volumeHandle == null) {
					System.err.println("Volume Handle is null for " + ((DiskInfoWindows) targetDevice).getPath() + ". Skipping it");
					WinUtils.releaseHandle(fileHandle);
					fused = false;
					continue;
				}

				//Get physical drive handle
				diskHandle = WinUtils.getPhysicalDriveHandle(volumeHandle);
				// Each early exit releases exactly the handles opened so far and marks the step as
				// failed.
				if (diskHandle == null) {
					System.err.println("Physical Disk Handle is null for " + ((DiskInfoWindows) targetDevice).getPath() + ". Skipping it");
					WinUtils.releaseHandle(fileHandle);
					WinUtils.releaseHandle(volumeHandle);
					fused = false;
					continue;
				}

				//Lock volume
				WinUtils.lockVolume(volumeHandle);
				//Dismount volume
				WinUtils.dismountVolume(volumeHandle);

				//copy data from file to partition
				if(!WinUtils.copySectorDataFromFileToPartition(fileHandle, diskHandle, (int) partitionStartSectors[i], (int) filesystemTotalSectors[i], ((DiskInfoWindows)targetDevice).getSectorSize()))
				{
					// The start sector and count are narrowed to int, and the sector size comes
					// from the drive's geometry read at discovery.
					System.err.println("Failed to fuse image file " + imageName + ". Skipping...");
					fused = false;
				}
				// Unlock and release run whether or not the copy succeeded; handles are released
				// disk first, then volume, then file.
				WinUtils.unlockVolume(volumeHandle);
				WinUtils.releaseHandle(diskHandle);
				WinUtils.releaseHandle(volumeHandle);
				WinUtils.releaseHandle(fileHandle);
			} else {
				System.err.println("File Handle is null for " + imageName + ". Skipping it");
				fused = false;
			}
		}

		// A single failed image makes the whole step fail, even when later images were written.
		if (!fused) {
			reporter.failedStep("Failed to fuse the images");
			return false;
		}
		reporter.finishStep("Fusing images done...");
		
		return true;
	}

}
