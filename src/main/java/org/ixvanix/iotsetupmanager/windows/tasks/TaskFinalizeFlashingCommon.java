/*
 * Final flashing task: it unloads the ext4 library, resets FlashUtils state, removes the extracted
 * images and deletes the local ./ism working tree, then reports completion.
 */
package org.ixvanix.iotsetupmanager.windows.tasks;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.windows.Ext4FileSystemUtils;
import org.ixvanix.iotsetupmanager.windows.FlashUtils;

public class TaskFinalizeFlashingCommon extends AbstractFlashingTask{

	public TaskFinalizeFlashingCommon(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);

	}
	
	@Override
	public Boolean call() throws Exception {

		reporter.startStep("Finalizing flashing...");

			Ext4FileSystemUtils.unLoadLibrary();
			FlashUtils.resetState();
			FlashUtils.removeImages();
			File fileDir = new File("./ism");
			if(fileDir.exists())
				FileUtils.deleteDirectory(fileDir);

			reporter.finishStep("Flashing completed");
		
		// This always returns true; any failure shows up only as a thrown exception.
		return true;
	}

}
