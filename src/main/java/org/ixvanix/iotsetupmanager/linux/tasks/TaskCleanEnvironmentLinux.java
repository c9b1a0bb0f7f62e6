/*
 * Flashing task that removes the working directory staged under ResourceUtils.FILEDIR. If the
 * shared automount flag is set, it also resets the flag and re-enables GNOME's automount-open
 * setting.
 */
package org.ixvanix.iotsetupmanager.linux.tasks;

import org.ixvanix.iotsetupmanager.AbstractFlashingTask;
import org.ixvanix.iotsetupmanager.FlashProfile;
import org.ixvanix.iotsetupmanager.Reporter;
import org.ixvanix.iotsetupmanager.TargetDeviceInfo;
import org.ixvanix.iotsetupmanager.linux.ProcessManagerLinux;
import org.ixvanix.iotsetupmanager.linux.ResourceUtils;

/**	CleaningUp the contents on the PC created by the application 
 */
public class TaskCleanEnvironmentLinux extends AbstractFlashingTask{
	
	public TaskCleanEnvironmentLinux(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		super(flashProfile, targetDevice, reporter);		
	}

	@Override
	public Boolean call() throws Exception {
		
		reporter.startStep("Cleaning Environment...");
		ProcessManagerLinux pm = new ProcessManagerLinux();
		// Elevated, like the other tasks' commands that create files inside this directory as
		// root.
		pm.runCommandElevated(false, "rm", "-rf", ResourceUtils.FILEDIR);
		
		if(ResourceUtils.automount)
		{
			// Cleared first so that a later clean-up does not restore the setting a second time.
			ResourceUtils.automount = false;
			System.out.println("Restoring automount-open to true");
			// Not elevated, since gsettings changes the current user's desktop settings.
			pm.runCommand(false, "gsettings", "set", "org.gnome.desktop.media-handling", "automount-open", "true");			
		}
		reporter.finishStep("Cleaning Enironment...Done");
		return true;
	}	
}
