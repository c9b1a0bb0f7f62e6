package org.ixvanix.iotsetupmanager.windows.tasks;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.windows.DiskInfoWindows;
import org.ixvanix.iotsetupmanager.windows.Ext4FileSystemUtils;
import org.ixvanix.iotsetupmanager.windows.WinUtils;

/**
 * Installs the RPM files inside the rpm folder.
 */

public class TaskInstallRPMCommon extends AbstractFlashingTask {
    /**
     * Constructor.
     *
     * @param flashProfile The Flash Profile for this profile
     * @param targetDevice The target device to flash the image to.
     * @param reporter     The Object for the gui where progress is reported.
     */
    public TaskInstallRPMCommon(final FlashProfile flashProfile,
                                final TargetDeviceInfo targetDevice,
                                final Reporter reporter) {
        super(flashProfile, targetDevice, reporter);

        if (!DiskInfoWindows.class.isInstance(targetDevice)) {
            throw new IllegalArgumentException("Target Device is not an instance "
                    + "of DiskInfoWindows!!!");
        }
    }

    /**
     * install rpm.
     *
     * @return true on success, false if the rootfs image could not be mounted.
     * @throws Exception on error.
     */
    @Override
    public Boolean call() throws Exception {
        this.reporter.startStep("Installing RPMs...");

        // Empty rpm path and missing directory both count as success; nothing is mounted.
        if (StringUtils.isEmpty(this.flashProfile.rpmPath)) {
            this.reporter.finishStep("RPM dir empty. Skipping..");
            return true;
        }

        if (!this.flashProfile.rpmDirExists()) {
            this.reporter.finishStep("RPM dir does not exist. Skipping..");
            return true;
        }

        String tempDirPath = "ism/tempdir/";
        File tempMountDir = new File(tempDirPath);

        /*
         * Create an empty directory for mounting images
         */
        FileUtils.forceMkdir(tempMountDir);

        /*
         * Create an empty directory for storing extracted contents
         */
        String rpmDirPath = "ism/temprpmdir/";
        File tempRpmDir = new File(rpmDirPath);
        FileUtils.forceMkdir(tempRpmDir);

        Ext4FileSystemUtils fsutils = new Ext4FileSystemUtils();

        // Mount failure removes both temp directories and fails the task, unlike the wifi task.
        if (!fsutils.mountDiskImage(".\\ism\\images\\rootfs.img", tempDirPath)) {
            System.err.println("Failed to mount rootfs image!!");
            FileUtils.deleteDirectory(tempMountDir);
            FileUtils.deleteDirectory(tempRpmDir);
            this.reporter.failedStep("RPM installation failed");
            return false;
        }

        // Search is recursive and matches only the rpm extension.
        Collection<File> files = FileUtils.listFiles(
                new File(this.flashProfile.rpmPath), new String[]{"rpm"}, true);

        for (File file : files) {
            // Cleared per package so files from one RPM are not copied again with another's modes.
            FileUtils.cleanDirectory(tempRpmDir);
            System.out.println(String.format("Extracting file: [%s]", file.getAbsolutePath()));

            // Filled by extraction with each file's permission bits; copyAllFiles applies them in
            // the image.
            HashMap<String, Integer> modeMap = new HashMap<String, Integer>();

            WinUtils.extractRPMPayload(file.getAbsolutePath(), rpmDirPath, modeMap);

            for (String fileName : modeMap.keySet()) {
                System.out.println(String.format("[%s] - [%o]", fileName, modeMap.get(fileName)));
            }


            fsutils.copyAllFiles(rpmDirPath, tempDirPath, modeMap);


        }

        // Both wifi tweaks are applied on every device type except RPI3 headless, and only if the
        // target file exists.
        if (this.flashProfile.deviceType != FlashProfile.DeviceTYPE.RPI3_HEADLESS) {
            if (fsutils.doesFileExist(tempDirPath + "usr/bin/wifi-loader")) {
                System.err.println("Setting Capability");
                byte[] capabilityBytes = new byte[]{0x01, 0x00, 0x00, 0x02, 0x02, 0x00, 0x15,
                        0x00, 0x02, 0x00, 0x15, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                fsutils.setCapability(tempDirPath + "usr/bin/wifi-loader", capabilityBytes);
            } else {
                System.err.println("Skipping capability setting. File does not exist");
            }

            if (fsutils.doesFileExist(tempDirPath + "usr/bin/wlan.sh")) {
                System.err.println("Setting mode");
                // Octal literal: owner rwx, group and others rx.
                fsutils.setMode(tempDirPath + "usr/bin/wlan.sh", 0755);
            } else {
                System.err.println("Skipping filemode setting. File does not exist");
            }
        }

        // Unmount before clearing devices and deleting the temp directories.
        fsutils.unMountPath(tempDirPath);

        fsutils.clearAllDevices();

        /*
         * Delete the temporary empty directory we had created for rpm extraction
         */
        FileUtils.deleteDirectory(tempRpmDir);
        /*
         * Also delete the temporary directory for mounting
         */
        FileUtils.deleteDirectory(tempMountDir);

        this.reporter.finishStep("RPM installation done...");
        return true;

    }
}
