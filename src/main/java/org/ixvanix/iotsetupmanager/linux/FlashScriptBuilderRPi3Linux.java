/*
 * Builds the ordered list of tasks for a fresh install on an RPi3 or RPi4 board, headed or
 * headless. Every task gets the same profile, target device and reporter. The list order is the
 * run order, and SDFlasher runs the tasks one by one, stopping at the first one that fails.
 */
package org.ixvanix.iotsetupmanager.linux;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.FlashScriptBuilder;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskCleanEnvironmentLinux;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskCopyWifiConfigCommon;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskExtractBootImageRPi3;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskExtractPlatformImageRPi3;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskFormatSDRPi3;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskFuseImagesRPi3Linux;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskInstallRPMCommon;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskPrepareScriptRPi3;

public class FlashScriptBuilderRPi3Linux extends FlashScriptBuilder {
	
	public FlashScriptBuilderRPi3Linux(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);
	}

	@Override
	public List<Callable<Boolean>> generateFreshFlash() {
		List<Callable<Boolean>> script = null;

		if (flashProfile.flashType != FlashProfile.FlashType.FRESH_INSTALL) {
			throw new IllegalArgumentException("Flash request is of wrong type");
		}

		// Lists each of the four accepted device types; any other type is rejected.
		if (flashProfile.deviceType != FlashProfile.DeviceTYPE.RPI3_HEADLESS
				&& flashProfile.deviceType != FlashProfile.DeviceTYPE.RPI4_HEADLESS
				&& flashProfile.deviceType != FlashProfile.DeviceTYPE.RPI3_HEADED
				&& flashProfile.deviceType != FlashProfile.DeviceTYPE.RPI4_HEADED) {
			throw new IllegalArgumentException("Device is of wrong type");
		}
		
		script = new ArrayList<>();
		//script flow: prepare(files existence, format) -> partition images(platform, boot image) 
		//-> install rpm packages -> copy wifi optional -> fuse image -> clean -> done 
		script.add(new TaskPrepareScriptRPi3(flashProfile, targetDevice, reporter));
		// Formats after the preparation step. Boot and platform images are extracted next, then
		// RPM packages are installed and the WiFi config is copied. The images are fused after
		// that, and cleanup runs last.
		script.add(new TaskFormatSDRPi3(flashProfile, targetDevice, reporter));
		script.add(new TaskExtractBootImageRPi3(flashProfile, targetDevice, reporter));
		script.add(new TaskExtractPlatformImageRPi3(flashProfile, targetDevice, reporter));
		script.add(new TaskInstallRPMCommon(flashProfile, targetDevice, reporter));
		script.add(new TaskCopyWifiConfigCommon(flashProfile, targetDevice, reporter));
		script.add(new TaskFuseImagesRPi3Linux(flashProfile, targetDevice, reporter));
		script.add(new TaskCleanEnvironmentLinux(flashProfile, targetDevice, reporter));
		
		return script;
	}

}
