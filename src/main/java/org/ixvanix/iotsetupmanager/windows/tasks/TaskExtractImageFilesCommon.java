/*
 * Flashing task that unpacks the profile's boot and platform tar.gz archives into
 * FlashUtils.IMAGE_DIRECTORY. It then adds placeholder images from bundled resources: user.img
 * whenever the archives supplied none, and inform.img only for the RPI3_HEADLESS device type. Both
 * archive files must exist before any extraction starts; otherwise the step fails and names a
 * missing path.
 */
package org.ixvanix.iotsetupmanager.windows.tasks;

import java.io.File;

import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.windows.FlashUtils;
import org.ixvanix.iotsetupmanager.windows.WinUtils;

public class TaskExtractImageFilesCommon extends AbstractFlashingTask {
	
	//unzipped images will be stored in ism\images\

	public TaskExtractImageFilesCommon(	FlashProfile flashProfile,
										TargetDeviceInfo targetDevice,
										Reporter reporter) {

		super(flashProfile, targetDevice, reporter);		
	}
	
	@Override
	public Boolean call() throws Exception {
		reporter.startStep("Extracting disk images...");
		if (flashProfile.bootImageFileExists() && flashProfile.platformImageFileExists())
		{
		// The boot archive is extracted first, and a failure stops the task before the platform
		// archive is touched.
		if (!WinUtils.extractTarGzFile(flashProfile.bootPath, FlashUtils.IMAGE_DIRECTORY)) {
			System.err.println("Failed to extract image files from boot image path");
			reporter.failedStep("Failed to extract boot images!!!");
			return false;
		}
		
		if (!WinUtils.extractTarGzFile(flashProfile.platformPath, FlashUtils.IMAGE_DIRECTORY)) {
			System.err.println("Failed to extract image files from boot image path");
			reporter.failedStep("Failed to extract platform images!!!");
			return false;
		}			
			File userImage = new File(FlashUtils.IMAGE_DIRECTORY + "user.img");
			// This check runs after both extractions, so an image shipped in either archive is
			// kept rather than replaced.
			if(!userImage.exists()){
				System.out.println("User Image not provided. Using empty user image...");
				FlashUtils.copyResourceFile("windows/", "user.img", FlashUtils.IMAGE_DIRECTORY);			
			}
			
			if(flashProfile.deviceType == FlashProfile.DeviceTYPE.RPI3_HEADLESS){
				File informImage = new File(FlashUtils.IMAGE_DIRECTORY + "inform.img");
				if(!informImage.exists()){
					System.out.println("Inform Image not provided. Using empty inform image...");
					FlashUtils.copyResourceFile("windows/", "inform.img", FlashUtils.IMAGE_DIRECTORY);				
				}
			}
			reporter.finishStep("Disk Images extracted");
			return true;
		}
		else {
			System.err.println("Check the paths for boot image and platform image!!!");
			// The message names the platform path when the boot file exists, and the boot path
			// otherwise. With both files missing, only the boot path is reported.
			reporter.failedStep(String.format("Image not found - %s!!!", flashProfile.bootImageFileExists()?flashProfile.platformPath:flashProfile.bootPath));

			return false;
		}
	}


}
