/*
 * Writes the Raspberry Pi 3 platform image to the target disk with the staged sd_fusing_rpi3.sh,
 * run as root.
 */
package org.ixvanix.iotsetupmanager.linux.tasks;

import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.DiskInfo;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.PasswordCancelledException;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.linux.ProcessManagerLinux;
import org.ixvanix.iotsetupmanager.linux.ResourceUtils;

public class TaskExtractPlatformImageRPi3 extends AbstractFlashingTask {

	public TaskExtractPlatformImageRPi3(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);
	}

	@Override
	public Boolean call() throws PasswordCancelledException {
		reporter.startStep("Flashing Platform...");
		ProcessManagerLinux pm = new ProcessManagerLinux();
		// Same call as the boot task, except that the profile's platformPath follows -b in place
		// of bootPath.
		pm.runCommandElevated(false, ResourceUtils.FILEDIR+ResourceUtils.RPIDIR+"sd_fusing_rpi3.sh", "-d", ((DiskInfo)targetDevice).getPath(),
				"-b", flashProfile.platformPath, "-w", ResourceUtils.IMAGEDIR);
		reporter.finishStep("Flashing Platform...Done");
		return true;
	}

}
