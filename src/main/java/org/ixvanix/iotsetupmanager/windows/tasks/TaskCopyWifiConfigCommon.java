/*
 * Flashing task that runs only when a per-profile Wi-Fi config JSON exists. It writes that file
 * into the system-data image and installs the setup-adaptor systemd unit into the rootfs image.
 * call runs the two steps in order and stops at the first failure. Each step mounts its image at
 * the shared local ism/tempdir/ through Ext4FileSystemUtils and copies files in. It then unmounts,
 * clears devices, deletes the directory and unloads the library, so the second mount starts fresh.
 * The constructor accepts only a DiskInfoWindows target.
 */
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
import org.ixvanix.iotsetupmanager.windows.FlashUtils;

public class TaskCopyWifiConfigCommon extends AbstractFlashingTask {

	public TaskCopyWifiConfigCommon(final FlashProfile flashProfile,
			final TargetDeviceInfo targetDevice, final Reporter reporter) {
		super(flashProfile, targetDevice, reporter);

		// Any other device type is rejected before a step runs; a null target also fails this
		// check and throws.
		if (!DiskInfoWindows.class.isInstance(targetDevice)) {
			throw new IllegalArgumentException(
					"Target Device is not an instance of DiskInfoWindows!!!");
		}
	}

	/**
	 * Returns true when the config is copied or missing, and false when the image could not be
	 * mounted.
	 */
	private Boolean copyConfigFile() throws Exception {
		// The directory and name are joined with no separator added, so a directory "profiles/"
		// and a name "home" give "profiles/home.config.json".
		File configFile = new File(IoTSetupWizard.getNetworkProfileDir()
				+ this.flashProfile.name + ".config.json");
		if (!configFile.exists()) {
			reporter.finishStep("Wireless config file not found. Skipping");
			return true;
		}

		// This relative path is resolved against the working directory. It is both the local mount
		// point and the prefix for paths inside the mounted image.
		String tempDirPath = "ism/tempdir/";
		
		String adaptorDir = tempDirPath + "etc/setup-adaptor/";
		String configFileDestinationPath = adaptorDir + "config.json";

		File tempMountDir = new File(tempDirPath);
		FileUtils.forceMkdir(tempMountDir);

		Ext4FileSystemUtils fsutils = new Ext4FileSystemUtils();
		if (!fsutils.mountDiskImage(FlashUtils.IMAGE_DIRECTORY
				+ "system-data.img", tempDirPath)) {
			System.err.println("Failed to mount system-data image!!");
			// The mount directory is removed on failure so a later attempt starts from an empty
			// directory.
			FileUtils.deleteDirectory(tempMountDir);
			reporter.failedStep("Failed to mount system-data.img..");
			return false;
		}
		
		fsutils.createDirectory(adaptorDir);
		fsutils.copyFileToDirectory(configFile.getAbsolutePath(),
				configFileDestinationPath);

		// The unmount comes first so the directory is no longer a mount point when it is deleted
		// below.
		fsutils.unMountPath(tempDirPath);

		fsutils.clearAllDevices();
		FileUtils.deleteDirectory(tempMountDir);

		// The library is unloaded after each use, and the next step builds its own
		// Ext4FileSystemUtils.
		Ext4FileSystemUtils.unLoadLibrary();
		return true;
	}

	/**
	 * Installs the service only when a Wi-Fi config exists. It returns false when the service file
	 * could not be copied out or the image could not be mounted.
	 */
	private Boolean setRetrySetupAdaptorService() throws Exception {
		File configFile = new File(IoTSetupWizard.getNetworkProfileDir()
				+ this.flashProfile.name + ".config.json");
		if (!configFile.exists()) {
			reporter.finishStep("config file not found. Skipping");
			return true;
		}
		// This scratch directory is kept apart from the mount point, so the service file sits
		// outside the mounted tree while it is copied in.
		String tempWorkingPath = "ism/tmp/";
		File tempWorkingDir = new File(tempWorkingPath);
		FileUtils.forceMkdir(tempWorkingDir);

		String serviceFileName = "setup-adaptor.service";
		String serviceFilePath = tempWorkingPath + serviceFileName;
		//try to copy service file
		FlashUtils.copyResourceFile(serviceFileName, tempWorkingPath);
		File serviceFile = new File(serviceFilePath);
		// Success of copyResourceFile is judged by testing for the file on disk, not by a return
		// value.
		if (!serviceFile.exists()) {
			System.err.println("service file not copied... : "
					+ serviceFilePath);
			reporter.finishStep("service file not found. Error");
			return false;
		} else
			System.out.println("service file is copied... : "
					+ serviceFile.getAbsolutePath());

		String tempDirPath = "ism/tempdir/";

		File tempMountDir = new File(tempDirPath);
		FileUtils.forceMkdir(tempMountDir);

		Ext4FileSystemUtils fsutils = new Ext4FileSystemUtils();
		// This reuses the same ism/tempdir/ mount point as copyConfigFile, which works because
		// that method has already unmounted and deleted it.
		if (!fsutils.mountDiskImage(FlashUtils.IMAGE_DIRECTORY + "rootfs.img", tempDirPath)) {
			System.err.println("Failed to mount rootfs image!!");
			FileUtils.deleteDirectory(tempMountDir);
			reporter.failedStep("Failed to mount rootfs.img..");
			return false;
		}
		String serviceDir = tempDirPath + "usr/lib/systemd/system/";
		String serviceFileDestinationPath = serviceDir + serviceFileName;
		// Any existing unit file is removed first so the copy replaces it.
		if (fsutils.doesFileExist(serviceFileDestinationPath)) {
			System.out.println("delete existing service file : " +serviceFileDestinationPath);
			fsutils.removeFile(serviceFileDestinationPath);
		}
		System.out.println(String.format("Copy file from : {%s} to {%s}",serviceFile.getAbsolutePath(), serviceFileDestinationPath));

		fsutils.copyFileToDirectory(serviceFile.getAbsolutePath(),
				serviceFileDestinationPath );
		fsutils.unMountPath(tempDirPath);

		fsutils.clearAllDevices();
		FileUtils.deleteDirectory(tempMountDir);
		// Both the mount directory and the scratch directory are removed before the library is
		// unloaded.
		FileUtils.deleteDirectory(tempWorkingDir);

		Ext4FileSystemUtils.unLoadLibrary();
		return true;
	}

	/**
	 * Returns false when either step fails.
	 */
	@Override
	public Boolean call() throws Exception {
		reporter.startStep("Copying Wifi configs..");
		// Short-circuit: setRetrySetupAdaptorService runs only if copyConfigFile returned true.
		// call itself reports nothing on failure, because the failing method already did.
		if (!copyConfigFile() || !setRetrySetupAdaptorService())
			return false;
		reporter.finishStep("Wifi Config prepared..");
		return true;
	}

}
