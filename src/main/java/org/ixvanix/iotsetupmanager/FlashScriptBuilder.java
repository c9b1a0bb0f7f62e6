/*
 * Picks and builds the flash-script generator for one target device. The static construct method
 * checks its inputs, maps the profile's device type to a device family, then picks that family's
 * Linux or Windows subclass by the operating system this code runs on. Callers then call generate,
 * which handles only fresh installs and hands them to the subclass's generateFreshFlash. That
 * method returns the steps as a list of Callable<Boolean>, and they use the shared profile, target
 * device and reporter fields.
 */
package org.ixvanix.iotsetupmanager;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.SystemUtils;
import org.ixvanix.iotsetupmanager.linux.FlashScriptBuilderArtik530Linux;
import org.ixvanix.iotsetupmanager.linux.FlashScriptBuilderRPi3Linux;
import org.ixvanix.iotsetupmanager.windows.FlashScriptBuilderArtik530Windows;
import org.ixvanix.iotsetupmanager.windows.FlashScriptBuilderRPi3Windows;

public abstract class FlashScriptBuilder {

    protected final FlashProfile flashProfile;
    protected final TargetDeviceInfo targetDevice;
    /**
     * Not final and not null-checked by the constructor; construct rejects a null reporter before
     * any subclass is made.
     */
    protected Reporter reporter;

    /**
     * Fields are assigned before the checks, but a null profile or target still throws, so no
     * instance escapes with either one null.
     */
    protected FlashScriptBuilder(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
        this.flashProfile = flashProfile;
        this.targetDevice = targetDevice;
        this.reporter = reporter;

        if (flashProfile == null) {
            throw new IllegalArgumentException("Flash request is null");
        }

        if (targetDevice == null) {
            throw new IllegalArgumentException("Target device is null");
        }
    }

    /**
     * The target device is not checked here; a null one reaches the constructor and fails there
     * with IllegalArgumentException. For example, RPI4_HEADED on Linux returns a
     * FlashScriptBuilderRPi3Linux.
     */
    public static FlashScriptBuilder construct(FlashProfile flashProfile, TargetDeviceInfo targetDevice, Reporter reporter) {
        if (flashProfile == null) {
            throw new IllegalArgumentException("Flash request is null");
        }

        if (reporter == null) {
            throw new IllegalArgumentException("Reporter is null");
        }

        switch (flashProfile.deviceType) {
            case RPI3_HEADLESS:
            case RPI3_HEADED:
            case RPI4_HEADLESS: // RPi4 targets use the RPi3 builder
            case RPI4_HEADED:
                return getRPi3DefaultFlashScriptBuilder(flashProfile, targetDevice, reporter);
            // The four ARTIK 530 targets, installable or not, share one builder.
            case ARTIK530_HEADLESS:
            case ARTIK530_HEADED:
            case ARTIK530_HEADLESS_INSTALLABLE:
            case ARTIK530_HEADED_INSTALLABLE:
                return getArtik530DefaultFlashScriptBuilder(flashProfile, targetDevice, reporter);
            // NONE and UNKNOWN throw UnsupportedOperationException, while any other unlisted enum
            // constant falls to default and throws IllegalArgumentException.
            case NONE:
                throw new UnsupportedOperationException("The device type NONE is not supported yet");
            case UNKNOWN:
                throw new UnsupportedOperationException("The device type UNKNOWN is not supported yet");
            default:
                throw new IllegalArgumentException("Unsupported device type");
        }

    }

    private static FlashScriptBuilder getRPi3DefaultFlashScriptBuilder(FlashProfile flashProfile,
                                                                       TargetDeviceInfo targetDevice,
                                                                       Reporter reporter) {
        // Linux is tested first, then Windows; any other OS, such as macOS, gets
        // UnsupportedOperationException.
        if (SystemUtils.IS_OS_LINUX) {
            return new FlashScriptBuilderRPi3Linux(flashProfile, targetDevice, reporter);
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return new FlashScriptBuilderRPi3Windows(flashProfile, targetDevice, reporter);
        } else {
            throw new UnsupportedOperationException("Flash Script Builder for this case is not implemented");
        }
    }

    private static FlashScriptBuilder getArtik530DefaultFlashScriptBuilder(FlashProfile flashProfile,
                                                                          TargetDeviceInfo targetDevice,
                                                                          Reporter reporter) {
        if (SystemUtils.IS_OS_LINUX) {
            return new FlashScriptBuilderArtik530Linux(flashProfile, targetDevice, reporter);
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return new FlashScriptBuilderArtik530Windows(flashProfile, targetDevice, reporter);
        } else {
            throw new UnsupportedOperationException("Flash Script Builder for this case is not implemented");
        }
    }

    /**
     * Only builds the step list and runs none of its callables; any flash type other than
     * FRESH_INSTALL throws UnsupportedOperationException.
     */
    public List<Callable<Boolean>> generate() {
        switch (flashProfile.flashType) {
            case FRESH_INSTALL:
                return generateFreshFlash();
            default:
                throw new UnsupportedOperationException("The flash type is not recognized yet");
        }
    }

    /**
     * Each subclass supplies its own device- and OS-specific steps here.
     */
    public abstract List<Callable<Boolean>> generateFreshFlash();

}
