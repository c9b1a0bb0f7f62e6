package org.ixvanix.iotsetupmanager.windows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One 512-byte MBR or EBR. Its four 16-byte partition entries start at byte 446; the start LBA
 * and the sector count of an entry are little-endian at offsets 8 and 12.
 */
public class BootRecord {

	private static final int PARTITION_TABLE_OFFSET = 446;
	private static final int PARTITION_ENTRY_SIZE = 16;

	/**
	 * This is the caller's array itself, not a copy. The setters change it in place, and getBytes
	 * returns it.
	 */
	private byte[] sector;

	public BootRecord(byte[] sector) {
		this.sector = sector;
	}

	/**
	 * entry ranges from 0 to 3. For entry 1, the start LBA goes at 446 + 16 + 8 = 470.
	 */
	public void setPartitionStartLBA(int entry, int lba) {
		putInt(entry, 8, lba);
	}

	public void setPartitionTotalSectors(int entry, int count) {
		putInt(entry, 12, count);
	}

	public byte[] getBytes() {
		return sector;
	}

	/**
	 * ByteBuffer.wrap shares the array, so putInt writes straight into sector. Entry 4 would start
	 * at byte 510, past the table, and on a 512-byte sector putInt throws
	 * IndexOutOfBoundsException.
	 */
	private void putInt(int entry, int offset, int value) {
		ByteBuffer.wrap(sector).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(PARTITION_TABLE_OFFSET + entry * PARTITION_ENTRY_SIZE + offset, value);
	}
}
