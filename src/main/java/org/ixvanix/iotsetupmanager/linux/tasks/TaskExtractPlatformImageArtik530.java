/*
 * Writes the Artik 530 platform image onto the target disk through the staged mk_sdboot.sh, run as
 * root. -p names the profile's platform image and -w the images working directory.
 */
package org.ixvanix.iotsetupmanager.linux.tasks;

import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.DiskInfo;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.linux.ProcessManagerLinux;
import org.ixvanix.iotsetupmanager.linux.ResourceUtils;

public class TaskExtractPlatformImageArtik530 extends AbstractFlashingTask {

	public TaskExtractPlatformImageArtik530(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);
	}

	@Override
	public Boolean call() throws Exception {
		reporter.startStep("Extarcting Platform [Artik]...");
		ProcessManagerLinux pm = new ProcessManagerLinux();
		
		String instOpt = "";

		
		// -i is set only for the installable types, matching the boot and format tasks.
		if(flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADED_INSTALLABLE || 
				flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADLESS_INSTALLABLE) {
			instOpt = "-i";
		}
		
		// Differs from the boot extraction call only in passing -p with platformPath where that
		// call passes -b with bootPath.
		pm.runCommandElevated(false, ResourceUtils.FILEDIR+ResourceUtils.ARTIKDIR+"mk_sdboot.sh", "-m", "artik530", "-d", ((DiskInfo)targetDevice).getPath(),
				"-p", flashProfile.platformPath, "-w", ResourceUtils.IMAGEDIR, 
				instOpt);
		
		reporter.finishStep("Extracting Platform [Artik]...Done");
		
		return true;
	}

}
