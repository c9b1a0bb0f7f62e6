/*
 * Writes the staged images onto the chosen disk with the bundled RPi3 fusing script under elevated
 * rights, then deletes the staged images, reporting the step's start and finish.
 */
package org.ixvanix.iotsetupmanager.linux.tasks;

import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.DiskInfo;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.linux.ProcessManagerLinux;

public class TaskFuseImagesRPi3Linux extends AbstractFlashingTask
{
    public TaskFuseImagesRPi3Linux(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter)
    {
        super(flashProfile, targetDevice,reporter);
    }

    @Override
    public Boolean call() throws Exception
    {
        reporter.startStep("Fusing Images [RPi3]...");
        ProcessManagerLinux pm = new ProcessManagerLinux();

        pm.runCommandElevated(false, "ism/rpi3/sd_fusing_rpi3.sh", "-d", ((DiskInfo)targetDevice).getPath(), "-w", "ism/images", "-t");
        // Runs only after the fuse command has returned, so ism/images is gone once this task ends
        // and must be staged again before another fuse.
        pm.runCommandElevated(false, "rm", "-rf", "ism/images");

        reporter.finishStep("Fusing Images [RPi3]...Done");
        return true;
    }
}
