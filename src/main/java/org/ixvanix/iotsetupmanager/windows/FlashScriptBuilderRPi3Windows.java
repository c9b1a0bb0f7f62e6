/*
 * Builds the ordered task list for a fresh, Windows-hosted flash of a Raspberry Pi 3 or 4 profile.
 * generateFreshFlash validates the request first. It then adds each step as a Callable that shares
 * the same profile, target device and reporter.
 */
package org.ixvanix.iotsetupmanager.windows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.FlashScriptBuilder;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskCopyWifiConfigCommon;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskExtractImageFilesCommon;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskFinalizeFlashingCommon;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskFuseImagesCommon;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskInitializeEnvironmentWindows;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskInstallRPMCommon;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskMakePartitionsRPi3;

public class FlashScriptBuilderRPi3Windows extends FlashScriptBuilder
{

	public FlashScriptBuilderRPi3Windows(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter)
	{
		super(flashProfile, targetDevice, reporter);
	}

	@Override
	public List<Callable<Boolean>> generateFreshFlash()
	{
		// Only fresh installs for the four Raspberry Pi headed and headless device types are
		// accepted; anything else throws before any task is built.
		if (flashProfile.flashType != FlashProfile.FlashType.FRESH_INSTALL)
			throw new IllegalArgumentException("Flash request is of wrong type");
		if (flashProfile.deviceType != FlashProfile.DeviceTYPE.RPI3_HEADLESS
				&& flashProfile.deviceType != FlashProfile.DeviceTYPE.RPI3_HEADED
				&& flashProfile.deviceType != FlashProfile.DeviceTYPE.RPI4_HEADLESS
				&& flashProfile.deviceType != FlashProfile.DeviceTYPE.RPI4_HEADED)
			throw new IllegalArgumentException("Device is of wrong type");

		// Tasks are appended in a fixed order: environment setup, partitioning, image extraction,
		// RPM install, Wi-Fi config copy, image fusing, then finalization.
		List<Callable<Boolean>> script = new ArrayList<Callable<Boolean>>();

		// Initialize the environment
		script.add(new TaskInitializeEnvironmentWindows(this.flashProfile, this.targetDevice, this.reporter));

		/** Creating the partitions */
		script.add(new TaskMakePartitionsRPi3(this.flashProfile, this.targetDevice, this.reporter));

		/** Extracting the image files */
		script.add(new TaskExtractImageFilesCommon(this.flashProfile, this.targetDevice, this.reporter));

		script.add(new TaskInstallRPMCommon(this.flashProfile, this.targetDevice, this.reporter));
		script.add(new TaskCopyWifiConfigCommon(this.flashProfile, this.targetDevice, this.reporter));

		script.add(new TaskFuseImagesCommon(this.flashProfile, this.targetDevice, this.reporter));

		
		script.add(new TaskFinalizeFlashingCommon(this.flashProfile, this.targetDevice, this.reporter));

		return script;
	}

	
	
	
}
