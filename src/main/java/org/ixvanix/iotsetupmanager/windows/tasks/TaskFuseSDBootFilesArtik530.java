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

/**
 * This task writes the SD boot files (raw images) required for booting the
 * target device sector by sector to their respective offsets on the target disk.
 */
public class TaskFuseSDBootFilesArtik530 extends AbstractFlashingTask {
    /**
     * Constructor.
     *
     * @param flashProfile The Flash Profile for this profile
     * @param targetDevice The target device to flash the image to.
     * @param reporter     The Object for the gui where progress is reported.
     */
    public TaskFuseSDBootFilesArtik530(final FlashProfile flashProfile,
                                       final TargetDeviceInfo targetDevice,
                                       final Reporter reporter) {
        super(flashProfile, targetDevice, reporter);

        if (!DiskInfoWindows.class.isInstance(targetDevice)) {
            throw new IllegalArgumentException("Target Device is not an instance "
                    + "of DiskInfoWindows!!!");
        }
    }

    /**
     * Writes each SD boot file to its offset on the target disk.
     *
     * @return Boolean True if no exception is thrown.
     * @throws Exception on error.
     */
    @Override
    public Boolean call() throws Exception {
        this.reporter.startStep("Fusing SD Boot Files...");

        // The offset and sector-count arrays must match ARTIK530_SDBOOT_FILES in length and order.
        for (int i = 0; i < FlashUtils.ARTIK530_SDBOOT_FILES.length; i++) {

            WinNT.HANDLE fileHandle = null;
            WinNT.HANDLE volumeHandle = null;
            WinNT.HANDLE diskHandle = null;

            String imageName = FlashUtils.ARTIK530_SDBOOT_FILES[i];
            String imagePath = FlashUtils.IMAGE_DIRECTORY + imageName;
            File file = new File(imagePath);

            if (!file.exists()) {
                System.err.println("Skipping " + imageName + ". File not present");
                continue;
            }

            fileHandle = WinUtils.getHandle(file.getAbsolutePath());

            if (fileHandle == null) {
                System.err.println("File Handle is null for "
                        + imageName + ". Skipping it");
                continue;
            }

            // The volume handle is reopened for every file; each early exit releases only the
            // handles opened so far.
            String volumePath = "\\\\.\\"
                    + ((DiskInfoWindows) this.targetDevice).getPath().substring(0, 2);
            volumeHandle = WinUtils.getHandle(volumePath);

            if (volumeHandle == null) {
                System.err.println("Volume Handle is null for "
                        + ((DiskInfoWindows) this.targetDevice).getPath()
                        + ". Skipping it");
                WinUtils.releaseHandle(fileHandle);
                continue;
            }

            diskHandle = WinUtils.getPhysicalDriveHandle(volumeHandle);

            if (diskHandle == null) {
                System.err.println("Physical Disk Handle is null for "
                        + ((DiskInfoWindows) this.targetDevice).getPath()
                        + ". Skipping it");
                WinUtils.releaseHandle(fileHandle);
                WinUtils.releaseHandle(volumeHandle);
                continue;
            }

            // The volume is locked and dismounted before raw writes so the file system does not
            // interfere.
            WinUtils.lockVolume(volumeHandle);
            WinUtils.dismountVolume(volumeHandle);

            // Offsets are absolute disk sectors, cast to int.
            if (!WinUtils.copySectorDataFromFileToPartition(fileHandle,
                    diskHandle,
                    (int) FlashUtils.ARTIK530_SDBOOT_FILES_OFFSET[i],
                    (int) FlashUtils.ARTIK530_SDBOOT_FILES_TOTAL_SECTORS[i],
                    ((DiskInfoWindows) this.targetDevice).getSectorSize())) {
                System.err.println("Failed to fuse image file "
                        + imageName + ". Skipping...");
            }

            // Unlock needs the open volume handle, so it precedes releasing that handle.
            WinUtils.unlockVolume(volumeHandle);
            WinUtils.releaseHandle(diskHandle);
            WinUtils.releaseHandle(volumeHandle);
            WinUtils.releaseHandle(fileHandle);
        }

        this.reporter.finishStep("Images fused...");
        return true;
    }
}
