package org.ixvanix.iotsetupmanager;

/**
 * This class represents an abstract device. This class should be
 * extended by device specific classes containing device information
 * like <b>serial_num</b>, <b>ssid</b>, <b>ip</b> etc
 */
public abstract class TargetDeviceInfo {
}
