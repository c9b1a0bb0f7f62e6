/*
 * Prepares an installable SD image for the Artik530 by mounting rootfs.img into a temporary
 * directory and copying in boot files from the image directory plus bundled resource files. It
 * then marks the scripts executable, puts the eMMC boot script in place of usr/sbin/init,
 * unmounts, and deletes the temporary directory. Mounting must come before any copy, and cleanup
 * runs before the result is reported. The constructor accepts only DiskInfoWindows targets.
 */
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
 * The Class TaskSetupInstallableSDArtik530.
 *
 */
public class TaskSetupInstallableSDArtik530 extends AbstractFlashingTask {

	/**
	 * Instantiates a new installable SD task.
	 *
	 * @param flashProfile
	 *            the flash profile
	 * @param targetDevice
	 *            the target device
	 * @param reporter
	 *            the reporter
	 */
	public TaskSetupInstallableSDArtik530(final FlashProfile flashProfile, final TargetDeviceInfo targetDevice,
			final Reporter reporter) {
		super(flashProfile, targetDevice, reporter);
		// The check runs after super, so it rejects any other device type before call can ever
		// run.
		if (!DiskInfoWindows.class.isInstance(targetDevice)) {
			throw new IllegalArgumentException("Target Device is not an instance of DiskInfoWindows!!!");
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public Boolean call() throws Exception {
		reporter.startStep("Preparing Installable SD card..");
		// This path is relative, so it resolves against the working directory of the process; the
		// mount point and every image path below derive from it.
		final String tempDirPath = "ism/tempdir/";
		final String emmcDir = tempDirPath + "etc/emmcboot_files/";

		// Prepare root FS with installable files.
		final File tempMountDir = new File(tempDirPath);
		FileUtils.forceMkdir(tempMountDir);
		final Ext4FileSystemUtils fsutils = new Ext4FileSystemUtils();
		// Nothing has been copied if the mount fails, so only the empty temporary directory is
		// removed before reporting.
		if (fsutils.mountDiskImage(FlashUtils.IMAGE_DIRECTORY + "rootfs.img", tempDirPath) == false) {
			System.err.println("Failed to mount rootfs image!!");
			FileUtils.deleteDirectory(tempMountDir);
			reporter.failedStep("Failed to mount rootfs.img..");
			return false;
		}
		fsutils.createDirectory(emmcDir);
		String filePath = "";
		File file = null;
		// suc records a missing or uncopied file, but the remaining steps still run so the image
		// is always unmounted and the temp directory deleted; failure is reported only at the end.
		boolean suc = true;
		// A missing boot file stops this loop at the first gap, but the resource loop below still
		// runs.
		for (String fileName : FlashUtils.ARTIK530_EMMC_INSTALLER_FILES_BOOT) {
			System.out.println("Copying file: " + fileName + " to " + "rootfs/etc/emmcboot_files");
			filePath = FlashUtils.IMAGE_DIRECTORY + fileName;
			file = new File(filePath);
			if (file.exists()) {
				suc &= fsutils.copyFileToDirectory(file.getAbsolutePath(), emmcDir + fileName);
			} else {
				System.err.println("Skipping " + fileName + ". File not present");
				suc = false;
				break;
			}
		}
		for (String fileName : FlashUtils.ARTIK530_EMMC_INSTALLER_FILES_RES) {
			System.out.println("Copying file: " + fileName + " to " + "rootfs/etc/emmcboot_files");
			// Each resource is first extracted to ism/artik530/ and then copied from there; the
			// init replacement below reads init_emmc_boot.sh from this same folder.
			FlashUtils.copyResourceFile("linux/artik530/", fileName, "ism/artik530/");
			filePath = "ism/artik530/" + fileName;
			file = new File(filePath);
			if (file.exists()) {
				suc &= fsutils.copyFileToDirectory(file.getAbsolutePath(), emmcDir + fileName);
			} else {
				System.err.println("Skipping " + fileName + ". File not present");
				suc = false;
				break;
			}
		}

		System.out.println("Setting file mode of " + emmcDir + "init_emmc_boot.sh");
		// 0755 is octal: read, write and execute for the owner, read and execute for everyone
		// else. Return values are ignored, so a failed mode change leaves suc unchanged.
		fsutils.setMode(emmcDir + "init_emmc_boot.sh", 0755);
		fsutils.setMode(emmcDir + "init", 0755);

		final String targetPath = "insmod";
		final String initPath = "ism/tempdir/usr/sbin/init";
		System.out.println(String.format("Removing file %s", initPath));
		// The existing init inside the image is removed before the script is written to the same
		// path.
		fsutils.removeFile(initPath);
		System.out.println(String.format("Creating symlink for [%s] at [%s]", targetPath, initPath));
		// The init script is copied in place of a symlink.
		suc &= fsutils.copyFileToDirectory("ism/artik530/init_emmc_boot.sh", tempDirPath + "usr/sbin/init");
		fsutils.setMode(tempDirPath + "usr/sbin/init", 0755);
		System.out.println(String.format("Finshed creating symlink"));

		// Unmounting and clearing devices happen even when copies failed, and both come before the
		// temporary directory is deleted.
		fsutils.unMountPath(tempDirPath);
		fsutils.clearAllDevices();

		FileUtils.deleteDirectory(tempMountDir);
		if (!suc) {
			reporter.failedStep("Failed in setting up installable SD..");
			return false;
		}
		reporter.finishStep("Installable SD Card prepared..");
		return true;
	}
}
