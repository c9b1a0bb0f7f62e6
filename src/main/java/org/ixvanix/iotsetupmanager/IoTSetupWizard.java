/*
 * Holds the application's flashing profiles, the name of the active one, the flasher and the disk
 * manager. Profiles persist as JSON under a per-user directory. Each profile's own data and its
 * network data go to two sibling directories, both under the file name made of the profile name
 * plus .config.json. readProfiles reloads the list from disk and writes a default profile when
 * none load. The wizard registers itself as the flasher's progress callback and forwards each
 * report, after logging it, to the GUI receiver when one is set. The constructor picks the disk
 * manager by operating system.
 */
package org.ixvanix.iotsetupmanager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.SystemUtils;
import org.ixvanix.iotsetupmanager.linux.DiskManagerLinux;
import org.ixvanix.iotsetupmanager.windows.DiskManagerWindows;

public class IoTSetupWizard implements IProgress {
	
	/**
	 * Live list: getProfiles hands out this same object and setProfiles swaps it, so callers share
	 * it with the methods below.
	 */
	List<FlashProfile> profiles = new ArrayList<FlashProfile>();
	/**
	 * Empty until set; getActiveProfile matches it against profile names.
	 */
	String activeProfileName = "";
	IFlasher flasher;
	IDiskManager diskManager;
	/**
	 * Null until setGuiProgress; until then progress is only logged.
	 */
	IProgress guiProgress;

	public IoTSetupWizard() {
		// Going through setFlasher registers this wizard as the flasher's progress callback.
		this.setFlasher(new SDFlasher());
		this.setDiskManager(this.createDefaultDiskManager());
	}
	
	/**
	 * Stops with flag false; flashStop passes its flag straight to IFlasher.stop.
	 */
	public void dispose() {
		if (flasher != null)
			this.flashStop(false);
	}

	public void setFlasher(IFlasher fl) {
		flasher = fl;
		if (flasher != null)
			flasher.setProgressCallback(this);
	}
	
	public boolean isFlashing() {
		if (flasher != null)
			return flasher.isRunning();
		return false;
	}
	
	public void setGuiProgress(IProgress progress) {
		guiProgress = progress;
	}

	public void flashStart(TargetDeviceInfo targetDevice) {
		System.out.println("\n\n======================\nStart Flashing: target is " + targetDevice + "\n============\n\n");
		// Uses getActiveProfile, so an unknown active name flashes a freshly created default
		// profile.
		flasher.start(getActiveProfile(), targetDevice);
	}

	public void flashStop(boolean force) {
		if (flasher == null) {
			throw new IllegalArgumentException("Flasher is null");
		}
		System.out.println("Stopping the flasher");
		// An IllegalStateException from the flasher is printed and swallowed; other exceptions
		// reach the caller.
		try {
			flasher.stop(force);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public List<FlashProfile> getProfiles() {
		return profiles;
	}

	public void setProfiles(List<FlashProfile> profiles) {
		this.profiles = profiles;
	}

	/**
	 * Every result ends with a separator so names can be appended: user.home /home/pi gives
	 * /home/pi/iot-setup-manager/. Systems other than Windows use forward slashes.
	 */
	public static String getHomeDirectory() {
		String home = System.getProperty("user.home");

		if (SystemUtils.IS_OS_LINUX) {
			return home + "/iot-setup-manager/";	
		} else if (SystemUtils.IS_OS_WINDOWS) {
			return home + "\\iot-setup-manager\\";
		} else {
			return home + "/iot-setup-manager/";
		}
	}
	
	/**
	 * Appended to the home directory, e.g. /home/pi/iot-setup-manager/flashing_profiles/ on Linux.
	 */
	public static String getFlashingProfileDir() {
		if (SystemUtils.IS_OS_LINUX) {
			return getHomeDirectory() + "flashing_profiles/";
		} else if (SystemUtils.IS_OS_WINDOWS) {
			return getHomeDirectory() + "flashing_profiles\\";
		} else {
			return getHomeDirectory() + "flashing_profiles/";
		}
	}

	/**
	 * Sibling of the flashing profile directory, holding each profile's network data under the
	 * same file name.
	 */
	public static String getNetworkProfileDir() {
		if (SystemUtils.IS_OS_LINUX) {
			return getHomeDirectory() + "network_profiles/";
		} else if (SystemUtils.IS_OS_WINDOWS) {
			return getHomeDirectory() + "network_profiles\\";
		} else {
			return getHomeDirectory() + "network_profiles/";
		}
	}
	
	// Adds and writes a default profile if none was loaded
	class EnsureProfileExists implements Closeable {
		/**
		 * Runs on every exit from readProfiles's try block, including the early return and after
		 * caught IO errors, so a readProfiles call that returns leaves at least one profile, with
		 * a new default also written to disk.
		 */
		@Override public void close() {
			if (profiles.isEmpty()) {
				profiles.add(FlashProfile.createDefault(FlashProfile.DeviceTYPE.RPI3_HEADLESS));
				writeProfiles();
			}
		}
	}
	
	public void readProfiles() {
		try (EnsureProfileExists epe = new EnsureProfileExists()) {
			
			// Reading replaces the in-memory list rather than merging into it.
			profiles.clear();
			// First run: both directories are created and nothing is read; the closing
			// EnsureProfileExists then adds and writes the default.
			if (!Files.exists(Paths.get(getFlashingProfileDir()))) {
				ensureCreateDirectory(getFlashingProfileDir());
				ensureCreateDirectory(getNetworkProfileDir());
				return;
			}
	
			// Only names ending in .json match, which covers the .config.json files written here;
			// the network directory is not scanned.
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(getFlashingProfileDir()), "*.json")) {
				for (Path entry : stream) {
					String profilePath = entry.toString();
					System.out.println("Reading profile from file: " + profilePath);
					FlashProfile profile = FlashProfile.read(profilePath);
					// Files that do not yield a valid profile are skipped without a message.
					if (profile != null && profile.valid())
						profiles.add(profile);
				}
			} catch (DirectoryIteratorException ex) {
				ex.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * createDirectories also makes missing parents; a failure is printed, not thrown.
	 */
	public static void ensureCreateDirectory(String dirPath) {
		Path pathToFlashingProfiles = Paths.get(dirPath);
		if (!Files.exists(pathToFlashingProfiles)) {
			try {
				System.out.println("Creating directory: " + dirPath);
				Files.createDirectories(pathToFlashingProfiles);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void writeProfiles() {
		ensureCreateDirectory(getFlashingProfileDir());
		ensureCreateDirectory(getNetworkProfileDir());
		
		// The boolean results of write are ignored here. A profile named pi goes to
		// flashing_profiles/pi.config.json and network_profiles/pi.config.json.
		profiles.forEach(profile-> {
			System.out.println("Writing profile: " + profile.name + " [" + getFlashingProfileDir() + profile.name + ".config.json]");
			profile.write(getFlashingProfileDir() + profile.name + ".config.json");
			profile.networkData.write(getNetworkProfileDir() + profile.name + ".config.json");
		});
	}

	public void setActiveProfileName(String profileName) {
		activeProfileName = profileName;
	}
	
	public String getActiveProfileName() {
		return activeProfileName;
	}

	/**
	 * Returns the first profile whose name equals activeProfileName. The fallback default is built
	 * anew on each call and is not added to profiles, so edits to it are not kept.
	 */
	public FlashProfile getActiveProfile() {
		for (FlashProfile profile : profiles) {
			if (profile.name.equals(activeProfileName)) {
				return profile;
			}
		}
		System.out.println("BAD Error! We shouldn't get there");
		return FlashProfile.createDefault(FlashProfile.DeviceTYPE.RPI3_HEADLESS);
	}
	
	/**
	 * Matches by name, skipping null entries and null names; the first match is replaced in place,
	 * keeping its position, otherwise the input is appended. A null list or input changes nothing.
	 */
	private void replaceOrAdd(FlashProfile input) {
		System.out.println("Replace or add called");
		if (profiles == null || input == null)
			return;

		for (int i = 0; i < profiles.size(); i++) {
			FlashProfile profile = profiles.get(i);
			if (profile == null || profile.name == null || input.name == null)
				continue;

			if (profile.name.compareTo(input.name) == 0) {
				System.out.println("Replacing profile: " + input.name);
				profiles.set(i, input);
				return;
			}
		}
		System.out.println("Adding new profile with name: " + input.name);
		profiles.add(input);
		return;
	}
	
	/**
	 * Returns false when a profile file could not be written.
	 */
	public boolean addActiveProfile(FlashProfile profile) {
		// Check 	if there exists a profile with the same name
		//		Then override;
		//		Othrerwise, add new profile
		// Set the active profile to be the provided one
		// Write the profile

		replaceOrAdd(profile);
		// The active name is set even if a write below fails.
		setActiveProfileName(profile.name);
		System.out.println("Writing profile: " + profile.name + " [" + getFlashingProfileDir() + profile.name + ".config.json]");
		boolean written = profile.write(getFlashingProfileDir() + profile.name + ".config.json");
		// The network write is the left operand so it runs even when the profile write failed;
		// with written on the left, a false value would short-circuit it.
		return profile.networkData.write(getNetworkProfileDir() + profile.name + ".config.json") && written;
	}
	
	/**
	 * Returns false, changing nothing, when the profile fails validation or no profile has the
	 * active name, and false when a profile file could not be written.
	 */
	public boolean updateActiveProfile(FlashProfile profile) {
		// Check if the profile is valid
		//		Then update the profile which has the same name as the active one
		// Write the profile
		if (!profile.valid())
			return false;
		
		// ListIterator.set replaces the matched entry during the walk. Example: active pi, new
		// profile pi2: the pi entry becomes pi2, both pi.config.json files are deleted, pi2's
		// files are written and pi2 becomes active.
		ListIterator<FlashProfile> iterator = profiles.listIterator();
		while(iterator.hasNext()) {
			FlashProfile next = iterator.next();
			if (next.name.equals(activeProfileName)) {
				iterator.set(profile);
				// On a rename the old files are removed so the old name does not return on the
				// next readProfiles; a failed delete is only logged.
				if (!activeProfileName.equals(profile.name)) {
					File fileFlashingProfile = new File(getFlashingProfileDir() + activeProfileName + ".config.json");
					if (fileFlashingProfile.delete()) {  
						System.out.println(fileFlashingProfile.getName() + " is deleted!");  
					} else {  
						System.out.println("Delete operation is failed.");  
					}
					
					File fileNetworkProfile = new File(getNetworkProfileDir() + activeProfileName + ".config.json");
					if (fileNetworkProfile.delete()) {
						System.out.println(fileNetworkProfile.getName() + " is deleted!");  
					} else {  
						System.out.println("Delete operation is failed.");  
					}
				}
				System.out.println("Writing profile: " + profile.name + " [" + getFlashingProfileDir() + profile.name + ".config.json]");
				boolean written = profile.write(getFlashingProfileDir() + profile.name + ".config.json");
				// Same operand order as addActiveProfile, so both writes are attempted.
				written = profile.networkData.write(getNetworkProfileDir() + profile.name + ".config.json") && written;
				setActiveProfileName(profile.name);
				return written;
			}
		}
		return false;
	}
	
	public void removeProfile(FlashProfile profile) {
		System.out.println("Delete profile: " + profile.name + " [" + getFlashingProfileDir() + profile.name + ".config.json]");
		profile.delete(getFlashingProfileDir() + profile.name + ".config.json");
		profile.networkData.delete(getNetworkProfileDir() + profile.name + ".config.json");
		// Reloads from disk, so unsaved in-memory changes are dropped, and removing the last
		// profile brings the default back.
		readProfiles();
	}

	@Override
	public void update(int completed, int total) {
		System.out.println("PROGRESS: " + completed + ", total: " + total);
		if (guiProgress != null)
			guiProgress.update(completed, total);
	}

	@Override
	public void updateStatus(String status) {
		System.out.println("PROGRESS: " + status);
		if (guiProgress != null)
			guiProgress.updateStatus(status);
	}

	public void setDiskManager(IDiskManager dm) {
		diskManager = dm;
	}
	
	public IDiskManager getDiskManager() {
		return diskManager;
	}
	
	/**
	 * Called once, from the constructor; on systems other than Linux and Windows the exception
	 * escapes the constructor.
	 */
	private IDiskManager createDefaultDiskManager() {		
		if (SystemUtils.IS_OS_LINUX) {
			return new DiskManagerLinux();
		} else if (SystemUtils.IS_OS_WINDOWS) {
			return new DiskManagerWindows();
		} else {
			throw new UnsupportedOperationException("Disk Manager for this case is not implemented");
		}
	}
}
