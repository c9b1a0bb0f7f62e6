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
 * This task writes the image files from the ism images directory sector by
 * sector to their respective partitions on the target disk.
 * <p>
 * The image names, start sectors and no. of sectors are chosen based on
 * the device type of the profile.
 */
public class TaskFuseImagesCommon extends AbstractFlashingTask {
    /**
     * All image names, their corresponding start sector and total sectors.
     */
    private String[] imageNames = null;
    /**
     * The three arrays are parallel: index i of each describes the same image.
     */
    private long[] partitionStartSectors = null;
    private long[] filesystemTotalSectors = null;

    /**
     * Constructor.
     *
     * @param flashProfile The Flash Profile for this profile
     * @param targetDevice The target device to flash the image to.
     * @param reporter     The Object for the gui where progress is reported.
     */
    public TaskFuseImagesCommon(FlashProfile flashProfile,
                                TargetDeviceInfo targetDevice,
                                Reporter reporter) {
        super(flashProfile, targetDevice, reporter);

        if (!DiskInfoWindows.class.isInstance(targetDevice)) {
            throw new IllegalArgumentException("Target Device is not an instance "
                    + "of DiskInfoWindows!!!");
        }

        // RPI3 headless uses its own tables; ARTIK530 installable and non-installable share image
        // names but differ in layout.
        if (flashProfile.deviceType == FlashProfile.DeviceTYPE.RPI3_HEADLESS) {
            imageNames = FlashUtils.RPI3_IMAGE_NAMES;
            partitionStartSectors = FlashUtils.RPI3_PARTITION_START_SECTORS;
            filesystemTotalSectors = FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS;
        } else {
            if (flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADED_INSTALLABLE ||
                    flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADLESS_INSTALLABLE) {
                imageNames = FlashUtils.ARTIK530_IMAGE_NAMES;
                partitionStartSectors = FlashUtils.ARTIK530_INSTALLABLE_PARTITION_START_SECTORS;
                filesystemTotalSectors = FlashUtils.ARTIK530_INSTALLABLE_FILESYSTEM_TOTAL_SECTORS;
            } else {
                imageNames = FlashUtils.ARTIK530_IMAGE_NAMES;
                partitionStartSectors = FlashUtils.ARTIK530_PARTITION_START_SECTORS;
                filesystemTotalSectors = FlashUtils.ARTIK530_FILESYSTEM_TOTAL_SECTORS;
            }
        }
    }

    @Override
    public Boolean call() throws Exception {
        this.reporter.startStep("Fusing Images...");

        // Each image is handled independently; any failure is logged and skipped, and the step
        // still returns true.
        for (int i = 0; i < imageNames.length; i++) {

            WinNT.HANDLE fileHandle = null;
            WinNT.HANDLE volumeHandle = null;
            WinNT.HANDLE diskHandle = null;

            String imageName = imageNames[i];
            String imagePath = ".\\ism\\images\\" + imageName;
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

            // The first two characters of the device path, a drive letter and colon, form the
            // volume device name.
            String volumePath = "\\\\.\\"
                    + ((DiskInfoWindows) this.targetDevice).getPath().substring(0, 2);
            volumeHandle = WinUtils.getHandle(volumePath);

            if (volumeHandle == null) {
                System.err.println("Volume Handle is null for "
                        + ((DiskInfoWindows) this.targetDevice).getPath()
                        + ". Skipping it");
                // Each early exit releases exactly the handles opened so far, so none leak across
                // iterations.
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

            // The volume is locked and dismounted so Windows does not hold or rewrite it while raw
            // sectors go to the physical disk.
            WinUtils.lockVolume(volumeHandle);
            WinUtils.dismountVolume(volumeHandle);

            // Sector values are narrowed to int, so they must stay within int range.
            if (!WinUtils.copySectorDataFromFileToPartition(fileHandle,
                    diskHandle,
                    (int) partitionStartSectors[i],
                    (int) filesystemTotalSectors[i],
                    ((DiskInfoWindows) this.targetDevice).getSectorSize())) {
                System.err.println("Failed to fuse image file "
                        + imageName + ". Skipping...");
            }

            // Unlock comes before releasing handles, since unlocking needs the still-open volume
            // handle.
            WinUtils.unlockVolume(volumeHandle);
            WinUtils.releaseHandle(diskHandle);
            WinUtils.releaseHandle(volumeHandle);
            WinUtils.releaseHandle(fileHandle);
        }

        this.reporter.finishStep("Fusing images done...");
        return true;
    }
}
