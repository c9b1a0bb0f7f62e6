package org.ixvanix.iotsetupmanager;

import java.util.concurrent.Callable;

/**
 * One step of a flashing script. It returns true when the step succeeded.
 */
public abstract class AbstractFlashingTask implements Callable<Boolean> {

	protected FlashProfile flashProfile;
	protected TargetDeviceInfo targetDevice;
	protected Reporter reporter;

	/**
	 * Stores the three references as given, with no null checks, for subclasses to use.
	 */
	public AbstractFlashingTask(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
		this.flashProfile = flashProfile;
		this.targetDevice = targetDevice;
		this.reporter = reporter;
	}
}
