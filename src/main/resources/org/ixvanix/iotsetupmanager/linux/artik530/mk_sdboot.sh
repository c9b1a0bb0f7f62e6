#!/bin/bash
# Writes the ARTIK 530 layout and images onto an SD card.
#
#   mk_sdboot.sh -m artik530 -d DEV -w DIR -f [-i]          partition table and file systems
#   mk_sdboot.sh -m artik530 -d DEV -b ARCHIVE -w DIR [-i]  unpack the boot archive, make DIR/boot.img
#   mk_sdboot.sh -m artik530 -d DEV -p ARCHIVE -w DIR [-i]  unpack the platform archive into DIR
#   mk_sdboot.sh -m artik530 -d DEV -w DIR -t [-i]          write the SD-boot files and the images
#
# The layouts are those of windows/FlashUtils' ARTIK530 tables: boot, modules and rootfs, then
# system-data and user in the extended partition; -i gives the installable layout, which adds
# install-data, gets rootfs.img there too, and stages the eMMC installer files beside this script.

SCRIPT_DIR=$(cd "$(dirname "$0")" && pwd)
SDBOOT_ARCHIVE="$SCRIPT_DIR/tizen-sd-boot-artik530.tar.gz"

DEV=
WORKDIR=
BOOT_ARCHIVE=
PLATFORM_ARCHIVE=
FORMAT=0
FUSE=0
INSTALLABLE=0

SDBOOT_FILES=(bl1-sdboot.img loader-sd.img bl_mon.img secureos.img bootloader.img params.bin)
SDBOOT_OFFSETS=(1 129 513 769 3841 5889)
EMMC_INSTALLER_FILES=(bl1-emmcboot.img params.bin bootloader.img loader-emmc.img bl_mon.img secureos.img)
BOOT_FILES=(ramdisk.img zImage uInitrd "s5p4418-artik530-raptor-*")
IMAGES=(boot.img modules.img rootfs.img system-data.img user.img install-data.img)
PARTS=(1 2 3 5 6 7)

fail() {
	echo "mk_sdboot.sh: $*" >&2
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
	local total last n i
	total=$(blockdev --getsz "$DEV") || fail "cannot read the size of $DEV"
	umount "$DEV"?* 2>/dev/null
	for n in $(seq 15); do
		delpart "$DEV" $n 2>/dev/null
	done

	{
		echo "label: dos"
		echo "start=8192, size=65536, type=83"
		echo "start=73728, size=65536, type=83"
		if [ $INSTALLABLE = 1 ]; then
			[ $total -ge 5562368 ] || fail "$DEV is too small"
			echo "start=139264, size=2097152, type=83"
			echo "start=2236416, size=3325952, type=5"
			echo "start=2236417, size=614399, type=83"
			echo "start=2850817, size=614399, type=83"
			echo "start=3465217, size=2097151, type=83"
		else
			[ $total -gt $((6430721 + 204800)) ] || fail "$DEV is too small"
			echo "start=139264, size=4194304, type=83"
			echo "start=4333568, size=$((total - 4333568)), type=5"
			echo "start=4333569, size=2097151, type=83"
			echo "start=6430721, size=$((total - 6430721)), type=83"
		fi
	} | sfdisk --no-reread --no-tell-kernel -q "$DEV" || fail "cannot write the partition table of $DEV"

	# The kernel is told of the partitions, and the extended one is cut to its first sector, so
	# that it does not overlap the first logical partition, which starts right after its EBR.
	# Where the kernel has read the new table itself, these find the partitions there already.
	partx -a -n 1:4 "$DEV" 2>/dev/null
	resizepart "$DEV" 4 1 2>/dev/null
	partx -a -n 5:7 "$DEV" 2>/dev/null

	last=4
	[ $INSTALLABLE = 1 ] && last=5
	for i in $(seq 0 $last); do
		wait_part ${PARTS[$i]}
		mkfs.ext4 -F -q -L "${IMAGES[$i]%.img}" "$(part_dev ${PARTS[$i]})" || fail "cannot format $(part_dev ${PARTS[$i]})"
	done
}

make_boot_image() {
	local staging="$WORKDIR/boot-files" name f
	rm -rf "$staging" && mkdir -p "$staging" || fail "cannot make $staging"
	for name in "${BOOT_FILES[@]}"; do
		for f in "$WORKDIR"/$name; do
			[ -f "$f" ] && cp "$f" "$staging/"
		done
	done
	mkfs.ext4 -F -q -L boot -d "$staging" "$WORKDIR/boot.img" 32M || fail "cannot make boot.img"
	rm -rf "$staging"
}

write_image() {
	echo "Fusing $(basename "$1") onto $(part_dev $2)"
	dd if="$1" of="$(part_dev $2)" bs=4M conv=fsync status=none || fail "cannot write $1"
}

fuse() {
	local sdboot i
	sdboot=$(mktemp -d) || fail "cannot make a temporary folder"
	tar -xzf "$SDBOOT_ARCHIVE" -C "$sdboot" || fail "cannot unpack $SDBOOT_ARCHIVE"
	for i in "${!SDBOOT_FILES[@]}"; do
		[ -f "$sdboot/${SDBOOT_FILES[$i]}" ] || fail "${SDBOOT_FILES[$i]} is missing from $SDBOOT_ARCHIVE"
		dd if="$sdboot/${SDBOOT_FILES[$i]}" of="$DEV" bs=512 seek=${SDBOOT_OFFSETS[$i]} conv=notrunc,fsync status=none \
			|| fail "cannot write ${SDBOOT_FILES[$i]}"
	done

	for i in 0 1 2 3 4; do
		[ -f "$WORKDIR/${IMAGES[$i]}" ] && write_image "$WORKDIR/${IMAGES[$i]}" ${PARTS[$i]}
	done
	if [ $INSTALLABLE = 1 ]; then
		write_image "$WORKDIR/rootfs.img" ${PARTS[5]}
		mkdir -p "$SCRIPT_DIR/emmcboot_files" || fail "cannot make $SCRIPT_DIR/emmcboot_files"
		for i in "${EMMC_INSTALLER_FILES[@]}"; do
			cp "$sdboot/$i" "$SCRIPT_DIR/emmcboot_files/" || fail "cannot stage $i"
		done
	fi
	rm -rf "$sdboot"
	sync
}

while [ $# -gt 0 ]; do
	case "$1" in
		-m) [ "$2" = artik530 ] || fail "unknown model $2"; shift ;;
		-d) DEV=$2; shift ;;
		-w) WORKDIR=$2; shift ;;
		-b) BOOT_ARCHIVE=$2; shift ;;
		-p) PLATFORM_ARCHIVE=$2; shift ;;
		-f) FORMAT=1 ;;
		-t) FUSE=1 ;;
		-i) INSTALLABLE=1 ;;
		"") ;;
		*) fail "unknown option $1" ;;
	esac
	shift
done

[ -b "$DEV" ] || fail "$DEV is not a block device"
[ -n "$WORKDIR" ] || fail "-w is missing"

if [ $FORMAT = 1 ]; then
	format
fi
if [ -n "$BOOT_ARCHIVE" ]; then
	mkdir -p "$WORKDIR" && tar -xzf "$BOOT_ARCHIVE" -C "$WORKDIR" || fail "cannot unpack $BOOT_ARCHIVE"
	make_boot_image
fi
if [ -n "$PLATFORM_ARCHIVE" ]; then
	mkdir -p "$WORKDIR" && tar -xzf "$PLATFORM_ARCHIVE" -C "$WORKDIR" || fail "cannot unpack $PLATFORM_ARCHIVE"
fi
if [ $FUSE = 1 ]; then
	[ -d "$WORKDIR" ] || fail "$WORKDIR is not a folder"
	fuse
fi
exit 0
