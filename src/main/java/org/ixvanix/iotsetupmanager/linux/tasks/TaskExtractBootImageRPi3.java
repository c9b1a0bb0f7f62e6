/*
 * Writes the Raspberry Pi 3 boot image to the target disk by running the staged sd_fusing_rpi3.sh
 * as root, with the disk path, the profile's boot image and the images working directory.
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

public class TaskExtractBootImageRPi3 extends AbstractFlashingTask {

	public TaskExtractBootImageRPi3(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);
	}

	@Override
	public Boolean call() throws PasswordCancelledException {
		reporter.startStep("Flashing Boot...");
		ProcessManagerLinux pm = new ProcessManagerLinux();
		// Requires the script to be staged in ism/rpi3/ and the target to be a DiskInfo. The step
		// is reported done once runCommandElevated returns.
		pm.runCommandElevated(false, ResourceUtils.FILEDIR+ResourceUtils.RPIDIR+"sd_fusing_rpi3.sh", "-d", ((DiskInfo)targetDevice).getPath(),
				"-b", flashProfile.bootPath, "-w", ResourceUtils.IMAGEDIR);
		reporter.finishStep("Flashing Boot...Done");
		return true;
	}

}
