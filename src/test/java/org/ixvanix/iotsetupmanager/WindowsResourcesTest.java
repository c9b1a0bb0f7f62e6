/*
 * Checks the binary partition-table backups and empty ext4 images packaged for the Windows
 * flashing against the FlashUtils layout tables. Each 512-byte record is read as a standard MBR or
 * EBR: the partition table starts at byte 446 with 16-byte entries, and the type byte, start and
 * size are read little-endian as unsigned values. The images are checked for the ext superblock
 * magic and for fitting their partitions.
 */
package org.ixvanix.iotsetupmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.ixvanix.iotsetupmanager.windows.FlashUtils;
import org.junit.jupiter.api.Test;

/**
 * The data files that the Windows tasks load agree with the FlashUtils tables of their layouts.
 */
class WindowsResourcesTest {

	private static ByteBuffer resource(String name) throws Exception {
		byte[] data = WindowsResourcesTest.class.getResourceAsStream("/org/ixvanix/iotsetupmanager/windows/" + name).readAllBytes();
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static int type(ByteBuffer b, int record, int entry) {
		return b.get(record * 512 + 446 + entry * 16 + 4) & 0xff;
	}

	private static long start(ByteBuffer b, int record, int entry) {
		// Masking with 0xffffffffL reads the 32-bit field as unsigned, so starts above 2^31 do not
		// turn negative.
		return b.getInt(record * 512 + 446 + entry * 16 + 8) & 0xffffffffL;
	}

	private static long size(ByteBuffer b, int record, int entry) {
		return b.getInt(record * 512 + 446 + entry * 16 + 12) & 0xffffffffL;
	}

	/**
	 * Record 0 is the MBR with three primary partitions and the extended one; record k is the EBR
	 * of partition 2 + k, which starts one sector after it. Zero table entries are filled in at run
	 * time and are not compared.
	 */
	private static void assertLayout(String name, int records, long[] bootSectors, long[] starts, long[] totals) throws Exception {
		ByteBuffer b = resource(name);
		assertEquals(records * 512, b.capacity(), name);
		for (int r = 0; r < records; r++)
			assertEquals(0xAA55, b.getShort(r * 512 + 510) & 0xffff, name + " record " + r);

		for (int e = 0; e < 3; e++) {
			assertEquals(starts[e], start(b, 0, e), name + " MBR entry " + e);
			assertEquals(totals[e], size(b, 0, e), name + " MBR entry " + e);
		}
		// The fourth MBR entry must be the extended partition (type 5) starting at bootSectors[1].
		assertEquals(5, type(b, 0, 3), name);
		assertEquals(bootSectors[1], start(b, 0, 3), name);

		for (int k = 1; k < records; k++) {
			assertEquals(0x83, type(b, k, 0), name + " EBR " + k);
			// EBR starts are relative to the EBR itself, so a start of 1 places the partition
			// right after it.
			assertEquals(1, start(b, k, 0), name + " EBR " + k);
			if (totals[2 + k] != 0)
				assertEquals(totals[2 + k], size(b, k, 0), name + " EBR " + k);
			// Zero starts or sizes in the tables are skipped, as the table javadoc says.
			if (k + 1 < records && starts[3 + k] != 0) {
				assertEquals(5, type(b, k, 1), name + " EBR " + k);
				// Link starts are relative to the extended partition, and the next EBR sits one
				// sector before its partition. For example, extended at 100 and a next partition
				// at 300 give 300 − 1 − 100 = 199.
				assertEquals(starts[3 + k] - 1 - bootSectors[1], start(b, k, 1), name + " EBR " + k);
			}
		}
		// The last EBR must have no link entry, which ends the chain.
		assertEquals(0, type(b, records - 1, 1), name + " last EBR");
	}

	@Test
	void sectorBackupsAgreeWithTheLayouts() throws Exception {
		assertLayout("rpi3/sectors.bin.bk", 8, FlashUtils.RPI3_BOOT_SECTORS,
				FlashUtils.RPI3_PARTITION_START_SECTORS, FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS);
		assertLayout("artik530/sectors.bin.bk", 3, FlashUtils.ARTIK530_BOOT_SECTORS,
				FlashUtils.ARTIK530_PARTITION_START_SECTORS, FlashUtils.ARTIK530_FILESYSTEM_TOTAL_SECTORS);
		assertLayout("artik530/installable.sectors.bin.bk", 4, FlashUtils.ARTIK530_INSTALLABLE_BOOT_SECTORS,
				FlashUtils.ARTIK530_INSTALLABLE_PARTITION_START_SECTORS, FlashUtils.ARTIK530_INSTALLABLE_FILESYSTEM_TOTAL_SECTORS);
	}

	@Test
	void emptyImagesAreExt4AndFitTheirPartitions() throws Exception {
		String[] images = { "user.img", "inform.img", "boot.img" };
		long[] partitionSectors = { 204800, FlashUtils.RPI3_FILESYSTEM_TOTAL_SECTORS[7], FlashUtils.ARTIK530_FILESYSTEM_TOTAL_SECTORS[0] };
		for (int i = 0; i < images.length; i++) {
			ByteBuffer b = resource(images[i]);
			// Ext filesystems keep their superblock at byte 1024, with the magic 0xEF53 at offset
			// 56 inside it.
			assertEquals(0xEF53, b.getShort(1024 + 56) & 0xffff, images[i]);
			// The image must fit in its partition: its byte length may not exceed the sector count
			// times 512.
			assertTrue(b.capacity() <= partitionSectors[i] * 512, images[i]);
		}
	}
}
