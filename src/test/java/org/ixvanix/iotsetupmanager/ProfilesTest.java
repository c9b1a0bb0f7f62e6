/*
 * Drives the wizard's profile store and the profile edit dialog against a fresh temporary home
 * folder for each test. Storage tests call readProfiles first, then add, update or remove
 * profiles, and check both the in-memory list and the .config.json files in the flashing and
 * network profile folders. Dialog tests start JavaFX headless, build the dialog on the FX thread,
 * change its text fields and call its result converter directly, without ever showing the dialog.
 * The JSON round trip writes a profile and reads it back, then compares the IPv4 addresses and the
 * SSID.
 */
package org.ixvanix.iotsetupmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Inet4Address;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfilesTest {

	@TempDir
	Path home;

	IoTSetupWizard wizard;

	@BeforeEach
	void setUp() {
		// The property is set before the wizard is built, so each test's profile folders fall
		// under its own empty temporary home.
		System.setProperty("user.home", home.toString());
		wizard = new IoTSetupWizard();
		wizard.readProfiles();
	}

	private static File flashingFile(String name) {
		return new File(IoTSetupWizard.getFlashingProfileDir() + name + ".config.json");
	}

	private static File networkFile(String name) {
		return new File(IoTSetupWizard.getNetworkProfileDir() + name + ".config.json");
	}

	private static FlashProfile profile(String name) {
		FlashProfile profile = FlashProfile.createDefault(FlashProfile.DeviceTYPE.RPI4_HEADED);
		profile.name = name;
		return profile;
	}

	/**
	 * Opens the edit dialog on a headless FX thread, lets edit change its text fields (name, three
	 * paths, SSID, password, IP, gateway, subnet, DNS) and presses OK.
	 */
	static FlashProfile pressOk(FlashProfile profile, Consumer<List<TextField>> edit) throws Exception {
		// Monocle with the Headless platform and software rendering lets the JavaFX toolkit start
		// without a display; these must be set before the first Platform.startup.
		System.setProperty("glass.platform", "Monocle");
		System.setProperty("monocle.platform", "Headless");
		System.setProperty("prism.order", "sw");
		try {
			// A second startup in the same JVM throws IllegalStateException, which is ignored so
			// that every call can share the running toolkit.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		// Dialog controls must be created and touched on the FX thread, so the work runs there as
		// a FutureTask. get blocks up to 30 seconds and rethrows any failure inside it as an
		// ExecutionException.
		FutureTask<FlashProfile> ok = new FutureTask<FlashProfile>(() -> {
			FlashProfileEditDialog dialog = new FlashProfileEditDialog(profile);
			// Fields arrive in lookup order, which is the order the javadoc lists. Index 0 is the
			// name and index 6 is the IP.
			edit.accept(dialog.getDialogPane().lookupAll(".text-field").stream().map(TextField.class::cast).collect(Collectors.toList()));
			// Button type 1 is passed as the OK button, and the converter's return value is taken
			// as the dialog's result.
			return dialog.getResultConverter().call(dialog.getDialogPane().getButtonTypes().get(1));
		});
		Platform.runLater(ok);
		return ok.get(30, TimeUnit.SECONDS);
	}

	@Test
	void editDialogKeepsTheEditsOfAProfileWithoutEthernetOrWifi() throws Exception {
		FlashProfile noEthernet = profile("pi");
		noEthernet.networkData.ethernet = null;
		FlashProfile noWifi = profile("pi");
		noWifi.networkData.wifi = null;

		assertEquals("renamed", pressOk(noEthernet, fields -> fields.get(0).setText("renamed")).name);
		assertEquals("renamed", pressOk(noWifi, fields -> fields.get(0).setText("renamed")).name);
	}

	@Test
	void editDialogRefusesAnAddressThatIsNotIPv4() throws Exception {
		FlashProfile profile = profile("pi");

		// "::1" is an IPv6 literal. assertSame expects the very object passed in, so the rejected
		// edit leaves the original profile as the result.
		assertSame(profile, pressOk(profile, fields -> fields.get(6).setText("::1")));
	}

	@Test
	void profileThatCannotBeWrittenIsReported() {
		// A directory with the profile's file name makes the later write fail, and
		// addActiveProfile has to report that by returning false.
		assertTrue(flashingFile("blocked").mkdir());

		assertFalse(wizard.addActiveProfile(profile("blocked")));
	}

	@Test
	void defaultProfileIsWrittenWhenNoneExist() {
		// setUp's readProfiles found no profiles in the empty home, so exactly one default,
		// new_profile, is expected in the list and on disk.
		assertEquals(1, wizard.getProfiles().size());
		assertTrue(flashingFile("new_profile").exists());
		assertTrue(networkFile("new_profile").exists());
	}

	@Test
	void addedProfileIsReadBackAtStart() {
		wizard.addActiveProfile(profile("pi"));

		IoTSetupWizard restarted = new IoTSetupWizard();
		restarted.readProfiles();

		// Two profiles are expected: the default written at the first start, plus "pi", read back
		// by the second wizard from the same home.
		assertEquals(2, restarted.getProfiles().size());
		assertTrue(restarted.getProfiles().stream().anyMatch(p -> p.name.equals("pi") && p.deviceType == FlashProfile.DeviceTYPE.RPI4_HEADED));
	}

	@Test
	void renameThroughUpdateDeletesTheOldFiles() {
		wizard.addActiveProfile(profile("old"));

		// The clone lets the update differ from the stored profile; only its name changes from
		// "old" to "new".
		FlashProfile renamed = wizard.getActiveProfile().clone();
		renamed.name = "new";
		wizard.updateActiveProfile(renamed);

		assertEquals("new", wizard.getActiveProfileName());
		assertFalse(flashingFile("old").exists());
		assertFalse(networkFile("old").exists());
		assertTrue(flashingFile("new").exists());
		assertTrue(networkFile("new").exists());
	}

	@Test
	void invalidProfileIsRefused() {
		wizard.addActiveProfile(profile("pi"));

		FlashProfile blankName = wizard.getActiveProfile().clone();
		blankName.name = " ";
		// Both updates are expected to be refused: one has a blank name, the other an empty boot
		// path. The active profile therefore stays "pi" with its path, and the count stays at
		// default plus pi.
		wizard.updateActiveProfile(blankName);
		FlashProfile blankImage = wizard.getActiveProfile().clone();
		blankImage.bootPath = "";
		wizard.updateActiveProfile(blankImage);

		assertEquals("pi", wizard.getActiveProfileName());
		assertFalse(wizard.getActiveProfile().bootPath.isEmpty());
		assertEquals(2, wizard.getProfiles().size());
	}

	@Test
	void removingTheLastProfileBringsTheDefaultBack() {
		wizard.addActiveProfile(profile("pi"));
		wizard.removeProfile(wizard.getProfiles().get(0));
		// The first call removes one of the two profiles and the second removes the last; the list
		// must then hold only a fresh default.
		wizard.removeProfile(wizard.getProfiles().get(0));

		assertEquals(1, wizard.getProfiles().size());
		assertEquals("new_profile", wizard.getProfiles().get(0).name);
		assertFalse(flashingFile("pi").exists());
		assertFalse(networkFile("pi").exists());
	}

	@Test
	void jsonRoundTripKeepsTheNetworkAddresses() throws Exception {
		FlashProfile profile = profile("net");
		// getByName on an IPv4 literal returns an Inet4Address, which the cast needs.
		profile.networkData.ethernet.ipAddress = (Inet4Address) Inet4Address.getByName("10.1.2.3");
		profile.networkData.ethernet.primaryDnsServer = (Inet4Address) Inet4Address.getByName("10.1.2.53");
		profile.write(flashingFile("net").getPath());

		FlashProfile read = FlashProfile.read(flashingFile("net").getPath());

		assertEquals(profile.networkData.ethernet.ipAddress, read.networkData.ethernet.ipAddress);
		assertEquals(profile.networkData.ethernet.primaryDnsServer, read.networkData.ethernet.primaryDnsServer);
		assertEquals(profile.networkData.wifi.ssid, read.networkData.wifi.ssid);
	}
}
