package org.ixvanix.iotsetupmanager.windows.tasks;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.windows.DiskInfoWindows;
import org.ixvanix.iotsetupmanager.windows.Ext4FileSystemUtils;
import org.ixvanix.iotsetupmanager.windows.FlashUtils;

/**
 * This task replaces the init binary inside the ramdisk image
 * with a patched one, for artik530.
 */
public class TaskApplyRamdiskPatchArtik530 extends AbstractFlashingTask {

    /**
     * Constructor.
     *
     * @param flashProfile The Flash Profile for this profile
     * @param targetDevice The target device to flash the image to.
     * @param reporter     The Object for the gui where progress is reported.
     */
    public TaskApplyRamdiskPatchArtik530(FlashProfile flashProfile,
                                         TargetDeviceInfo targetDevice,
                                         Reporter reporter) {
        super(flashProfile, targetDevice, reporter);

        // The casts to DiskInfoWindows elsewhere rely on this check, so a wrong device type fails
        // here at construction rather than mid-flash.
        if (!DiskInfoWindows.class.isInstance(targetDevice)) {
            throw new IllegalArgumentException("Target Device is not an instance "
                    + "of DiskInfoWindows!!!");
        }
    }

    /**
     * Mounts the ramdisk image and copies the patched init into it.
     *
     * @return true on success, false if the ramdisk image could not be mounted.
     */
    @Override
    public Boolean call() throws Exception {
        this.reporter.startStep("Applying Ramdisk Patch...");
        // Relative to the working directory; the mount below uses a backslash path under the same
        // ism folder, so both must resolve from the same place.
        String tempDirPath = "./ism/tempdir/";
        File tempMountDir = new File(tempDirPath);

        // Both variants are copied up front so either can be chosen after the mount without
        // further resource access.
        FlashUtils.copyResourceFile("windows/artik530/",
                "init", "ism/artik530/");

        FlashUtils.copyResourceFile("linux/artik530/",
                "init_2", "ism/artik530/");

        /*
         * Create an empty directory for mounting images
         */
        FileUtils.forceMkdir(tempMountDir);
        Ext4FileSystemUtils fsutils = new Ext4FileSystemUtils();

        // On failure only the mount directory is removed; the copied init files stay in
        // ism/artik530.
        if (!fsutils.mountDiskImage(FlashUtils.IMAGE_DIRECTORY + "ramdisk.img", tempDirPath)) {
            System.err.println("Failed to mount ramdisk image!!");
            FileUtils.deleteDirectory(tempMountDir);
            this.reporter.failedStep("Ramdisk Patch failed");
            return false;
        }

        String srcFile = "init";

        // Installable ARTIK530 profiles get init_2; every other device type keeps the default
        // init.
        if (this.flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADED_INSTALLABLE ||
                this.flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADLESS_INSTALLABLE) {
            srcFile = "init_2";
        }

        // The destination is a full file path inside the mounted image, so the patched binary
        // replaces usr/sbin/init in place.
        fsutils.copyFileToDirectory("ism/artik530/" + srcFile, tempDirPath + "usr/sbin/init");

        // Unmount must precede clearAllDevices and the directory delete, otherwise the mount point
        // is still in use.
        fsutils.unMountPath(tempDirPath);

        fsutils.clearAllDevices();

        /*
         * Delete the temporary empty directory we had created for mounting
         * the ramdisk image
         */
        FileUtils.deleteDirectory(tempMountDir);

        this.reporter.finishStep("Ramdisk Patch done...");
        return true;
    }
}
