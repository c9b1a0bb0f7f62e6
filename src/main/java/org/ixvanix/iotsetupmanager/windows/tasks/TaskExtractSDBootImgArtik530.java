package org.ixvanix.iotsetupmanager.windows.tasks;

import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.windows.DiskInfoWindows;
import org.ixvanix.iotsetupmanager.windows.FlashUtils;
import org.ixvanix.iotsetupmanager.windows.WinUtils;

/**
 * Extracts the sd-boot images located in Linux bundle to the images folder
 * for ARTIK530 board.
 */
public class TaskExtractSDBootImgArtik530 extends AbstractFlashingTask {

    /**
     * Constructor.
     *
     * @param flashProfile The Flash Profile for this profile
     * @param targetDevice The target device to flash the image to.
     * @param reporter     The Object for the gui where progress is reported.
     */
    public TaskExtractSDBootImgArtik530(final FlashProfile flashProfile,
                                        final TargetDeviceInfo targetDevice,
                                        final Reporter reporter) {
        super(flashProfile, targetDevice, reporter);

        if (!DiskInfoWindows.class.isInstance(targetDevice)) {
            throw new IllegalArgumentException("Target Device is not an instance "
                    + "of DiskInfoWindows!!!");
        }
    }

    /**
     * Extracts the SD boot images and copies an empty boot image.
     *
     * @return Boolean True if no exception is thrown.
     * @throws Exception on error.
     */
    @Override
    public Boolean call() throws Exception {
        this.reporter.startStep("Extracting SD Boot Image...");

        FlashUtils.copyResourceFile("linux/artik530/",
                "tizen-sd-boot-artik530.tar.gz", "ism/artik530/");
        // The archive is extracted into the same images folder that the fuse tasks read from.
        if (!WinUtils.extractTarGzFile("ism/artik530/tizen-sd-boot-artik530.tar.gz",
                FlashUtils.IMAGE_DIRECTORY)) {
            this.reporter.failedStep("Failed to extract SD Boot Image...");
            return false;
        }

        /*
         * Copy an empty boot image for image preparation.
         */
        System.out.println("Boot Image not provided. "
                + "Copying empty boot image for image preparation...");
        FlashUtils.copyResourceFile("windows/", "boot.img", FlashUtils.IMAGE_DIRECTORY);

        this.reporter.finishStep("Extracted SD Boot Image...");
        return true;
    }
}
