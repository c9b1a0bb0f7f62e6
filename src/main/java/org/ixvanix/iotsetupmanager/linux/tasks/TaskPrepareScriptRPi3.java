/*
 * Clears ism/, copies each file in ResourceUtils.RPIFILES from the rpi3 resources, makes
 * sd_fusing_rpi3.sh executable, and switches GNOME automount-open off if it reads true, reporting
 * failure only when a copy throws.
 */
package org.ixvanix.iotsetupmanager.linux.tasks;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.PasswordCancelledException;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.linux.ProcessManagerLinux;
import org.ixvanix.iotsetupmanager.linux.ResourceUtils;

public class TaskPrepareScriptRPi3 extends AbstractFlashingTask
{
    public TaskPrepareScriptRPi3(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter)
    {
        super(flashProfile, targetDevice, reporter);
    }

    @Override
    public Boolean call() throws PasswordCancelledException
    {
        reporter.startStep("Preparing script...");
        ProcessManagerLinux pm = new ProcessManagerLinux();

        // The elevated removal also clears entries that elevated commands in the other tasks
        // create under ism/.
        pm.runCommandElevated(false, "rm", "-rf", "ism/");

        try
        {
            for (String fname : ResourceUtils.RPIFILES)
            {
                ResourceUtils.copyToFile("rpi3/" + fname);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            reporter.failedStep("Failed to copy the flashing scripts");
            return false;
        }

        // Runs without elevation, since the fusing script was just written by this process.
        pm.runCommand(false, "chmod", "755", "ism/rpi3/sd_fusing_rpi3.sh");

        String output = pm.runCommand(true, "gsettings", "get", "org.gnome.desktop.media-handling", "automount-open");

        // Any output that does not trim to "true", including blank output, keeps the setting. When
        // the value is true, the shared ResourceUtils.automount flag is set before the setting is
        // written as false.
        if (!StringUtils.isBlank(output) && output.trim().compareTo("true") == 0)
        {
            ResourceUtils.automount = true;
            System.out.println("Setting automount-open to false");
            pm.runCommand(false, "gsettings", "set", "org.gnome.desktop.media-handling", "automount-open", "false");
        }

        reporter.finishStep("Preparing script...Done");
        return true;
    }
}
