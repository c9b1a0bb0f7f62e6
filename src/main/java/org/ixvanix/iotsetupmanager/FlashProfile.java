/*
 * Holds one flash profile: the boot, platform and rpm image paths, the target device, the flash
 * type and the network settings. Profiles come from the constructor, from createDefault with
 * per-device image paths and placeholder network values, or from read, which parses a JSON file
 * with Gson; write saves the same fields back. Two switch tables map device types to and from
 * their names.
 */
package org.ixvanix.iotsetupmanager;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class FlashProfile {

	/**
	 * createDefault gives NONE and UNKNOWN empty image paths, and the name list and
	 * getDeviceTypeFromString leave both out.
	 */
	public enum DeviceTYPE {
		NONE,
		RPI3_HEADLESS,
		RPI3_HEADED,
		RPI4_HEADLESS,
		RPI4_HEADED,
		ARTIK530_HEADLESS,
		ARTIK530_HEADED,
		ARTIK530_HEADLESS_INSTALLABLE,
		ARTIK530_HEADED_INSTALLABLE,
		UNKNOWN
	}

	public enum FlashType {
		FRESH_INSTALL, 
		KERNEL_ONLY, 
		PLATFORM_ONLY
	}

	/**
	 * The fields are public and Gson matches them to JSON keys by name, so renaming one changes
	 * the saved format.
	 */
	public String name;
	public String bootPath;
	public String platformPath;
	public String rpmPath;
	public DeviceTYPE deviceType;
	public FlashType flashType;
	public NetworkInfo networkData;

	/**
	 * Every String starts as "" rather than null, so valid() and the exists checks see a blank
	 * value instead of failing on null.
	 */
	public FlashProfile(){
		this.name = "";
		this.bootPath = "";
		this.platformPath = "";
		this.rpmPath = "";
		this.deviceType = DeviceTYPE.RPI3_HEADLESS; // some default device
		this.flashType = FlashType.FRESH_INSTALL;
		this.networkData = new NetworkInfo();
	}

	@Override
	public FlashProfile clone() {
		// Strings and enums are immutable and can be shared, but networkData gets its own
		// NetworkInfo.clone() rather than the same reference; a null networkData makes this throw
		// NullPointerException.
		FlashProfile cloneProfile = new FlashProfile();
		cloneProfile.name = this.name;
		cloneProfile.bootPath = this.bootPath;
		cloneProfile.platformPath = this.platformPath;
		cloneProfile.rpmPath = this.rpmPath;
		cloneProfile.deviceType = this.deviceType;
		cloneProfile.flashType = this.flashType;
		cloneProfile.networkData = this.networkData.clone();
		return cloneProfile;
	}

	/**
	 * Whitespace-only values count as blank, so a name of "  " gives false; rpmPath is not
	 * checked, so an empty rpm path still passes.
	 */
	public boolean valid(){
		if(StringUtils.isBlank(name)){
			return false;
		}
		if(StringUtils.isBlank(bootPath)){
			return false;
		}
		if(StringUtils.isBlank(platformPath)){
			return false;
		}
		return true;
	}

	public static FlashProfile createEmpty(){
		return new FlashProfile();
	}

	public static String getDefaultImagesDir(){
		// Home directory, "images" and a trailing separator are joined with nothing between the
		// first two; only Windows gets a backslash, and every other OS gets "/".
		if(SystemUtils.IS_OS_LINUX){
			return IoTSetupWizard.getHomeDirectory() + "images" + "/";
		}else if(SystemUtils.IS_OS_WINDOWS){
			return IoTSetupWizard.getHomeDirectory() + "images" + "\\";
		}else{
			return IoTSetupWizard.getHomeDirectory() + "images" + "/";
		}      
	}

	public static FlashProfile createDefault(DeviceTYPE targetType){
		FlashProfile profile = createEmpty();
		profile.name = "new_profile";
		profile.deviceType = targetType;
		profile.flashType = FlashType.FRESH_INSTALL;
		// All four RPI types share the same archives, and the ARTIK types differ only in the
		// platform archive between headless and headed. NONE and UNKNOWN leave both paths empty,
		// so such a profile fails valid() until paths are set. A null targetType throws
		// NullPointerException here.
		switch(targetType){
		case RPI3_HEADLESS:	
		case RPI3_HEADED:
		case RPI4_HEADLESS:
		case RPI4_HEADED:
			profile.bootPath = "test_images/tizen-4.0-unified_iot-boot-arm64-rpi3.tar.gz";
			profile.platformPath = "test_images/tizen-4.0-unified_iot-headless-2parts-armv7l-rpi3.tar.gz";
			break;
		case ARTIK530_HEADLESS_INSTALLABLE:
		case ARTIK530_HEADLESS:
			profile.bootPath = "test_images/tizen-4.0-unified_iot-boot-armv7l-artik530.tar.gz";
			profile.platformPath = "test_images/tizen-4.0-unified_iot-headless-2parts-armv7l-artik530_710.tar.gz";
			break;
		case ARTIK530_HEADED_INSTALLABLE:
		case ARTIK530_HEADED:
			profile.bootPath = "test_images/tizen-4.0-unified_iot-boot-armv7l-artik530.tar.gz";
			profile.platformPath = "test_images/tizen-4.0-unified_iot-headed-3parts-armv7l-artik530_710.tar.gz";
			break;
		case NONE:
		case UNKNOWN:
			profile.bootPath = "";
			profile.platformPath = "";
			break;
		default:
			throw new IllegalArgumentException("Unsupported device type");
		}
		
		profile.rpmPath = "";

		// Replaces the constructor's NetworkInfo with one filled with placeholder values.
		profile.networkData = new NetworkInfo();
		profile.networkData.version = "0.1";
		profile.networkData.wifi = new WifiInfo();
		profile.networkData.ethernet = new EthernetInfo();

		// On a lookup failure only the stack trace is printed and the field keeps its prior value.
		try {
			profile.networkData.httpProxyHost = (Inet4Address) Inet4Address
					.getByName("localhost");
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}
		profile.networkData.httpProxyPort = 8080;
		profile.networkData.wifi.ssid = "artik-tizen";
		profile.networkData.wifi.password = "artik-tizen";
		profile.networkData.wifi.enabled = true;
		profile.networkData.wifi.dhcpEnabled = true;

		// One try covers four lookups, so a failure on the first skips the remaining three.
		try {
			profile.networkData.wifi.ipAddress = (Inet4Address) Inet4Address
					.getByName("localhost");
			profile.networkData.wifi.netmask = (Inet4Address) Inet4Address
					.getByName("localhost");
			profile.networkData.wifi.defaultGateway = (Inet4Address) Inet4Address
					.getByName("localhost");
			profile.networkData.wifi.primaryDNSServer = (Inet4Address) Inet4Address
					.getByName("localhost");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		profile.networkData.ethernet.enabled = true;
		// Unlike wifi, ethernet has DHCP off while its static fields still get the localhost
		// placeholders below.
		profile.networkData.ethernet.dhcpEnabled = false;

		try {
			profile.networkData.ethernet.ipAddress = (Inet4Address) Inet4Address
					.getByName("localhost");
			profile.networkData.ethernet.netmask = (Inet4Address) Inet4Address
					.getByName("localhost");
			profile.networkData.ethernet.defaultGateway = (Inet4Address) Inet4Address
					.getByName("localhost");
			profile.networkData.ethernet.primaryDnsServer = (Inet4Address) Inet4Address
					.getByName("localhost");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		return profile;
	}

	/**
	 * Returns false, after printing the error, when the file could not be written.
	 */
	public boolean write(final String path){
		Gson gson = new Gson(); 
		// Try-with-resources closes the writer, and an IOException from opening or writing gives
		// false.
		try (FileWriter writer = new FileWriter(path)) {
			gson.toJson(this, writer);
		} catch (IOException e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The profile's own fields play no part; only the given path is removed.
	 */
	public void delete(final String path){
		deleteFile(path);
	}

	/**
	 * Deletes one profile file; a failure is only printed.
	 */
	static void deleteFile(final String path){
		File file = new File(path);
		// File.delete() returns false instead of throwing when the file is missing or cannot be
		// removed, and the caller gets no result either way.
		if (file.delete()) {
			System.out.println(file.getName() + " is deleted!");
		} else {
			System.out.println("Delete operation is failed.");
		}
	}

	/**
	 * Gives null when the file cannot be opened or read; Gson's parse errors are not IOExceptions,
	 * so malformed JSON escapes this catch unchecked.
	 */
	public static FlashProfile read(final String path){
		Gson gson = new Gson();
		FlashProfile profile = null;

		try (Reader reader = new FileReader(path)) {
			// Convert JSON File to Java Object
			profile = gson.fromJson(reader, FlashProfile.class);
			System.out.println(profile);
		} catch (IOException e){
			e.printStackTrace();
		}

		return profile;
	}

	/**
	 * Each name equals its constant's name, so it round-trips through getDeviceTypeFromString.
	 */
	public static List<String> getReadableDeviceTypes(){
		List<String> types = new ArrayList<String>();
		types.add("RPI3_HEADLESS");
		types.add("RPI3_HEADED");
		types.add("RPI4_HEADLESS");
		types.add("RPI4_HEADED");
		types.add("ARTIK530_HEADLESS");
		types.add("ARTIK530_HEADED");
		types.add("ARTIK530_HEADLESS_INSTALLABLE");
		types.add("ARTIK530_HEADED_INSTALLABLE");
		return types;
	}

	public static DeviceTYPE getDeviceTypeFromString(final String type){
		// A null passes through isBlank first, so it raises IllegalArgumentException rather than a
		// NullPointerException from switching on a null String.
		if(StringUtils.isBlank(type)){
			throw new IllegalArgumentException("This should not have happened");
		}
		switch(type){
		case "RPI3_HEADLESS":	
			return DeviceTYPE.RPI3_HEADLESS;	
		case "RPI3_HEADED":
			return DeviceTYPE.RPI3_HEADED;
		case "RPI4_HEADLESS":
			return DeviceTYPE.RPI4_HEADLESS;
		case "RPI4_HEADED":
			return DeviceTYPE.RPI4_HEADED;
		case "ARTIK530_HEADLESS":
			return DeviceTYPE.ARTIK530_HEADLESS;	
		case "ARTIK530_HEADED":
			return DeviceTYPE.ARTIK530_HEADED;
		case "ARTIK530_HEADLESS_INSTALLABLE":
			return DeviceTYPE.ARTIK530_HEADLESS_INSTALLABLE;							
		case "ARTIK530_HEADED_INSTALLABLE":
			return DeviceTYPE.ARTIK530_HEADED_INSTALLABLE;
		default:
			throw new IllegalArgumentException("This should not have happened");
		}
	}

	public static String getReadableDeviceType(final DeviceTYPE type){
		// Each constant returns its own name, so the default is reached only by constants added
		// later; a null type throws NullPointerException here.
		switch(type){
		case RPI3_HEADLESS:	
			return "RPI3_HEADLESS";	
		case RPI3_HEADED:
			return "RPI3_HEADED";
		case RPI4_HEADLESS:
			return "RPI4_HEADLESS";
		case RPI4_HEADED:
			return "RPI4_HEADED";
		case ARTIK530_HEADLESS_INSTALLABLE:
			return "ARTIK530_HEADLESS_INSTALLABLE";
		case ARTIK530_HEADLESS:
			return "ARTIK530_HEADLESS";	
		case ARTIK530_HEADED_INSTALLABLE:
			return "ARTIK530_HEADED_INSTALLABLE";		
		case ARTIK530_HEADED:
			return "ARTIK530_HEADED";
		case NONE:
			return "NONE";
		case UNKNOWN:
			return "UNKNOWN";
		default:
			throw new IllegalArgumentException("This should not have happened");
		}
	}
	
	public boolean bootImageFileExists(){
		return Files.exists(Paths.get(this.bootPath));
	}
	
	public boolean platformImageFileExists(){
		return Files.exists(Paths.get(this.platformPath));
	}
	
	public boolean rpmDirExists(){
		return Files.exists(Paths.get(this.rpmPath));
	}
}
