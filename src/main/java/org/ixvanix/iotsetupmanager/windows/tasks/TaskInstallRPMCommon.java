/*
 * Unpacks every .rpm file under the profile's RPM directory and copies the contents into the
 * locally extracted hal.img and rootfs.img through Ext4FileSystemUtils mounts. Payloads are
 * extracted under ism/temprpmdir/ while one map collects file modes. A top-level "hal" folder is
 * copied into hal.img, and then every top-level folder, hal included, is copied into rootfs.img.
 * For device types other than RPI3_HEADLESS it then sets a capability on usr/bin/wifi-loader and
 * mode 0755 on usr/bin/wlan.sh inside rootfs, before unmounting, deleting the temp folders and
 * unloading the native library.
 */
package org.ixvanix.iotsetupmanager.windows.tasks;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.windows.DiskInfoWindows;
import org.ixvanix.iotsetupmanager.windows.Ext4FileSystemUtils;
import org.ixvanix.iotsetupmanager.windows.FlashUtils;
import org.ixvanix.iotsetupmanager.windows.WinUtils;

public class TaskInstallRPMCommon extends AbstractFlashingTask {

	public TaskInstallRPMCommon(FlashProfile flashProfile,
			TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);

		if(!DiskInfoWindows.class.isInstance(targetDevice)) {
			throw new IllegalArgumentException("Target Device is not an instance of DiskInfoWindows!!!");
		}
	}

	@Override
	public Boolean call() throws Exception {
		
		reporter.startStep("Installing RPMs...");
		boolean halMounted=false;
		boolean rootfsMounted=false;
		// An empty or missing RPM directory ends the step as a success, before any folder is
		// created.
		if (StringUtils.isEmpty(flashProfile.rpmPath)) {
			reporter.finishStep("RPM dir empty. Skipping..");
			return true;
		}
		if (!flashProfile.rpmDirExists()) {
			reporter.finishStep("RPM dir does not exist. Skipping..");
			return true;
		}
		
		// The three working folders are relative to the process working directory; forceMkdir
		// creates missing parents and accepts folders that already exist.
		String tempHalMountDirPath = "ism/temphalmountdir/";
		File tempHalMountDir = new File(tempHalMountDirPath); 
		FileUtils.forceMkdir(tempHalMountDir);
		
		String tempRootfsMountDirPath = "ism/temprootfsmountdir/";
		File tempRootfsMountDir = new File(tempRootfsMountDirPath); 
		FileUtils.forceMkdir(tempRootfsMountDir);
		
		String rpmDirPath = "ism/temprpmdir/";
		File tempRpmDir = new File(rpmDirPath);
		FileUtils.forceMkdir(tempRpmDir);
		
		Ext4FileSystemUtils fsutils = new Ext4FileSystemUtils();
		// Searches all subfolders and matches by the "rpm" extension only.
		Collection<File> files = FileUtils.listFiles(new File(flashProfile.rpmPath), new String[]{"rpm"}, true);

		// One map collects modes across every RPM and is handed to each copyAllFilesUnderFolder
		// call below.
		HashMap<String, Integer> modeMap = new HashMap<String, Integer>();
		
		for (File file : files) {
			System.out.println(String.format("Extracting file: [%s]", file.getAbsolutePath()));
			if (!WinUtils.extractRPMPayload(file.getAbsolutePath(), rpmDirPath, modeMap )) {
				reporter.failedStep("Failed to extract " + file.getName());
				return false;
			}
			for(String fileName : modeMap.keySet()) {
				// %o prints the mode in octal, so a stored 493 shows as 755.
				System.out.println(String.format("[%s] - [%o]", fileName, modeMap.get(fileName)));
			}
		}
		
		// Only top-level entries are listed; each one is later treated as a folder directly under
		// rpmDirPath.
		String[] fileList = tempRpmDir.list();
		System.out.println("Extracted RPMs content: "+Arrays.toString(fileList));
		boolean armv7l = false;
		for (String fileFolder : fileList) {
			if(fileFolder.equals("hal")) {
				System.out.println("Hal Found");
			

				String halRpmDirPath=rpmDirPath+"hal/" ;
				File tempHalRpmDir = new File(halRpmDirPath);
				String[] halFileList=tempHalRpmDir.list();
				String symlinkPath = "";
				File symlinkFile;
				// Only the first entry listed under hal/ is examined.
				if(halFileList[0].equals("lib")){
					symlinkPath=rpmDirPath+"hal/lib/firmware/brcm";
					armv7l=true;
					}
				if(halFileList[0].equals("lib64")){
					symlinkPath=rpmDirPath+"hal/lib64/firmware/brcm";
					
					}
				symlinkFile=new File(symlinkPath);
				// A failed hal mount deletes all three temp folders and fails the step.
				if(!fsutils.mountDiskImage(FlashUtils.IMAGE_DIRECTORY + "hal.img", tempHalMountDirPath)) {
					System.err.println("Failed to mount hal image!!");
					FileUtils.deleteDirectory(tempHalMountDir);
					FileUtils.deleteDirectory(tempRpmDir);
					FileUtils.deleteDirectory(tempRootfsMountDir);
					reporter.failedStep("RPM installation failed");
					return false;
				}
				halMounted=true;
				// The last argument is true for this hal copy and false for the rootfs copies
				// below.
				fsutils.copyAllFilesUnderFolder(halRpmDirPath, tempHalMountDirPath, modeMap, fileFolder,true);
				if(halMounted){
					fsutils.unMountPath(tempHalMountDirPath);
					// Waits one second after each unmount before going on.
					Thread.sleep(1000);
					halMounted=false;
				}
				// A directory listing holds the name "hal" at most once, so the loop stops here.
				break;
			}	
		}
		
		// A failed rootfs mount cleans up the same way as a failed hal mount.
		if(!fsutils.mountDiskImage(FlashUtils.IMAGE_DIRECTORY + "rootfs.img", tempRootfsMountDirPath)) {
			System.err.println("Failed to mount rootfs image!!");
			FileUtils.deleteDirectory(tempHalMountDir);
			FileUtils.deleteDirectory(tempRootfsMountDir);
			FileUtils.deleteDirectory(tempRpmDir);
			reporter.failedStep("RPM installation failed");
			return false;
		}
		rootfsMounted=true;
		// Every top-level folder is copied, so the hal folder's files also land in rootfs.
		for (String fileFolder : fileList) {
			
			String rootfsRpmDirPath=rpmDirPath+fileFolder+"/" ;
			fsutils.copyAllFilesUnderFolder(rootfsRpmDirPath, tempRootfsMountDirPath, modeMap, fileFolder,false);
		}
		
		// If Device is not RPI3 headless, then wifi-loader must be executed with privileges!
		// Also, wlan.sh must be given 755 permission
		if (flashProfile.deviceType != FlashProfile.DeviceTYPE.RPI3_HEADLESS) {
			if (fsutils.doesFileExist(tempRootfsMountDirPath + "usr/bin/wifi-loader")) {
				System.err.println("Setting Capability");
				// A fixed 20-byte value handed to setCapability unchanged.
				byte[] capabilityBytes = new byte[]{0x01, 0x00, 0x00, 0x02, 0x02, 0x00, 0x21,
						0x00, 0x02, 0x00, 0x21, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
				fsutils.setCapability(tempRootfsMountDirPath + "usr/bin/wifi-loader", capabilityBytes);
			} else {
				System.err.println("Skipping capability setting. File does not exist");
			}

			if (fsutils.doesFileExist(tempRootfsMountDirPath + "usr/bin/wlan.sh")) {
				System.err.println("Setting mode");
				// 0755 is a Java octal literal, decimal 493.
				fsutils.setMode(tempRootfsMountDirPath + "usr/bin/wlan.sh", 0755);
			} else {
				System.err.println("Skipping filemode setting. File does not exist");
			}
		}

		if(rootfsMounted){
			fsutils.unMountPath(tempRootfsMountDirPath);
			Thread.sleep(1000);
			rootfsMounted=false;
		}
		if(halMounted){
			fsutils.unMountPath(tempHalMountDirPath);
			Thread.sleep(1000);
			halMounted=false;
		}
		
		
		
		// Devices are cleared only after both unmounts, and the library is unloaded last, after
		// the temp folders are gone.
		fsutils.clearAllDevices();

		FileUtils.deleteDirectory(tempRpmDir);
		FileUtils.deleteDirectory(tempHalMountDir);
		FileUtils.deleteDirectory(tempRootfsMountDir);
		Ext4FileSystemUtils.unLoadLibrary();
		reporter.finishStep("RPM installation done...");
		return true;
	}
}
