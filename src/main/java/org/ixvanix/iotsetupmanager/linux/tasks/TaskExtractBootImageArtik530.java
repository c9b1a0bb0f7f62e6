/*
 * Writes the Artik 530 boot image onto the target disk. It runs the staged mk_sdboot.sh as root
 * with the device path, the profile's boot image (-b) and the images working directory (-w).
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

public class TaskExtractBootImageArtik530 extends AbstractFlashingTask {	
	
	public TaskExtractBootImageArtik530(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);
	}

	@Override
	public Boolean call() throws PasswordCancelledException {	
		reporter.startStep("Extracting Boot [Artik]...");
		ProcessManagerLinux pm = new ProcessManagerLinux();
		
		String instOpt = "";

		
		// Only the two installable types set -i. The format and platform tasks apply the same
		// rule, so all three mk_sdboot.sh calls agree.
		if(flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADED_INSTALLABLE || 
				flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADLESS_INSTALLABLE) {
			instOpt = "-i";
		}
		
		// The cast requires the target to be a DiskInfo; any other TargetDeviceInfo kind throws
		// ClassCastException here.
		pm.runCommandElevated(false, ResourceUtils.FILEDIR+ResourceUtils.ARTIKDIR+"mk_sdboot.sh", "-m", "artik530", "-d", ((DiskInfo)targetDevice).getPath(),
				"-b", flashProfile.bootPath, "-w", ResourceUtils.IMAGEDIR, 
				instOpt);
		
		reporter.finishStep("Extracting Boot [Artik]...Done");
		return true;
	}
}
