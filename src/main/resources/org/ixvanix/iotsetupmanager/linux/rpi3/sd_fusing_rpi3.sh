#!/bin/bash
# Writes the Raspberry Pi 3/4 layout and images onto an SD card.
#
#   sd_fusing_rpi3.sh -d DEV --format          partition table and file systems
#   sd_fusing_rpi3.sh -d DEV -b ARCHIVE -w DIR unpack the images of a .tar.gz into DIR
#   sd_fusing_rpi3.sh -d DEV -w DIR -t         write each image in DIR onto its partition
#
# The layout is the one of windows/FlashUtils' RPI3 tables: boot (FAT) at 8192, rootfs at 139264,
# system-data at 6430720, then an extended partition from 9183232 holding user, which fills what
# the others leave, modules, ramdisk, ramdisk-recovery, inform, hal and a last 256000-sector part.

DEV=
ARCHIVE=
WORKDIR=
FORMAT=0
FUSE=0

# image names in the order of the partitions they go to
IMAGES=(boot.img rootfs.img system-data.img user.img modules.img ramdisk.img ramdisk-recovery.img inform.img hal.img)
PARTS=(1 2 3 5 6 7 8 9 10)
RESERVED_SECTORS=10177540

fail() {
	echo "sd_fusing_rpi3.sh: $*" >&2
	exit 1
}

part_dev() {
	case "$DEV" in
		*mmcblk*) echo "${DEV}p$1" ;;
		*) echo "${DEV}$1" ;;
	esac
}

wait_part() {
	local try
	for try in $(seq 50); do
		[ -b "$(part_dev $1)" ] && return 0
		sleep 0.1
	done
	fail "partition $(part_dev $1) did not appear"
}

format() {
	local total user_size start size n i
	total=$(blockdev --getsz "$DEV") || fail "cannot read the size of $DEV"
	user_size=$((total - RESERVED_SECTORS - 1))
	[ $user_size -gt 204800 ] || fail "$DEV is too small"

	umount "$DEV"?* 2>/dev/null
	for n in $(seq 15); do
		delpart "$DEV" $n 2>/dev/null
	done
	# logical partitions: each one is preceded by its EBR sector
	start=9183233
	{
		echo "label: dos"
		echo "start=8192, size=131072, type=c, bootable"
		echo "start=139264, size=6291456, type=83"
		echo "start=6430720, size=2752512, type=83"
		echo "start=9183232, size=$((total - 9183232 - 1022)), type=5"
		for size in $user_size 65536 65536 65536 16384 524288 256000; do
			echo "start=$start, size=$size, type=83"
			start=$((start + size + 1))
		done
	} | sfdisk --no-reread --no-tell-kernel -q "$DEV" || fail "cannot write the partition table of $DEV"
	# The kernel is told of the partitions, and the extended one is cut to its first sector, so
	# that it does not overlap the first logical partition, which starts right after its EBR.
	# Where the kernel has read the new table itself, these find the partitions there already.
	partx -a -n 1:4 "$DEV" 2>/dev/null
	resizepart "$DEV" 4 1 2>/dev/null
	partx -a -n 5:11 "$DEV" 2>/dev/null

	wait_part 1
	mkfs.vfat -n BOOT "$(part_dev 1)" >/dev/null || fail "cannot format $(part_dev 1)"
	for i in "${!IMAGES[@]}"; do
		[ $i = 0 ] && continue
		wait_part ${PARTS[$i]}
		mkfs.ext4 -F -q -L "${IMAGES[$i]%.img}" "$(part_dev ${PARTS[$i]})" || fail "cannot format $(part_dev ${PARTS[$i]})"
	done
	wait_part 11
	mkfs.ext4 -F -q "$(part_dev 11)" || fail "cannot format $(part_dev 11)"
}

fuse() {
	local i img
	for i in "${!IMAGES[@]}"; do
		img="$WORKDIR/${IMAGES[$i]}"
		[ -f "$img" ] || continue
		echo "Fusing ${IMAGES[$i]} onto $(part_dev ${PARTS[$i]})"
		dd if="$img" of="$(part_dev ${PARTS[$i]})" bs=4M conv=fsync status=none || fail "cannot write ${IMAGES[$i]}"
	done
	sync
}

while [ $# -gt 0 ]; do
	case "$1" in
		-d) DEV=$2; shift ;;
		-b) ARCHIVE=$2; shift ;;
		-w) WORKDIR=$2; shift ;;
		-t) FUSE=1 ;;
		--format) FORMAT=1 ;;
		*) fail "unknown option $1" ;;
	esac
	shift
done

[ -b "$DEV" ] || fail "$DEV is not a block device"

if [ $FORMAT = 1 ]; then
	format
fi
if [ -n "$ARCHIVE" ]; then
	[ -n "$WORKDIR" ] || fail "-b needs -w"
	mkdir -p "$WORKDIR" && tar -xzf "$ARCHIVE" -C "$WORKDIR" || fail "cannot unpack $ARCHIVE"
fi
if [ $FUSE = 1 ]; then
	[ -d "$WORKDIR" ] || fail "$WORKDIR is not a folder"
	fuse
fi
exit 0
