/*
 * Installs an sdb workaround systemd unit into the Artik 530 root file system image. rootfs.img is
 * mounted, unit files from ism/artik530/ are copied into lib/systemd/system, and a relative
 * symlink enables them. The image is then flushed and unmounted, and the mount directory is
 * removed. The device type decides which units are installed.
 */
package org.ixvanix.iotsetupmanager.linux.tasks;

import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.PasswordCancelledException;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.linux.ProcessManagerLinux;
import org.ixvanix.iotsetupmanager.linux.ResourceUtils;

public class TaskCopySDBServiceArtik530 extends AbstractFlashingTask {

	public TaskCopySDBServiceArtik530(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);
	}

	@Override
	public Boolean call() throws PasswordCancelledException {
		
		reporter.startStep("Copying SDB Service...");
		
		ProcessManagerLinux pm = new ProcessManagerLinux();
		pm.runCommandElevated(false, "mkdir", ResourceUtils.FILEDIR+"sdb-service-dir");
		pm.runCommandElevated(false, "mount", "-n", ResourceUtils.IMAGEDIR+"/rootfs.img", ResourceUtils.FILEDIR+"sdb-service-dir");
		
		// Headless profiles enable the service directly from multi-user.target. Every other type
		// gets the headed service, saved as sdb-workaround.service, plus a timer that is enabled
		// from timers.target.
		if(flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADLESS) {
			pm.runCommandElevated(false, "cp", ResourceUtils.FILEDIR+ResourceUtils.ARTIKDIR+"sdb-workaround.service", ResourceUtils.FILEDIR+"sdb-service-dir/lib/systemd/system/");
			// The link target is relative, so it resolves inside the device's own
			// /lib/systemd/system once booted, not on the host.
			pm.runCommandElevated(false, "ln", "-s", "../sdb-workaround.service", ResourceUtils.FILEDIR+"sdb-service-dir/lib/systemd/system/multi-user.target.wants/");
		}
		else {
			// Renamed on copy so the timer, which by default activates the service sharing its
			// name, finds it.
			pm.runCommandElevated(false, "cp", ResourceUtils.FILEDIR+ResourceUtils.ARTIKDIR+"sdb-workaround-headed.service", ResourceUtils.FILEDIR+"sdb-service-dir/lib/systemd/system/sdb-workaround.service");
			pm.runCommandElevated(false, "cp", ResourceUtils.FILEDIR+ResourceUtils.ARTIKDIR+"sdb-workaround.timer", ResourceUtils.FILEDIR+"sdb-service-dir/lib/systemd/system/");
			pm.runCommandElevated(false, "ln", "-s", "../sdb-workaround.timer", ResourceUtils.FILEDIR+"sdb-service-dir/lib/systemd/system/timers.target.wants/");			
		}
		
		pm.runCommandElevated(false, "sync");
		pm.runCommandElevated(false, "sync");
		pm.runCommandElevated(false, "sleep", "0.5");
		// -d also releases the loop device created by the mount above.
		pm.runCommandElevated(false, "umount", "-fd", ResourceUtils.FILEDIR+"sdb-service-dir");
		pm.runCommandElevated(false, "rm", "-rf", ResourceUtils.FILEDIR+"sdb-service-dir");
		
		reporter.finishStep("Copying SDB Service...Done");
		return true;
	}

}
