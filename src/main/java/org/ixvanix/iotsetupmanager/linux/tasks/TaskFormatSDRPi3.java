/*
 * Partitions and formats the target SD card for Raspberry Pi 3 by running the staged
 * sd_fusing_rpi3.sh as root with --format, after checking that the script exists.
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

public class TaskFormatSDRPi3 extends AbstractFlashingTask {

	public TaskFormatSDRPi3(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);
	}

	@Override
	public Boolean call() throws PasswordCancelledException {
		reporter.startStep("Making partitions of SD card...");
		// The script is expected at ism/rpi3/, where ResourceUtils.copyToFile places the resource
		// rpi3/sd_fusing_rpi3.sh.
		File f = new File(ResourceUtils.FILEDIR+ResourceUtils.RPIDIR+"sd_fusing_rpi3.sh");
		if (!f.exists()) {
			throw new IllegalArgumentException("Kernel path is not found: "+ResourceUtils.FILEDIR+"sd_fusing_rpi3.sh");
		}
		
		ProcessManagerLinux pm = new ProcessManagerLinux();
		// Unlike the flashing calls, no image or -w directory is passed; the disk path from the
		// DiskInfo target is the only input.
		pm.runCommandElevated(false, ResourceUtils.FILEDIR+ResourceUtils.RPIDIR+"sd_fusing_rpi3.sh", "-d", ((DiskInfo)targetDevice).getPath(), "--format");
		reporter.finishStep("Making partitions of SD card...Done");
		return true;
	}

}
