/*
 * Runs real commands through ProcessManagerLinux on the host. A plain command's standard output
 * must come back as the return value, and an elevated shell line must write its output file into
 * the temporary folder given as its working directory.
 */
package org.ixvanix.iotsetupmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.ixvanix.iotsetupmanager.linux.ProcessManagerLinux;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessManagerLinuxTest {

	@TempDir
	Path folder;

	@Test
	void runCommandReturnsTheOutput() {
		assertEquals("hello world\n", new ProcessManagerLinux().runCommand(true, "echo", "hello", "world"));
	}

	@Test
	void elevatedLineWithQuotesAndAPipeRunsInTheGivenFolder() throws Exception {
		new ProcessManagerLinux().runCommandElevated(false, folder.toFile(), "sh", "-c",
				"\"printf 'a b' | tr ' ' _ > \\\"out put.txt\\\"; id -u >> \\\"out put.txt\\\"\"");

		// printf adds no newline, so "a_b" and id's "0" end up on one line. "0" is the uid that id
		// -u prints for root, so the script ran elevated, in folder, and kept the spaced file name
		// intact.
		assertEquals("a_b0\n", Files.readString(folder.resolve("out put.txt")));
	}
}
