/*
 * Startup task that deletes any leftover ./ism tree, which later tasks use for mount and scratch
 * directories, so flashing begins without stale files.
 */
package org.ixvanix.iotsetupmanager.windows.tasks;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;

public class TaskInitializeEnvironmentWindows extends AbstractFlashingTask {

	public TaskInitializeEnvironmentWindows(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);
	}

	@Override
	public Boolean call() throws Exception {

		reporter.startStep("Initialize Environment...");
			File fileDir = new File("./ism");
			if(fileDir.exists())
				FileUtils.deleteDirectory(fileDir);


		reporter.finishStep("Initialize Enironment...Done");
		// This returns true regardless, because a failed delete throws rather than returning
		// false.
		return true;
	}

}
