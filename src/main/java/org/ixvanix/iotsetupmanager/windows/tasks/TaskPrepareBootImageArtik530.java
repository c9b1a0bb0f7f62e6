/*
 * Fills boot.img with boot files before it is flashed. It mounts the image on a temporary folder
 * through Ext4FileSystemUtils and copies each listed file in. It then unmounts, clears devices and
 * deletes the folder before reporting. A failed mount or any failed copy fails the step.
 */
package org.ixvanix.iotsetupmanager.windows.tasks;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.windows.DiskInfoWindows;
import org.ixvanix.iotsetupmanager.windows.Ext4FileSystemUtils;
import org.ixvanix.iotsetupmanager.windows.FlashUtils;

public class TaskPrepareBootImageArtik530 extends AbstractFlashingTask {

	public TaskPrepareBootImageArtik530(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);

		if (!(DiskInfoWindows.class.isInstance(targetDevice)))
			throw new IllegalArgumentException("Target Device is not an instance of DiskInfoWindows!!!");

	}
        
        /**
         * A failed copy is logged and returns false.
         */
        private boolean copyFile(String fname, String dir, Ext4FileSystemUtils fsutils) {
            // The destination is dir + fname, so dir must end with a separator, as tempDirPath
            // does.
            if (!fsutils.copyFileToDirectory(FlashUtils.IMAGE_DIRECTORY + fname, dir + fname)) {
                System.err.println("Failed to copy " + fname + " to mounted image");
                return false;
            }
            return true;
        }

	@Override
	public Boolean call() throws Exception {
		
		reporter.startStep("Preparing boot image..");
                
                // A relative path, resolved against the working directory; forceMkdir also
                // succeeds when the folder already exists.
                String tempDirPath = "ism/tempdir/";
                File tempMountDir = new File(tempDirPath);
                FileUtils.forceMkdir(tempMountDir);
                Ext4FileSystemUtils fsutils = new Ext4FileSystemUtils();
                
                if (!fsutils.mountDiskImage(FlashUtils.IMAGE_DIRECTORY + "boot.img", tempDirPath)) {
                    System.err.println("Failed to mount boot image!!");
                    // On mount failure only the folder needs removing.
                    FileUtils.deleteDirectory(tempMountDir);
                    reporter.failedStep("Failed to mount boot.img..");
                    return false;
                }
                
                boolean copied = true;
                for (String fname : FlashUtils.ARTIK530_BOOT_PARTITION_FILES) {
                    // a trailing '*' copies every image file starting with the given prefix
                    if (fname.charAt(fname.length() - 1) == '*') {
                        
                        // A null directory filter keeps the search to the image directory's top
                        // level. An entry "abc*" matches "abc" and "abc1", and a prefix matching
                        // nothing copies nothing without failing.
                        Collection<File> files = FileUtils.listFiles(new File(FlashUtils.IMAGE_DIRECTORY),
                                                      new PrefixFileFilter(fname.substring(0, fname.length() - 1)), null);
                        
                        for (File file : files) {
                            // Using &= rather than && keeps copying after a failure, so every file
                            // is attempted.
                            copied &= copyFile(file.getName(), tempDirPath, fsutils);
                        }
                    } else {
                        copied &= copyFile(fname, tempDirPath, fsutils);
                    }
                }
                
                // Cleanup runs before copied is checked, so the image is unmounted and the folder
                // removed on failure too.
                fsutils.unMountPath(tempDirPath);
                fsutils.clearAllDevices();
                FileUtils.deleteDirectory(tempMountDir);
                
                if (!copied) {
                    reporter.failedStep("Failed to copy the boot files into boot.img..");
                    return false;
                }
                reporter.finishStep("Boot image prepared..");
                return true;
	}

}
