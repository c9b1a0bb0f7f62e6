/*
 * Builds the ordered task list for a fresh flash of an Artik530 board on Windows. The request is
 * checked first: it must be a fresh install for one of four Artik530 device types. Every task gets
 * the same profile, target device and reporter. Installable device types use a different
 * partitioning task and add two extra tasks before the SD boot files are fused. The list keeps
 * tasks in the order they are added.
 */
package org.ixvanix.iotsetupmanager.windows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.FlashScriptBuilder;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskApplyRamdiskPatchArtik530;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskCopyWifiConfigCommon;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskExtractImageFilesCommon;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskExtractSDBootImgArtik530;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskFinalizeFlashingCommon;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskFuseImagesCommon;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskFuseRootfsInstallableArtik530;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskFuseSDBootFilesArtik530;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskInitializeEnvironmentWindows;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskInstallRPMCommon;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskMakePartitionsArtik530;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskMakePartitionsInstallableArtik530;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskPrepareBootImageArtik530;
import org.ixvanix.iotsetupmanager.windows.tasks.TaskSetupInstallableSDArtik530;

public class FlashScriptBuilderArtik530Windows extends FlashScriptBuilder {

	/**
	 * The profile, target device and reporter go to the superclass, and the fields used below come
	 * from it.
	 */
	public FlashScriptBuilderArtik530Windows(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);
	}
	
	@Override
	public List<Callable<Boolean>> generateFreshFlash() {

		// Any other flash type throws before any task is built, so a partly built list is never
		// returned.
		if (flashProfile.flashType != FlashProfile.FlashType.FRESH_INSTALL) {
			throw new IllegalArgumentException("Flash request is of wrong type");
		}

		// Only these four device types pass; any other value throws IllegalArgumentException.
		if (flashProfile.deviceType != FlashProfile.DeviceTYPE.ARTIK530_HEADLESS && 
			flashProfile.deviceType != FlashProfile.DeviceTYPE.ARTIK530_HEADED && 
			flashProfile.deviceType != FlashProfile.DeviceTYPE.ARTIK530_HEADLESS_INSTALLABLE &&
			flashProfile.deviceType != FlashProfile.DeviceTYPE.ARTIK530_HEADED_INSTALLABLE)
		{
			throw new IllegalArgumentException("Device is of wrong type");
		}

		// Headless and headed variants make no difference to the tasks chosen here; only the
		// installable variants do.
		boolean isInstallable = false;
		if (flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADLESS_INSTALLABLE || 
			flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADED_INSTALLABLE) {
			isInstallable = true;
		}
		
		List<Callable<Boolean>> script = new ArrayList<Callable<Boolean>>();
		
		script.add(new TaskInitializeEnvironmentWindows(flashProfile, targetDevice, reporter));

		// Exactly one partitioning task is added, and it always comes right after environment
		// setup.
		if (isInstallable) {
			script.add(new TaskMakePartitionsInstallableArtik530(flashProfile, targetDevice, reporter));
		} else {
			script.add(new TaskMakePartitionsArtik530(flashProfile, targetDevice, reporter));
		}

		script.add(new TaskExtractSDBootImgArtik530(flashProfile, targetDevice, reporter));
		script.add(new TaskExtractImageFilesCommon(flashProfile, targetDevice, reporter));
		script.add(new TaskApplyRamdiskPatchArtik530(flashProfile, targetDevice, reporter));
		script.add(new TaskPrepareBootImageArtik530(flashProfile, targetDevice, reporter));
		script.add(new TaskInstallRPMCommon(flashProfile, targetDevice, reporter));
		script.add(new TaskCopyWifiConfigCommon(flashProfile, targetDevice, reporter));

		// For installable types these two tasks go after the Wi-Fi config copy and before the SD
		// boot files are fused, giving 13 tasks instead of 11.
		if (isInstallable) {
			script.add(new TaskFuseRootfsInstallableArtik530(flashProfile, targetDevice, reporter));
			script.add(new TaskSetupInstallableSDArtik530(flashProfile, targetDevice, reporter));
		}

		script.add(new TaskFuseSDBootFilesArtik530(flashProfile, targetDevice, reporter));
		script.add(new TaskFuseImagesCommon(flashProfile, targetDevice, reporter));
		script.add(new TaskFinalizeFlashingCommon(flashProfile, targetDevice, reporter));
		
		// Each call returns a new ArrayList, so a caller may change it without affecting later
		// calls.
		return script;
	}

}
