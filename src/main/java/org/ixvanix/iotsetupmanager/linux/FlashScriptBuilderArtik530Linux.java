/*
 * Assembles the ordered list of tasks for a fresh install to an ARTIK 530 card, after checking
 * that the profile asks for a fresh install of one of the four ARTIK 530 types. The installable
 * types get one extra setup task before the partitions are finalized. Each task is built with the
 * same profile, target and reporter that the superclass constructor stores.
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
import org.ixvanix.iotsetupmanager.linux.tasks.TaskCopyRamdiskArtik530;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskCopySDBServiceArtik530;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskCopyWifiConfigCommon;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskExtractBootImageArtik530;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskExtractPlatformImageArtik530;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskFinalizePartitionsArtik530;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskFormatSDArtik530;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskFuseImagesArtik530Linux;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskInstallRPMCommon;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskPrepareScriptArtik530;
import org.ixvanix.iotsetupmanager.linux.tasks.TaskSetupInstallableSDArtik530;

/**
 * Builds the flashing script for the four ARTIK 530 targets, installable or not.
 */
public class FlashScriptBuilderArtik530Linux extends FlashScriptBuilder {

	public FlashScriptBuilderArtik530Linux(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);
	}

	@Override
	public List<Callable<Boolean>> generateFreshFlash() {
		// Any other flash type is refused at once, before any task is built, so the caller never
		// gets a partial script.
		if (flashProfile.flashType != FlashProfile.FlashType.FRESH_INSTALL) {
			throw new IllegalArgumentException("Flash request is of wrong type");
		}

		// HEADLESS_INSTALLABLE and HEADED_INSTALLABLE set the flag, and HEADLESS and HEADED pass
		// with it false. Any other type, such as RPI3_HEADLESS, throws below.
		boolean isInstallable = flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADLESS_INSTALLABLE
				|| flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADED_INSTALLABLE;
		if (!isInstallable && flashProfile.deviceType != FlashProfile.DeviceTYPE.ARTIK530_HEADLESS
				&& flashProfile.deviceType != FlashProfile.DeviceTYPE.ARTIK530_HEADED) {
			throw new IllegalArgumentException("Device is of wrong type");
		}

		// Every call builds a new list of new task objects, all sharing the same profile, target
		// and reporter.
		List<Callable<Boolean>> script = new ArrayList<>();
		// The ramdisk is patched and copied into boot.img, and the SDB service, the RPMs and the
		// wifi config go into the extracted images, before they are fused. The installable setup
		// edits the fused card, and the partitions are resized last.
		script.add(new TaskPrepareScriptArtik530(flashProfile, targetDevice, reporter));
		script.add(new TaskFormatSDArtik530(flashProfile, targetDevice, reporter));
		script.add(new TaskExtractBootImageArtik530(flashProfile, targetDevice, reporter));
		script.add(new TaskExtractPlatformImageArtik530(flashProfile, targetDevice, reporter));
		script.add(new TaskCopyRamdiskArtik530(flashProfile, targetDevice, reporter));
		script.add(new TaskCopySDBServiceArtik530(flashProfile, targetDevice, reporter));
		script.add(new TaskInstallRPMCommon(flashProfile, targetDevice, reporter));
		script.add(new TaskCopyWifiConfigCommon(flashProfile, targetDevice, reporter));
		script.add(new TaskFuseImagesArtik530Linux(flashProfile, targetDevice, reporter));
		// This makes the script twelve tasks long for installable targets and eleven otherwise.
		if (isInstallable) {
			script.add(new TaskSetupInstallableSDArtik530(flashProfile, targetDevice, reporter));
		}
		script.add(new TaskFinalizePartitionsArtik530(flashProfile, targetDevice, reporter));
		// Cleanup is the last task for every ARTIK 530 type.
		script.add(new TaskCleanEnvironmentLinux(flashProfile, targetDevice, reporter));

		return script;
	}

}
