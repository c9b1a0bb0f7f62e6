/*
 * Burns profiles onto the block device /dev/sdz through the wizard's own flash flow, then inspects
 * the card with standard Linux tools: sfdisk, blkid, debugfs, dumpe2fs and blockdev. Each test
 * builds small filesystem images and tar archives in a temporary folder and saves a profile
 * pointing at them. It then calls flashStart and waits on a queue that the wizard's progress
 * callback fills with status strings. Afterwards it compares partition starts with the FlashUtils
 * tables, UUIDs with the source images, and files inside partitions with classpath resources. The
 * tests need the device and tools present and the right to write to the device and to /sys and
 * /dev.
 */
package org.ixvanix.iotsetupmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixvanix.iotsetupmanager.windows.FlashUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Burns profiles as the Burn button does, onto the stand-in card /dev/sdz of stubs/sdcard.
 */
class SdCardFlashTest {

	static final String CARD = "/dev/sdz";

	@TempDir
	Path work;

	IoTSetupWizard wizard;
	/**
	 * Filled by the progress callback and drained by burn; the blocking queue lets poll wait until
	 * a status arrives.
	 */
	BlockingQueue<String> statuses = new LinkedBlockingQueue<String>();

	@BeforeEach
	void setUp() {
		// The home sits in a subfolder, so profile files and the built archives share one
		// temporary folder without mixing.
		System.setProperty("user.home", work.resolve("home").toString());
		wizard = new IoTSetupWizard();
		wizard.readProfiles();
		// Progress numbers are ignored; only status strings are queued, since they mark when a
		// burn ends.
		wizard.setGuiProgress(new IProgress() {
			@Override
			public void update(int progress, int maxValue) {
			}

			@Override
			public void updateStatus(String status) {
				statuses.add(status);
			}
		});
	}

	static String sh(String script) throws Exception {
		// Standard error goes to the test's own output; standard output is read fully before
		// waitFor, so a large output cannot fill the pipe and stall the command.
		Process process = new ProcessBuilder("sh", "-c", script).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A nonzero exit status fails the test, with the script as the message.
		assertEquals(0, process.waitFor(), script);
		return output;
	}

	static String uuid(String path) throws Exception {
		// -p probes the device itself rather than blkid's cache, and "-s UUID -o value" prints
		// only the UUID.
		return sh("blkid -p -s UUID -o value " + path).trim();
	}

	static String catFile(String device, String path) throws Exception {
		// debugfs reads an ext filesystem on a device or image file without mounting it; its
		// stderr is dropped, so only the file content is returned.
		return sh("debugfs -R 'cat " + path + "' " + device + " 2>/dev/null");
	}

	/**
	 * The partition starts of the card, in the order of their numbers.
	 */
	static List<Long> partitionStarts() throws Exception {
		List<Long> starts = new ArrayList<Long>();
		// sfdisk -d prints one line per partition holding "start=" and its sector number; \s*
		// allows the padding spaces before the number.
		Matcher m = Pattern.compile("start=\\s*(\\d+)").matcher(sh("sfdisk -d " + CARD));
		while (m.find())
			starts.add(Long.parseLong(m.group(1)));
		return starts;
	}

	DiskInfo card() {
		return card(CARD);
	}

	DiskInfo card(String path) {
		// The card is looked up among the disks the wizard lists as removable; an unlisted path
		// fails the test.
		for (DiskInfo disk : wizard.getDiskManager().getRemovableDisks()) {
			if (disk.getPath().equals(path))
				return disk;
		}
		throw new AssertionError(path + " is not listed");
	}

	FlashProfile profile(FlashProfile.DeviceTYPE type, String bootArchive, String platformArchive) {
		FlashProfile profile = FlashProfile.createDefault(type);
		// The lower-case type name becomes the profile name. For example, RPI3_HEADLESS gives
		// "rpi3_headless", which is also the network config file name used below.
		profile.name = type.name().toLowerCase();
		profile.bootPath = work.resolve(bootArchive).toString();
		profile.platformPath = work.resolve(platformArchive).toString();
		return profile;
	}

	/**
	 * Starts the flash as the Burn button does and returns the last status, "Done" or the reason
	 * it stopped.
	 */
	String burn() throws Exception {
		return burn(card());
	}

	String burn(DiskInfo card) throws Exception {
		wizard.flashStart(card);
		while (true) {
			// Each wait lasts up to 300 seconds. A timeout returns null, which then fails the
			// "Done" check; intermediate statuses are skipped.
			String status = statuses.poll(300, TimeUnit.SECONDS);
			if (status == null || status.equals("Done") || status.startsWith("Flashing Stopped"))
				return status;
		}
	}

	void makeRaspberryPiArchives() throws Exception {
		// mkfs.vfat -C creates boot.img with 4096 one-KiB blocks, and mkfs.ext4 -F formats plain
		// files as 32M and 16M ext4 images. Boot and platform images go into separate archives, as
		// the profile's two paths expect.
		sh("cd " + work + " && mkfs.vfat -C boot.img 4096 >/dev/null && mkfs.ext4 -q -F rootfs.img 32M"
				+ " && mkfs.ext4 -q -F system-data.img 16M && tar -czf boot.tar.gz boot.img"
				+ " && tar -czf platform.tar.gz rootfs.img system-data.img");
	}

	void makeArtik530Archives() throws Exception {
		// -d fills each ext4 image from a folder. The empty wants folders give unit links a place
		// in rootfs; /sbin/init holds "original"; zImage, uInitrd and the dtb are small text
		// files.
		sh("cd " + work + " && mkdir -p ramdisk/usr/sbin ramdisk/sbin rootfs/sbin rootfs/etc"
				+ " rootfs/lib/systemd/system/multi-user.target.wants rootfs/lib/systemd/system/timers.target.wants"
				+ " && echo original > rootfs/sbin/init && mkfs.ext4 -q -F -d ramdisk ramdisk.img 8M"
				+ " && mkfs.ext4 -q -F -d rootfs rootfs.img 32M && mkfs.ext4 -q -F modules.img 8M"
				+ " && mkfs.ext4 -q -F system-data.img 16M && echo kernel > zImage && echo initrd > uInitrd"
				+ " && echo dtb > s5p4418-artik530-raptor-rev03.dtb"
				+ " && tar -czf artik-boot.tar.gz ramdisk.img zImage uInitrd s5p4418-artik530-raptor-rev03.dtb modules.img"
				+ " && tar -czf artik-platform.tar.gz rootfs.img system-data.img");
	}

	static String boardFile(String name) throws Exception {
		// The path is relative to this class's package, so the expected board files come from the
		// linux/artik530 resources.
		return new String(SdCardFlashTest.class.getResourceAsStream("linux/artik530/" + name).readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * The file at path inside the ramdisk.img on the card's boot partition.
	 */
	String ramdiskFile(String path) throws Exception {
		// Partition 1 of the card holds ramdisk.img. It is copied out to the work folder first,
		// because debugfs can only read a file inside it from an image on disk.
		sh("debugfs -R 'dump /ramdisk.img " + work + "/card-ramdisk.img' " + CARD + "1 2>/dev/null");
		return catFile(work + "/card-ramdisk.img", path);
	}

	void assertSdBootFilesAtTheirOffsets() throws Exception {
		Path sdboot = work.resolve("sdboot");
		Files.createDirectories(sdboot);
		// The expected sd-boot files come from the packaged archive under target/classes, so this
		// needs the resources already copied there.
		sh("tar -xzf target/classes/org/ixvanix/iotsetupmanager/linux/artik530/tizen-sd-boot-artik530.tar.gz -C " + sdboot);
		try (java.io.RandomAccessFile card = new java.io.RandomAccessFile(CARD, "r")) {
			for (int i = 0; i < FlashUtils.ARTIK530_SDBOOT_FILES.length; i++) {
				byte[] expected = Files.readAllBytes(sdboot.resolve(FlashUtils.ARTIK530_SDBOOT_FILES[i]));
				byte[] written = new byte[expected.length];
				// Offsets are in 512-byte sectors. For example, an offset of 1 means reading from
				// byte 512 for the file's length.
				card.seek(FlashUtils.ARTIK530_SDBOOT_FILES_OFFSET[i] * 512);
				card.readFully(written);
				assertEquals(new String(expected, StandardCharsets.UTF_8), new String(written, StandardCharsets.UTF_8));
			}
		}
	}

	static void assertFillsItsPartition(String partition) throws Exception {
		// blockdev gives the partition size in bytes; dumpe2fs's block count times block size
		// gives the filesystem size. For example, 8192 blocks of 4096 bytes is 33554432. Equal
		// values mean the filesystem was grown to fill its partition.
		assertEquals(sh("blockdev --getsize64 " + partition).trim(),
				sh("echo $(( $(dumpe2fs -h " + partition + " 2>/dev/null | sed -n 's/^Block count: *//p')"
						+ " * $(dumpe2fs -h " + partition + " 2>/dev/null | sed -n 's/^Block size: *//p') ))").trim());
	}

	@Test
	void diskManagerListsTheCardWithItsSize() {
		// getSize is compared as a float against 8.0, within 0.01.
		assertEquals(8.0f, card().getSize(), 0.01f);
	}

	@Test
	void diskEventsCanBeSubscribedAgain() throws Exception {
		IDiskManager disks = wizard.getDiskManager();
		disks.subscribeDiskEvent(() -> {});
		disks.unsubscribeDiskEvent();
		CountDownLatch event = new CountDownLatch(1);

		// Subscribing, unsubscribing, then subscribing again must still succeed, and an event must
		// arrive within ten seconds of the new subscription.
		assertTrue(disks.subscribeDiskEvent(event::countDown));
		assertTrue(event.await(10, TimeUnit.SECONDS));
		disks.unsubscribeDiskEvent();
	}

	@Test
	void raspberryPiProfileIsBurnt() throws Exception {
		makeRaspberryPiArchives();
		FlashProfile profile = profile(FlashProfile.DeviceTYPE.RPI3_HEADLESS, "boot.tar.gz", "platform.tar.gz");
		// The rpms folder holds a test package whose installed hello.txt is checked on partition 2
		// at the end.
		profile.rpmPath = Paths.get("src/test/resources/rpms").toAbsolutePath().toString();
		wizard.addActiveProfile(profile);

		assertEquals("Done", burn());

		// userSize is the card's total sector count minus the reserved sectors minus one.
		long userSize = Long.parseLong(sh("blockdev --getsz " + CARD).trim()) - FlashUtils.RPI3_RESERVED_SECTOR_SIZE - 1;
		// Start with the first three fixed starts, the extended partition's start, and the fifth
		// partition's start. Each further start is the previous start plus that partition's size
		// plus one sector. For example, a start S and size 65536 give the next start S + 65537.
		List<Long> expected = new ArrayList<Long>(List.of(FlashUtils.RPI3_PARTITION_START_SECTORS[0],
				FlashUtils.RPI3_PARTITION_START_SECTORS[1], FlashUtils.RPI3_PARTITION_START_SECTORS[2],
				FlashUtils.RPI3_BOOT_SECTORS[1], FlashUtils.RPI3_PARTITION_START_SECTORS[3]));
		long[] sizes = { userSize, 65536, 65536, 65536, 16384, 524288 };
		for (long size : sizes)
			expected.add(expected.get(expected.size() - 1) + size + 1);
		assertEquals(expected, partitionStarts());

		// Images are copied raw, so each partition carries the same UUID as its source image.
		assertEquals(uuid(work + "/boot.img"), uuid(CARD + "1"));
		assertEquals(uuid(work + "/rootfs.img"), uuid(CARD + "2"));
		assertEquals(uuid(work + "/system-data.img"), uuid(CARD + "3"));
		File networkFile = new File(IoTSetupWizard.getNetworkProfileDir() + profile.name + ".config.json");
		// Partition 3 must hold an exact copy of the saved network profile at
		// /etc/setup-adaptor/config.json.
		assertEquals(Files.readString(networkFile.toPath()), catFile(CARD + "3", "/etc/setup-adaptor/config.json"));
		assertEquals("installed by ism-test\n", catFile(CARD + "2", "/usr/share/ism-test/hello.txt"));
	}

	@Test
	void failingStepStopsTheFlash() throws Exception {
		makeRaspberryPiArchives();
		FlashProfile profile = profile(FlashProfile.DeviceTYPE.RPI3_HEADLESS, "boot.tar.gz", "platform.tar.gz");
		wizard.addActiveProfile(profile);
		// Without the network config file, the step that copies it fails.
		assertTrue(new File(IoTSetupWizard.getNetworkProfileDir() + profile.name + ".config.json").delete());

		assertEquals("Flashing Stopped due to error in previous step", burn());
		// Partition 2 must not carry the rootfs UUID, so the flash stopped before writing it.
		assertNotEquals(uuid(work + "/rootfs.img"), uuid(CARD + "2"));
	}

	@Test
	void artik530HeadlessProfileIsBurnt() throws Exception {
		makeArtik530Archives();
		wizard.addActiveProfile(profile(FlashProfile.DeviceTYPE.ARTIK530_HEADLESS, "artik-boot.tar.gz", "artik-platform.tar.gz"));

		assertEquals("Done", burn());

		// Six starts are expected: three primaries, the extended partition, and two logical
		// partitions.
		assertEquals(List.of(FlashUtils.ARTIK530_PARTITION_START_SECTORS[0], FlashUtils.ARTIK530_PARTITION_START_SECTORS[1],
				FlashUtils.ARTIK530_PARTITION_START_SECTORS[2], FlashUtils.ARTIK530_BOOT_SECTORS[1],
				FlashUtils.ARTIK530_PARTITION_START_SECTORS[3], FlashUtils.ARTIK530_PARTITION_START_SECTORS[4]), partitionStarts());
		assertSdBootFilesAtTheirOffsets();
		// The ramdisk's /usr/sbin/init must be replaced by the init_3 resource.
		assertEquals(boardFile("init_3"), ramdiskFile("/usr/sbin/init"));
		assertEquals(uuid(work + "/rootfs.img"), uuid(CARD + "3"));
		assertFillsItsPartition(CARD + "3");
		assertEquals(boardFile("sdb-workaround.service"), catFile(CARD + "3", "/lib/systemd/system/sdb-workaround.service"));
		// debugfs stat on a symlink shows its target, so this checks that the unit is enabled
		// through a relative link in multi-user.target.wants.
		assertTrue(sh("debugfs -R 'stat /lib/systemd/system/multi-user.target.wants/sdb-workaround.service' " + CARD + "3 2>/dev/null")
				.contains("../sdb-workaround.service"));
	}

	@Test
	void artik530InstallableProfileSetsUpTheEmmcInstaller() throws Exception {
		makeArtik530Archives();
		wizard.addActiveProfile(profile(FlashProfile.DeviceTYPE.ARTIK530_HEADED_INSTALLABLE, "artik-boot.tar.gz", "artik-platform.tar.gz"));

		assertEquals("Done", burn());

		// The installable layout has seven starts: three primaries, the extended partition and
		// three logical partitions. The rootfs lands on partition 7, and partition 3 carries the
		// eMMC install files.
		List<Long> expected = new ArrayList<Long>(List.of(FlashUtils.ARTIK530_INSTALLABLE_PARTITION_START_SECTORS[0],
				FlashUtils.ARTIK530_INSTALLABLE_PARTITION_START_SECTORS[1], FlashUtils.ARTIK530_INSTALLABLE_PARTITION_START_SECTORS[2],
				FlashUtils.ARTIK530_INSTALLABLE_BOOT_SECTORS[1], FlashUtils.ARTIK530_INSTALLABLE_PARTITION_START_SECTORS[3],
				FlashUtils.ARTIK530_INSTALLABLE_PARTITION_START_SECTORS[4], FlashUtils.ARTIK530_INSTALLABLE_PARTITION_START_SECTORS[5]));
		assertEquals(expected, partitionStarts());
		assertSdBootFilesAtTheirOffsets();
		assertEquals(boardFile("init_3"), ramdiskFile("/usr/sbin/init"));
		assertEquals(boardFile("init_2"), ramdiskFile("/sbin/init"));
		assertEquals(uuid(work + "/rootfs.img"), uuid(CARD + "7"));
		assertEquals(boardFile("sdb-workaround-headed.service"), catFile(CARD + "3", "/lib/systemd/system/sdb-workaround.service"));
		assertEquals(boardFile("sdb-workaround.timer"), catFile(CARD + "3", "/lib/systemd/system/sdb-workaround.timer"));
		// /sbin/init on partition 3 must be a symlink whose target is the eMMC boot script.
		assertTrue(sh("debugfs -R 'stat /sbin/init' " + CARD + "3 2>/dev/null").contains("\"/etc/emmcboot_files/init_emmc_boot.sh\""));
		assertEquals(boardFile("init_emmc_boot.sh"), catFile(CARD + "3", "/etc/emmcboot_files/init_emmc_boot.sh"));
		assertTrue(sh("debugfs -R 'ls /etc/emmcboot_files' " + CARD + "3 2>/dev/null").contains("bl1-emmcboot.img"));
	}

	/**
	 * A card in a built-in reader is named like mmcblk0 and its partitions like mmcblk0p1; here
	 * /dev/mmcblk9 names the stand-in card too.
	 */
	@Test
	void cardWhosePartitionsTakeAPSeparatorIsSetUpAndResized() throws Exception {
		// readlink -f resolves /dev/sdz to the device node behind it, which the new mmcblk9 names
		// point at.
		String loop = sh("readlink -f " + CARD).trim();
		// Copying sdz's sysfs entry makes mmcblk9 look like a disk. The links cover partitions 1
		// to 15, so names built with the "p" separator reach the same partitions as sdz.
		sh("mkdir /sys/block/mmcblk9 && cp -r /sys/block/sdz/. /sys/block/mmcblk9 && ln -sfn " + loop + " /dev/mmcblk9"
				+ " && for n in $(seq 1 15); do ln -sfn " + loop + "p$n /dev/mmcblk9p$n; done");
		try {
			makeArtik530Archives();
			wizard.addActiveProfile(profile(FlashProfile.DeviceTYPE.ARTIK530_HEADLESS_INSTALLABLE, "artik-boot.tar.gz", "artik-platform.tar.gz"));

			// The card is chosen by its mmcblk9 name; later checks read through /dev/sdz, since
			// both names reach the same partitions.
			assertEquals("Done", burn(card("/dev/mmcblk9")));

			assertEquals(boardFile("init_2"), ramdiskFile("/sbin/init"));
			assertEquals(boardFile("init_emmc_boot.sh"), catFile(CARD + "3", "/etc/emmcboot_files/init_emmc_boot.sh"));
			assertFillsItsPartition(CARD + "3");
		} finally {
			// The extra names are removed even when a check fails, so other tests do not see a
			// second card.
			sh("rm -rf /dev/mmcblk9 /dev/mmcblk9p* /sys/block/mmcblk9");
		}
	}
}
