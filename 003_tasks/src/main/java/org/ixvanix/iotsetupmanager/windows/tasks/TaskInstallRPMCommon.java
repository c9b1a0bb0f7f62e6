package org.ixvanix.iotsetupmanager.windows.tasks;

import java.io.File;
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
import org.ixvanix.iotsetupmanager.windows.WinUtils;

public class TaskInstallRPMCommon extends AbstractFlashingTask 
{

	public TaskInstallRPMCommon(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) 
	{
		super(flashProfile, targetDevice, reporter);

		// Only DiskInfoWindows targets are accepted, so the casts elsewhere in the task cannot
		// fail.
		if(!DiskInfoWindows.class.isInstance(targetDevice))
		{
			throw new IllegalArgumentException("Target Device is not an instance of DiskInfoWindows!!!");
		}
	}
	
	/***
	 * Installs RPMs into the rootfs partition
	 * 
	 */
	@Override
	public Boolean call() throws Exception 
	{
		reporter.startStep("Installing RPMs...");
		
		// A blank or missing RPM path is not an error. The step finishes and the task returns
		// true.
		if(StringUtils.isEmpty(flashProfile.rpmPath))
		{
			reporter.finishStep("RPM dir empty. Skipping..");
			return true;
		}
		
		if(!flashProfile.rpmDirExists())
		{
			reporter.finishStep("RPM dir does not exist. Skipping..");
			return true;
		}
		
		// Both temp paths are relative to the working directory and end in "/" because paths
		// inside the image are built by appending, e.g. "ism/tempdir/" + "usr/bin/wlan.sh".
		String tempDirPath = "ism/tempdir/";
		File tempMountDir = new File(tempDirPath);
		FileUtils.forceMkdir(tempMountDir);
		
		String rpmDirPath = "ism/temprpmdir/";
		File tempRpmDir = new File(rpmDirPath);
		FileUtils.forceMkdir(tempRpmDir);
		
	
		//Mount the root image filesystem
		Ext4FileSystemUtils fsutils = new Ext4FileSystemUtils();
		if(!fsutils.mountDiskImage(".\\ism\\images\\rootfs.img", 
				tempDirPath))
		{
			// On a failed mount both temp directories are removed before the failure is reported.
			System.err.println("Failed to mount rootfs image!!");
			
			//Delete the temp dir
			FileUtils.deleteDirectory(tempMountDir);
			FileUtils.deleteDirectory(tempRpmDir);
			
			reporter.failedStep("RPM installation failed");
			return false;
		}
		 
		//Install required RPMs
		Collection<File> files = FileUtils.listFiles(new File(flashProfile.rpmPath), 
				new String[]{"rpm"}, true);
		
		for(File file : files)
		{
			//Clean temp dir before executing
			FileUtils.cleanDirectory(tempRpmDir);
			
			System.out.println(String.format("Extracting file: [%s]", file.getAbsolutePath()));
			
			// extractRPMPayload fills this with per-file modes, and copyAllFiles applies them
			// inside the image. The %o below prints them in octal.
			HashMap<String, Integer> modeMap = new HashMap<String, Integer>();
			WinUtils.extractRPMPayload(file.getAbsolutePath(), 
					rpmDirPath, 
					modeMap
					);
			
			for(String fileName : modeMap.keySet())
			{
				System.out.println(String.format("[%s] - [%o]", fileName , modeMap.get(fileName)));
			}

			//Copy extracted files into mounted rootfs
			fsutils.copyAllFiles(rpmDirPath, tempDirPath, modeMap);
		}
		
		/**
		 * If Device is not headless, then wifi-loader must be executed with privileges!
		 * Also, wlan.sh must be given 755 permission
		 */	
		if(flashProfile.deviceType != FlashProfile.DeviceTYPE.RPI3_HEADLESS)
		{
			if(fsutils.doesFileExist(tempDirPath + "usr/bin/wifi-loader"))
			{
				System.err.println("Setting Capability");
				
				//Set capability attribute for wifi-loader
				byte[] capabilityBytes = new byte[]{0x01, 0x00, 0x00, 0x02,
				    0x02, 0x00, 0x15, 0x00,
				    0x02, 0x00, 0x15, 0x00,
				    0x00, 0x00, 0x00, 0x00,
				    0x00, 0x00, 0x00, 0x00};
				// Runs only when the file exists in the mounted image. The byte array is passed
				// unchanged.
				fsutils.setCapability(tempDirPath + "usr/bin/wifi-loader", capabilityBytes);					
			}
			else
			{
				System.err.println("Skipping capability setting. File does not exist");
			}
			
			if(fsutils.doesFileExist(tempDirPath + "usr/bin/wlan.sh"))
			{
				System.err.println("Setting mode");
				// 0755 is a Java octal literal, which is 493 decimal or rwxr-xr-x.
				fsutils.setMode(tempDirPath + "usr/bin/wlan.sh", 0755);
			}
			else
			{
				System.err.println("Skipping filemode setting. File does not exist");
			}
		}
		
		// The image is unmounted before the mount directory is deleted. The library is unloaded
		// only after the last fsutils call.
		fsutils.unMountPath(tempDirPath);
		fsutils.clearAllDevices();
		
		//Delete the temp dir
		FileUtils.deleteDirectory(tempRpmDir);
		FileUtils.deleteDirectory(tempMountDir);
		
		Ext4FileSystemUtils.unLoadLibrary();
			
		reporter.finishStep("RPM installation done...");
		return true;
	}
}
