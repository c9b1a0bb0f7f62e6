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

public class FlashScriptBuilderRPi3Windows extends FlashScriptBuilder {

	public FlashScriptBuilderRPi3Windows(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);
	}
	
	@Override
	public List<Callable<Boolean>> generateFreshFlash() {

		// Only fresh installs are supported, and RPI3_HEADLESS is the only device accepted.
		if (flashProfile.flashType != FlashProfile.FlashType.FRESH_INSTALL) {
			throw new IllegalArgumentException("Flash request is of wrong type");
		}

		if (flashProfile.deviceType != FlashProfile.DeviceTYPE.RPI3_HEADLESS)
		{
			throw new IllegalArgumentException("Device is of wrong type");
		}
		
		// Unlike the ARTIK 530 builder, there is no boot extract, ramdisk patch or boot image
		// step, and the order is fixed: set up, partition, extract, install, copy config, fuse,
		// finalize.
		List<Callable<Boolean>> script = new ArrayList<Callable<Boolean>>();
		
		script.add(new TaskInitializeEnvironmentWindows(flashProfile, targetDevice, reporter));
		script.add(new TaskMakePartitionsRPi3(flashProfile, targetDevice, reporter));
		script.add(new TaskExtractImageFilesCommon(flashProfile, targetDevice, reporter));
		script.add(new TaskInstallRPMCommon(flashProfile, targetDevice, reporter));
		script.add(new TaskCopyWifiConfigCommon(flashProfile, targetDevice, reporter));
		script.add(new TaskFuseImagesCommon(flashProfile, targetDevice, reporter));
		script.add(new TaskFinalizeFlashingCommon(flashProfile, targetDevice, reporter));
		
		return script;
	}

}
