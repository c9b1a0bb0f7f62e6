/*
 * Finds removable disks by scanning /sys/block and reports each as a DiskInfo with its /dev path,
 * vendor and model label, and size. Size comes from the sector count times the logical block size.
 * Subscribing submits a polling loop to a single-thread executor. Each second the loop rescans and
 * calls the handler when the names or sizes of the removable disks change. Unsubscribing shuts the
 * executor down; its interrupt ends the loop's sleep so the loop exits, and the handler is
 * cleared. A later subscription gets a new executor.
 */
package org.ixvanix.iotsetupmanager.linux;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.ixvanix.iotsetupmanager.DiskInfo;
import org.ixvanix.iotsetupmanager.IDiskEventHandler;
import org.ixvanix.iotsetupmanager.IDiskManager;

public class DiskManagerLinux implements IDiskManager {
	private ExecutorService executor = null;
	IDiskEventHandler handler = null;

	public DiskManagerLinux() {

		executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Returns the first line of the file, or "" when the file is missing, empty or cannot be read;
	 * errors are only printed. Callers treat a blank result as missing data.
	 */
	private String getLineFromFile(String path) {
		BufferedReader br = null;
		try {
			String line;
			br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path))));
			if ((line = br.readLine()) != null) {
				return line;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != br) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * Returns null when /sys/block cannot be listed, as File.listFiles does.
	 */
	private File[] getRemovableDiskFileList() {
		File sys_block_dir = new File("/sys/block");

		File[] list = sys_block_dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Uses a substring match on the name. An entry counts as removable only when the
				// first byte of its removable file is '1'.
				if (name.contains("sd") || name.contains("mmcblk")) {
					File sd_removable = new File("/sys/block/" + name + "/removable");
					FileInputStream in = null;
					try {
						in = new FileInputStream(sd_removable);
						char removable = (char) in.read();
						if (removable == '1') {
							return true;
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				return false;
			}
		});

		return list;
	}

	/**
	 * Keeps two parallel lists of the names and sizes seen on the last change, indexed in listing
	 * order.
	 */
	private void poller() {
		File[] updatedDrives = null;
		List<Float> mArraySize = new ArrayList<Float>();
		List<String> mArrayName = new ArrayList<String>();
		
		while (true) {
			boolean needUpdate = false;
			int i=0;

			try {
			    // Interruption of this sleep is the loop's only exit.
			    Thread.sleep(1000);
			} catch(InterruptedException ex) {
			    System.out.println("Exiting Removable Drive monitor thread");
			    break;
			}

			updatedDrives = getRemovableDiskFileList();

			// No disks before and none now means nothing to report.
			if (0 == mArraySize.size() && (null == updatedDrives || 0 == updatedDrives.length))
				continue;

			// With the same count, entries are compared position by position. A different order
			// therefore also counts as a change. When i reaches the length, nothing differs and
			// the handler is skipped.
			if (0 < mArraySize.size() && null != updatedDrives && mArraySize.size() == updatedDrives.length) {
				for (i = 0; i < updatedDrives.length; i++) {
					if (updatedDrives[i].getName().compareTo(mArrayName.get(i)) != 0) {
						System.out.println("Existing deivce name is changed~~~");
						needUpdate = true;
						break;
					}

					if (0 < mArraySize.size() && getDiskSize(updatedDrives[i]).compareTo(mArraySize.get(i)) != 0) {
						System.out.println("Existing deivce size is changed~~~");
						needUpdate = true;
						break;
					}
				}
				if (i == updatedDrives.length) {
					continue;
				}
			} else {
				// A different count, such as a first disk appearing or all disks leaving, is
				// always a change. If the listing is null, the lists keep their old contents and
				// no event fires.
				needUpdate = true;
			}

			if (needUpdate && null != updatedDrives) {
				System.out.println("Device changed ~~~");

				mArraySize.clear();
				for (i = 0; i < updatedDrives.length; i++)
					mArraySize.add(getDiskSize(updatedDrives[i]));

				mArrayName.clear();
				for (i = 0; i < updatedDrives.length; i++)
					mArrayName.add(updatedDrives[i].getName());

				// The handler runs on the polling thread, not the caller's.
				handler.diskEventDetected();
			}
	    }
	}

	/**
	 * Returns the size in GiB. For example, 62521344 sectors of 512 bytes give 32010928128 /
	 * 1073741824 = 29.8125. A blank or unparsable value gives 0.
	 */
	private Float getDiskSize(File diskFile) {
		if (null == diskFile) {
			return 0.0f;
		}

		String size_str = getLineFromFile(diskFile.getAbsolutePath() + "/size");
		String ssize_str = getLineFromFile(diskFile.getAbsolutePath() + "/queue/logical_block_size");

		Float disk_size = 0.0f;

		if (StringUtils.isBlank(size_str) || StringUtils.isBlank(ssize_str)) {
			return 0.0f;
		}

		try {
			float decimal_disk_size = Float.parseFloat(size_str); // sector count
			float decimal_sec_size = Float.parseFloat(ssize_str); // sector size
			disk_size = decimal_disk_size * decimal_sec_size / (1024 * 1024 * 1024); // disk size in GB
		} catch (NumberFormatException e) {
			System.err.println("Error parsing disk size!!! Returning default value of 0");
		}

		return disk_size;
	}

	@Override
	public List<DiskInfo> getRemovableDisks() {
		File[] removable_drives = getRemovableDiskFileList();

		if(removable_drives == null) {
			return null;
		}

		List<DiskInfo> disk_list = null;

		for (int i = 0; i < removable_drives.length; i++) {
			// get and check is disk size
			Float size = getDiskSize(removable_drives[i]);
			// Disks whose size is 0, including those whose size could not be read, are left out.
			if (0 == size) {
				continue;
			}

			// get model name
			String vendor_str = getLineFromFile(removable_drives[i].getAbsolutePath() + "/device/vendor");
			String model_str = getLineFromFile(removable_drives[i].getAbsolutePath() + "/device/model");
			String model = "";

			// The label is empty only when both values are blank. Otherwise they are joined with a
			// space even if one of them is blank.
			if (StringUtils.isBlank(vendor_str) && StringUtils.isBlank(model_str)) {
				model = "";
			} else {
				model = vendor_str + " " + model_str;
			}

			if (null == disk_list) {
				disk_list = new ArrayList<DiskInfo>();
			}
			disk_list.add(new DiskInfo("/dev/" + removable_drives[i].getName(),
					model,
					size));
		}

		return disk_list;
	}

	@Override
	public Boolean subscribeDiskEvent(IDiskEventHandler diskEventHandler) {
		if (diskEventHandler == null) {
			System.err.println("Event Handler is null!!! Provide non-null event handler");
			return false;
		}

		if (handler != null) {
			System.err.println("Disk Event already subscribed!!! Call unsubscribeDiskEvent() first");
			return false;
		}

		// TODO invoke the inotify here
		handler = diskEventHandler;

		// poll /sys/block for removable disk changes in the background; unsubscribeDiskEvent() ends
		// the executor, so a new subscription gets a new one
		if (executor == null)
			executor = Executors.newSingleThreadExecutor();
		executor.submit( () -> {
			poller();
		});

		return true;
	}

	@Override
	public Boolean unsubscribeDiskEvent() {

		if (executor != null && !executor.isShutdown()) {
			executor.shutdown();

			try {
				executor.awaitTermination(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				System.err.println("Disk Event Watcher thread interrupted");
			} finally {
				if (!executor.isTerminated()) {
					System.err.println("Disk Event Watcher - cancel non-finished tasks");
				}
				executor.shutdownNow();
				System.out.println("Disk Event Watcher shutdown finished");
				executor = null;
				handler = null;
			}
		}
		return true;
	}

}
