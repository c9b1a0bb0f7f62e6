package org.ixvanix.iotsetupmanager.windows.tasks;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.IoTSetupWizard;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.windows.DiskInfoWindows;
import org.ixvanix.iotsetupmanager.windows.Ext4FileSystemUtils;

/**
 * This task copies the wireless configurations that the user has provided while creating
 * a new profile. It takes the config from the file named <profile_name>.config.json and
 * places it in the system data partition, so that the target device can automatically
 * connect to the provided network.
 */
public class TaskCopyWifiConfigCommon extends AbstractFlashingTask {

    /**
     * Constructor.
     *
     * @param flashProfile The Flash Profile for this profile
     * @param targetDevice The target device to flash the image to.
     * @param reporter     The Object for the gui where progress is reported.
     */
    public TaskCopyWifiConfigCommon(final FlashProfile flashProfile,
                                    final TargetDeviceInfo targetDevice,
                                    final Reporter reporter) {
        super(flashProfile, targetDevice, reporter);

        // Later code expects a DiskInfoWindows target, so the type is enforced before any work
        // starts.
        if (!DiskInfoWindows.class.isInstance(targetDevice)) {
            throw new IllegalArgumentException("Target Device is not an instance "
                    + "of DiskInfoWindows!!!");
        }
    }

    /**
     * Copies the wifi config into the system-data image.
     *
     * @return true if no exception is thrown.
     * @throws Exception on error.
     */
    @Override
    public Boolean call() throws Exception {
        this.reporter.startStep("Copying Wifi configs..");

        // The path is built by plain concatenation, so getNetworkProfileDir must end with a
        // separator.
        File configFile = new File(IoTSetupWizard.getNetworkProfileDir()
                + this.flashProfile.name + ".config.json");

        // A missing config is not an error: the step finishes and the flash continues without wifi
        // setup.
        if (!configFile.exists()) {
            this.reporter.finishStep("Wireless config file not found. Skipping");
            return true;
        }

        String tempDirPath = "ism/tempdir/";
        String adaptorDir = tempDirPath + "etc/setup-adaptor/";
        String configFileDestinationPath = adaptorDir + "config.json";

        File tempMountDir = new File(tempDirPath);

        /*
         * Create an empty directory for mounting images
         */
        FileUtils.forceMkdir(tempMountDir);
        Ext4FileSystemUtils fsutils = new Ext4FileSystemUtils();

        // Unlike the ramdisk task, a mount failure here still returns true and reports the step as
        // finished, so flashing goes on without the config.
        if (!fsutils.mountDiskImage(".\\ism\\images\\system-data.img", tempDirPath)) {
            System.err.println("Failed to mount system-data image!!");
            FileUtils.deleteDirectory(tempMountDir);
            this.reporter.finishStep("Failed to mount system-data.img..");
            return true;
        }

        // The directory may not exist in the image, so it is created before copying config.json
        // into it.
        fsutils.createDirectory(adaptorDir);
        fsutils.copyFileToDirectory(configFile.getAbsolutePath(),
                configFileDestinationPath);

        // The image must be unmounted before the temp directory is deleted and before later tasks
        // reuse the same mount point.
        fsutils.unMountPath(tempDirPath);

        fsutils.clearAllDevices();

        /*
         * Delete the temporary empty directory we had created for mounting
         * system-data image
         */
        FileUtils.deleteDirectory(tempMountDir);

        this.reporter.finishStep("Wifi Config prepared..");
        return true;
    }
}
