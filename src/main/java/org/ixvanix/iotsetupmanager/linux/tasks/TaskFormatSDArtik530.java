/*
 * Partitions and formats the target SD card for Artik 530 by running the staged mk_sdboot.sh as
 * root with -f. It fails early with IllegalArgumentException if the script has not been staged.
 */
package org.ixvanix.iotsetupmanager.linux.tasks;

import java.io.File;

import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.DiskInfo;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.PasswordCancelledException;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.linux.ProcessManagerLinux;
import org.ixvanix.iotsetupmanager.linux.ResourceUtils;

public class TaskFormatSDArtik530 extends AbstractFlashingTask {

	public TaskFormatSDArtik530(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);
	}

	@Override
	public Boolean call() throws PasswordCancelledException {
		reporter.startStep("Making partitions of SD card [Artik 530]...");
		File f = new File(ResourceUtils.FILEDIR+ResourceUtils.ARTIKDIR+"mk_sdboot.sh");
		// Checked before anything is run as root, so a missing script stops the task without
		// running any command.
		if (!f.exists()) {
			throw new IllegalArgumentException("Script path is not found: "+ResourceUtils.FILEDIR+"mk_sdboot.sh");
		}
		
		ProcessManagerLinux pm = new ProcessManagerLinux();
		
		String instOpt = "";

		
		// -i is added only for the installable types, the same rule the boot and platform tasks
		// use.
		if(flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADED_INSTALLABLE || 
				flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADLESS_INSTALLABLE) {
			instOpt = "-i";
		}
		
		// -f selects formatting here; the same -w images directory is passed as in the other
		// mk_sdboot.sh calls.
		pm.runCommandElevated(false, ResourceUtils.FILEDIR+ResourceUtils.ARTIKDIR+"mk_sdboot.sh", "-m", "artik530", "-d", ((DiskInfo)targetDevice).getPath(), 
				"-w", ResourceUtils.IMAGEDIR, "-f", instOpt);
		reporter.finishStep("Making partitions of SD card [Artik 530]...Done");
		return true;
	}

}
