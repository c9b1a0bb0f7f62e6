/*
 * Writes the Artik 530 images onto the chosen disk by running the bundled mk_sdboot.sh script with
 * elevated rights, and reports the step's start and finish; it expects the script and ism/images
 * under the working directory.
 */
package org.ixvanix.iotsetupmanager.linux.tasks;

import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.DiskInfo;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.linux.ProcessManagerLinux;

public class TaskFuseImagesArtik530Linux extends AbstractFlashingTask
{
    public TaskFuseImagesArtik530Linux(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter)
    {
        super(flashProfile, targetDevice,reporter);
    }

    @Override
    public Boolean call() throws Exception
    {
        reporter.startStep("Fusing Images [Artik]...");
        ProcessManagerLinux pm = new ProcessManagerLinux();

        // Only the two installable Artik 530 device types get "-i"; every other type passes an
        // empty string as the last argument after "-t".
        String instOpt = "";
        if(flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADED_INSTALLABLE || flashProfile.deviceType == FlashProfile.DeviceTYPE.ARTIK530_HEADLESS_INSTALLABLE) {
            instOpt = "-i";
        }
        pm.runCommandElevated(false, "ism/artik530/mk_sdboot.sh", "-m", "artik530", "-d", ((DiskInfo)targetDevice).getPath(), "-w", "ism/images", "-t", instOpt);

        reporter.finishStep("Fusing Images [Artik]...Done");
        return true;
    }
}
