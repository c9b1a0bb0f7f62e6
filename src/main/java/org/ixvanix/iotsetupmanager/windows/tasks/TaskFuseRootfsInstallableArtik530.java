/*
 * Writes rootfs.img from the image directory, raw and sector by sector, onto the target disk for
 * the ARTIK530 installable layout. The task opens a handle on the image file, derives the volume
 * from the device path, gets the physical drive behind that volume, then locks and dismounts the
 * volume before copying. Each failed handle step releases what was already opened and marks the
 * step failed. A missing image is skipped and still counts as success.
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

public class TaskFuseRootfsInstallableArtik530 extends AbstractFlashingTask {

    public TaskFuseRootfsInstallableArtik530(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
        super(flashProfile, targetDevice, reporter);
    }

    @Override
    public Boolean call() throws Exception {
        this.reporter.startStep("Fusing Rootfs...");
        WinNT.HANDLE fileHandle = null;
        WinNT.HANDLE volumeHandle = null;
        WinNT.HANDLE diskHandle = null;
        // A rootfs.img that is present but could not be written fails the step.
        boolean fused = true;

        final String imageName = "rootfs.img";

        String imagePath = FlashUtils.IMAGE_DIRECTORY + imageName;
        File file = new File(imagePath);

        // A missing file leaves fused true, so the step finishes successfully without writing
        // anything.
        if (!file.exists()) {
            System.err.println("Skipping " + imageName + ". File not present");
        } else {
            fileHandle = WinUtils.getHandle(file.getAbsolutePath());

            if (fileHandle == null) {
                System.err.println("File Handle is null for "
                        + imageName + ". Skipping it");
                fused = false;
            } else {

                // The first two characters of the path give the drive, for example "E:\" becomes
                // "E:", so the device path opened is \\.\E:. The cast requires targetDevice to be
                // a DiskInfoWindows, because this constructor does not check it.
                String volumePath = "\\\\.\\"
                        + ((DiskInfoWindows) this.targetDevice).getPath().substring(0, 2);
                volumeHandle = WinUtils.getHandle(volumePath);

                if (volumeHandle == null) {
                    System.err.println("Volume Handle is null for "
                            + ((DiskInfoWindows) this.targetDevice).getPath()
                            + ". Skipping it");
                    WinUtils.releaseHandle(fileHandle);
                    fileHandle = null;
                    fused = false;
                } else {

                    // Writing goes through the physical drive handle, while the volume handle is
                    // kept open for locking.
                    diskHandle = WinUtils.getPhysicalDriveHandle(volumeHandle);

                    if (diskHandle == null) {
                        System.err.println("Physical Disk Handle is null for "
                                + ((DiskInfoWindows) this.targetDevice).getPath()
                                + ". Skipping it");
                        WinUtils.releaseHandle(fileHandle);
                        WinUtils.releaseHandle(volumeHandle);
                        fileHandle = null;
                        volumeHandle = null;
                        fused = false;
                    } else {

                        // Locking and dismounting the volume come before the raw copy, so Windows
                        // does not hold the volume while its sectors are overwritten.
                        WinUtils.lockVolume(volumeHandle);
                        WinUtils.dismountVolume(volumeHandle);

                        // Element 5 of the installable start-sector and sector-count tables is
                        // used as the rootfs partition, with both values narrowed to int.
                        if (!WinUtils.copySectorDataFromFileToPartition(fileHandle,
                                diskHandle,
                                (int) FlashUtils.ARTIK530_INSTALLABLE_PARTITION_START_SECTORS[5],
                                (int) FlashUtils.ARTIK530_INSTALLABLE_FILESYSTEM_TOTAL_SECTORS[5],
                                ((DiskInfoWindows) this.targetDevice).getSectorSize())) {
                            System.err.println("Failed to fuse image file "
                                    + imageName + ". Skipping...");
                            fused = false;
                        }
                    }
                }
            }
        }

        // Cleanup runs on every path; handles already released above were set to null, and
        // releasing null does nothing.
        WinUtils.unlockVolume(volumeHandle);
        // unlockVolume above still uses the open volume handle, so the handles are released only
        // after it.
        WinUtils.releaseHandle(diskHandle);
        WinUtils.releaseHandle(volumeHandle);
        WinUtils.releaseHandle(fileHandle);

        // This is the only failure exit, and it comes after cleanup so that no handle stays open
        // when the task returns false.
        if (!fused) {
            this.reporter.failedStep("Failed to fuse rootfs.img...");
            return false;
        }
        this.reporter.finishStep("Fusing Rootfs done...");

        return true;
    }
}
