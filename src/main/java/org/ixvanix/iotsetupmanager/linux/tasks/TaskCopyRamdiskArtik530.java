/*
 * Patches the Artik 530 ramdisk image and then places it inside the boot image. ramdisk.img is
 * loop-mounted, its /usr/sbin/init is replaced by the staged init_3, and it is unmounted. boot.img
 * is then mounted on the same directory and the patched ramdisk.img is copied into it. Each image
 * must be unmounted before the next mount reuses the mount point, and the mount directory is
 * removed at the end.
 */
package org.ixvanix.iotsetupmanager.linux.tasks;

import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.PasswordCancelledException;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.linux.ProcessManagerLinux;
import org.ixvanix.iotsetupmanager.linux.ResourceUtils;

public class TaskCopyRamdiskArtik530 extends AbstractFlashingTask {

	public TaskCopyRamdiskArtik530(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);
	}

	@Override
	public Boolean call() throws PasswordCancelledException {
		
		reporter.startStep("Copying Ramdisk...");
		
		ProcessManagerLinux pm = new ProcessManagerLinux();
		pm.runCommandElevated(false, "mkdir", ResourceUtils.FILEDIR+"ramdisk");
		// Mounting a regular image file uses a loop device, and -n keeps the mount out of
		// /etc/mtab.
		pm.runCommandElevated(false, "mount", "-n", ResourceUtils.IMAGEDIR+"/ramdisk.img", ResourceUtils.FILEDIR+"ramdisk");
		pm.runCommandElevated(false, "cp", ResourceUtils.FILEDIR+ResourceUtils.ARTIKDIR+"init_3", ResourceUtils.FILEDIR+"ramdisk/usr/sbin/init");
		pm.runCommandElevated(false, "chmod", "+x", ResourceUtils.FILEDIR+"ramdisk/usr/sbin/init");
		// The two syncs and the short sleep flush writes before the forced unmount, where -d also
		// frees the loop device.
		pm.runCommandElevated(false, "sync");
		pm.runCommandElevated(false, "sync");
		pm.runCommandElevated(false, "sleep", "0.5");
		pm.runCommandElevated(false, "umount", "-fd", ResourceUtils.FILEDIR+"ramdisk");
		pm.runCommandElevated(false, "mount", "-n", ResourceUtils.IMAGEDIR+"/boot.img", ResourceUtils.FILEDIR+"ramdisk");
		// Copies the image edited above, so this has to follow its unmount.
		pm.runCommandElevated(false, "cp", ResourceUtils.IMAGEDIR+"/ramdisk.img", ResourceUtils.FILEDIR+"ramdisk/");
		pm.runCommandElevated(false, "sync");
		pm.runCommandElevated(false, "sync");
		pm.runCommandElevated(false, "sleep", "0.5");
		pm.runCommandElevated(false, "umount", "-fd", ResourceUtils.FILEDIR+"ramdisk");
		pm.runCommandElevated(false, "rm", "-rf", ResourceUtils.FILEDIR+"ramdisk");
		
		reporter.finishStep("Copying Ramdisk...Done");
		return true;
	}

}
