#!/bin/sh
# Stand-in for init_emmc_boot.sh, the ARTIK 530 board's own eMMC installer, which runs on the
# board as its init and is not rebuilt here. It only says what the real one would do.
echo "init_emmc_boot.sh: stand-in; the real installer writes /etc/emmcboot_files and install-data to the eMMC"
exec /lib/systemd/systemd "$@"
