/*
 * Checks which FlashScriptBuilder subclass construct returns for each device type and the exact
 * order of the task classes its generate method yields, comparing simple class names. Every
 * builder targets a DiskInfo at "/dev/sdz" with a size of 8.0 GB and a Reporter built from null. A
 * profile whose flash type is switched to KERNEL_ONLY must be refused when generate runs.
 */
package org.ixvanix.iotsetupmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.ixvanix.iotsetupmanager.linux.FlashScriptBuilderArtik530Linux;
import org.ixvanix.iotsetupmanager.linux.FlashScriptBuilderRPi3Linux;
import org.junit.jupiter.api.Test;

class FlashScriptBuilderTest {

	/**
	 * Starts from the default profile of the given type, so any other setting comes from
	 * createDefault.
	 */
	private static FlashScriptBuilder builder(FlashProfile.DeviceTYPE type) {
		return FlashScriptBuilder.construct(FlashProfile.createDefault(type), new DiskInfo("/dev/sdz", "", 8.0f), new Reporter(null));
	}

	/**
	 * Simple names leave out the package, so only class names and their order are compared.
	 */
	private static List<String> taskNames(List<Callable<Boolean>> script) {
		return script.stream().map(task -> task.getClass().getSimpleName()).collect(Collectors.toList());
	}

	@Test
	void raspberryPiProfilesGetTheLinuxTasksInOrder() {
		// All four Raspberry Pi types, RPI4 included, expect the RPi3 Linux builder and the same
		// eight tasks.
		for (FlashProfile.DeviceTYPE type : new FlashProfile.DeviceTYPE[] { FlashProfile.DeviceTYPE.RPI3_HEADLESS,
				FlashProfile.DeviceTYPE.RPI3_HEADED, FlashProfile.DeviceTYPE.RPI4_HEADLESS, FlashProfile.DeviceTYPE.RPI4_HEADED }) {
			FlashScriptBuilder fsb = builder(type);

			assertTrue(fsb instanceof FlashScriptBuilderRPi3Linux);
			assertEquals(List.of("TaskPrepareScriptRPi3", "TaskFormatSDRPi3", "TaskExtractBootImageRPi3",
					"TaskExtractPlatformImageRPi3", "TaskInstallRPMCommon", "TaskCopyWifiConfigCommon",
					"TaskFuseImagesRPi3Linux", "TaskCleanEnvironmentLinux"), taskNames(fsb.generate()));
		}
	}

	@Test
	void artik530ProfilesGetTheArtikTasksAndOnlyInstallableOnesTheInstallerSetup() {
		for (FlashProfile.DeviceTYPE type : new FlashProfile.DeviceTYPE[] { FlashProfile.DeviceTYPE.ARTIK530_HEADLESS,
				FlashProfile.DeviceTYPE.ARTIK530_HEADED, FlashProfile.DeviceTYPE.ARTIK530_HEADLESS_INSTALLABLE,
				FlashProfile.DeviceTYPE.ARTIK530_HEADED_INSTALLABLE }) {
			FlashScriptBuilder fsb = builder(type);
			List<String> tasks = new java.util.ArrayList<String>(List.of("TaskPrepareScriptArtik530", "TaskFormatSDArtik530",
					"TaskExtractBootImageArtik530", "TaskExtractPlatformImageArtik530", "TaskCopyRamdiskArtik530",
					"TaskCopySDBServiceArtik530", "TaskInstallRPMCommon", "TaskCopyWifiConfigCommon",
					"TaskFuseImagesArtik530Linux", "TaskFinalizePartitionsArtik530", "TaskCleanEnvironmentLinux"));
			// For the two INSTALLABLE types, index 9 places the installer setup task after
			// TaskFuseImagesArtik530Linux and before TaskFinalizePartitionsArtik530;
			// ARTIK530_HEADLESS and ARTIK530_HEADED lack that suffix.
			if (type.name().endsWith("INSTALLABLE"))
				tasks.add(9, "TaskSetupInstallableSDArtik530");

			assertTrue(fsb instanceof FlashScriptBuilderArtik530Linux);
			assertEquals(tasks, taskNames(fsb.generate()));
		}
	}

	@Test
	void anotherFlashTypeIsRefused() {
		FlashProfile profile = FlashProfile.createDefault(FlashProfile.DeviceTYPE.RPI3_HEADLESS);
		profile.flashType = FlashProfile.FlashType.KERNEL_ONLY;
		// construct must still succeed here; only generate is expected to throw.
		FlashScriptBuilder fsb = FlashScriptBuilder.construct(profile, new DiskInfo("/dev/sdz", "", 8.0f), new Reporter(null));

		assertThrows(UnsupportedOperationException.class, fsb::generate);
	}
}
