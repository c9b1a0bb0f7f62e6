/*
 * Unpacks every .rpm package found under the profile's RPM directory into the staged root
 * filesystem image. The image is mounted at ism/rootfs, and each package is copied to a temp file
 * and unpacked with rpm2cpio and cpio inside the mount. For every device type except
 * RPI3_HEADLESS, wifi-loader then gets capabilities and wlan.sh is made executable. The image is
 * flushed and unmounted, and its mount point is removed. The task expects ism/images/rootfs.img to
 * exist.
 */
package org.ixvanix.iotsetupmanager.linux.tasks;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.linux.ProcessManagerLinux;

public class TaskInstallRPMCommon extends AbstractFlashingTask
{
    public TaskInstallRPMCommon(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter)
    {
        super(flashProfile, targetDevice,reporter);
    }

    @Override
    public Boolean call() throws Exception
    {
        reporter.startStep("Installing RPM...");

        // A null or empty path and a missing directory both end the step as a success, so the flow
        // continues without touching the image.
        if (StringUtils.isEmpty(flashProfile.rpmPath))
        {
            reporter.finishStep("RPM dir empty. Skipping..");
            return true;
        }

        if (!flashProfile.rpmDirExists())
        {
            reporter.finishStep("RPM dir does not exist. Skipping..");
            return true;
        }

        ProcessManagerLinux pm = new ProcessManagerLinux();

        pm.runCommandElevated(false, "mkdir", "ism/rootfs"); //create rootfs dir
        pm.runCommandElevated(false, "mount", "-n", "ism/images/rootfs.img", "ism/rootfs"); //mount
        pm.runCommandElevated(false, "cd", "ism/rootfs/");
        // The search is recursive and matches by extension, so packages in subdirectories are
        // included; an empty result still runs the steps below.
        Collection<File> files = FileUtils.listFiles(new File(flashProfile.rpmPath), new String[]{ "rpm" }, true);
        for (File file : files)
        {
            System.out.println(String.format("Extracting file: [%s]", file.getAbsolutePath()));
            File rpmCopy = File.createTempFile("ism", ".rpm");
            try
            {
                FileUtils.copyFile(file, rpmCopy);
                // The working directory is the mounted rootfs, so cpio -i writes the package's
                // relative paths into the image. cpio before 2.14 has no --extract-over-symlinks
                // and extracts over symlinks anyway, so the option is passed only where cpio has it.
                pm.runCommandElevated(false, new File("ism/rootfs/"), "sh", "-c", "\"" + String.join(" ", "rpm2cpio", rpmCopy.getAbsolutePath(), "|", "cpio", "-idmv", "$(cpio --help | grep -o -m1 -- --extract-over-symlinks)") + "\"");
            }
            finally
            {
                // Runs whether or not extraction threw, so no temp copy of a package is left
                // behind.
                FileUtils.deleteQuietly(rpmCopy);
            }
        }

        if(flashProfile.deviceType != FlashProfile.DeviceTYPE.RPI3_HEADLESS) {

            System.out.println("Setting capability and file mode for wifi-loader and wlan.sh. Continue with error if files do not exist");
            pm.runCommandElevated(false, "setcap", "cap_dac_override,cap_sys_module,cap_sys_admin+eip", "ism/rootfs/usr/bin/wifi-loader");
            pm.runCommandElevated(false, "chmod", "+x", "ism/rootfs/usr/bin/wlan.sh");

        }


        // Flushes writes into the mounted image and pauses briefly before the forced unmount, so
        // the unpacked files reach rootfs.img.
        pm.runCommandElevated(false, "sync");
        pm.runCommandElevated(false, "sync");
        pm.runCommandElevated(false, "sleep", "0.5");

        pm.runCommandElevated(false, "umount", "-fd", "ism/rootfs");
        pm.runCommandElevated(false, "rm", "-rf", "ism/rootfs");

        reporter.finishStep("RPM installed");
        return true;
    }
}
