/*
 * Copies a per-profile network config from the wizard's network profile directory into the
 * device's system-data image as etc/setup-adaptor/config.json. The image is loop-mounted at
 * MOUNT_DIR, the target directory is created, and the file is copied. The image is then flushed
 * and unmounted in a finally block, and the mount directory is removed.
 */
package org.ixvanix.iotsetupmanager.linux.tasks;

import java.io.File;

import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.IoTSetupWizard;
import org.ixvanix.iotsetupmanager.PasswordCancelledException;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.linux.ProcessManagerLinux;
import org.ixvanix.iotsetupmanager.linux.ResourceUtils;

public class TaskCopyWifiConfigCommon extends AbstractFlashingTask {

	private static final String MOUNT_DIR = ResourceUtils.FILEDIR+"system-data/";
	private static final String ADAPTOR_DIR = MOUNT_DIR + "etc/setup-adaptor/";
	private static final String CONFIG_FILE = ADAPTOR_DIR + "config.json";

	public TaskCopyWifiConfigCommon(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);
	}

	@Override
	public Boolean call() throws Exception {
		reporter.startStep("Copying Wifi Config...");

		// For example, a profile named home is looked up as home.config.json in the directory
		// returned by getNetworkProfileDir.
		File configFile = new File(IoTSetupWizard.getNetworkProfileDir() + flashProfile.name + ".config.json");
		// Checked before any mount, so a missing file returns false with nothing to undo.
		if (!configFile.exists()) {
	        reporter.failedStep("Wireless config file not found");
			return false;
		}
		
		ProcessManagerLinux pm = new ProcessManagerLinux();
		pm.runCommandElevated(false, "mkdir", MOUNT_DIR);
		pm.runCommandElevated(false, "mount", "-n", ResourceUtils.IMAGEDIR + "/system-data.img", MOUNT_DIR);
		// -p creates etc/ too if the image lacks it, and succeeds if the directory already exists.
		pm.runCommandElevated(false, "mkdir", "-p", ADAPTOR_DIR);
		try {
			pm.runCommandElevated(false, "cp", "\"" + configFile.getPath() + "\"", CONFIG_FILE);
		} catch (PasswordCancelledException e) {
			e.printStackTrace();
			throw e;
		} finally {
			pm.runCommandElevated(false, "sync");
			pm.runCommandElevated(false, "sync");
			pm.runCommandElevated(false, "sleep", "0.5");
			pm.runCommandElevated(false, "umount", "-fd", MOUNT_DIR);
			pm.runCommandElevated(false, "rm", "-rf", MOUNT_DIR);
		}
		
		reporter.finishStep("Copying Wifi Config...Done");
		return true;
	}
	

}
