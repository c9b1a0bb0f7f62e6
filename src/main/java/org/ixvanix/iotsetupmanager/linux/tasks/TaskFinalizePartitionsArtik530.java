/*
 * Final Artik 530 step, run entirely as root. It removes the staged images directory, then checks
 * and grows the ext file systems on partitions 2, 3, 5 and 6 of the target disk. All four checks
 * run before the first resize.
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

public class TaskFinalizePartitionsArtik530 extends AbstractFlashingTask {

	public TaskFinalizePartitionsArtik530(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);
	}

	@Override
	public Boolean call() throws PasswordCancelledException {	
		reporter.startStep("Starting Resizing of partitions in artik");
		ProcessManagerLinux pm = new ProcessManagerLinux();
		// Removes only ism/images; the scripts elsewhere under ism/ stay until the clean-up task
		// deletes the whole directory.
		pm.runCommandElevated(false, "rm", "-rf", ResourceUtils.IMAGEDIR);
		// Partitions 2, 3, 5 and 6 are each checked before resize, since resize2fs expects a freshly
		// checked filesystem; -f forces the check on a file system that is marked clean.
		pm.runCommandElevated(false, "e2fsck", "-p", "-f", ((DiskInfo)targetDevice).getPartitionPath(2));
		pm.runCommandElevated(false, "e2fsck", "-p", "-f", ((DiskInfo)targetDevice).getPartitionPath(3));
		pm.runCommandElevated(false, "e2fsck", "-p", "-f", ((DiskInfo)targetDevice).getPartitionPath(5));
		pm.runCommandElevated(false, "e2fsck", "-p", "-f", ((DiskInfo)targetDevice).getPartitionPath(6));
		// With no size argument, resize2fs grows each file system to fill its partition.
		pm.runCommandElevated(false, "resize2fs", ((DiskInfo)targetDevice).getPartitionPath(2));
		pm.runCommandElevated(false, "resize2fs", ((DiskInfo)targetDevice).getPartitionPath(3));
		pm.runCommandElevated(false, "resize2fs", ((DiskInfo)targetDevice).getPartitionPath(5));
		pm.runCommandElevated(false, "resize2fs", ((DiskInfo)targetDevice).getPartitionPath(6));
		reporter.finishStep("Partition Resizing Complete");
		return true;
	}

}
