/*
 * Flashes a profile onto a target device, reporting progress through an IProgress callback.
 */
package org.ixvanix.iotsetupmanager;

public interface IFlasher {
    public void start(FlashProfile p, TargetDeviceInfo s);
    public void stop(boolean normalTermination);
    public void setProgressCallback(IProgress cp);
    public boolean isRunning();
}
