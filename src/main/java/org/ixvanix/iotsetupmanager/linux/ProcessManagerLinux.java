package org.ixvanix.iotsetupmanager.linux;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

import org.ixvanix.iotsetupmanager.IProcessManager;
import org.ixvanix.iotsetupmanager.PasswordCancelledException;

/**
 * Runs commands on Linux. Every call returns only after its command has ended; with waitFor the
 * command's output is returned, otherwise it goes to the console. Elevated commands run through
 * sudo, and the sudo password, when one is needed, is asked for once and kept for the run.
 */
public class ProcessManagerLinux implements IProcessManager {

	/**
	 * Static, so every ProcessManagerLinux instance shares it. Each task creates its own instance,
	 * and the password is still asked for only once.
	 */
	private static String password = null;

	@Override
	public String runCommand(Boolean waitFor, String... command) {
		return run(waitFor, null, null, Arrays.asList(command));
	}

	@Override
	public String runCommandElevated(Boolean waitFor, String... command) throws PasswordCancelledException {
		return runCommandElevated(waitFor, null, command);
	}

	/**
	 * The arguments are joined with spaces and the line is run by a shell as root, in the folder
	 * fp when it is given.
	 */
	@Override
	public String runCommandElevated(Boolean waitFor, File fp, String... command) throws PasswordCancelledException {
		String line = String.join(" ", command);
		System.out.println("Running elevated: " + line);

		// sudo -n fails instead of prompting. An exit status of 0 means no password is needed, so
		// the command runs without one.
		if (password == null && "0".equals(run(true, null, null, List.of("sh", "-c", "sudo -n true 2>/dev/null; echo $?")).trim())) {
			return run(waitFor, fp, null, List.of("sudo", "-n", "sh", "-c", line));
		}

		// -k makes sudo read the password every time, so it never reaches the command's input.
		String header = "Administrator rights are needed to write the SD card";
		// Repeats until sudo accepts a password. A cancelled dialog leaves the loop through the
		// exception thrown by askPassword.
		while (password == null) {
			String entered = askPassword(header);
			if ("0".equals(run(true, null, entered, List.of("sh", "-c", "sudo -S -k -p '' -v 2>/dev/null; echo $?")).trim())) {
				password = entered;
			} else {
				header = "The password was rejected, please try again";
			}
		}
		return run(waitFor, fp, password, List.of("sudo", "-S", "-k", "-p", "", "sh", "-c", line));
	}

	private static String run(Boolean waitFor, File fp, String input, List<String> command) {
		ProcessBuilder pb = new ProcessBuilder(new ArrayList<String>(command));
		if (fp != null)
			pb.directory(fp);
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		// Without waitFor, the output goes to the console and the method returns "".
		if (!waitFor)
			pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);

		try {
			Process process = pb.start();
			// stdin is closed right after the optional password line, so the child sees end of
			// input instead of waiting for more.
			try (OutputStream stdin = process.getOutputStream()) {
				if (input != null)
					stdin.write((input + "\n").getBytes(StandardCharsets.UTF_8));
			}
			// The output is read to the end before waitFor(), so a child with a full output pipe
			// cannot block forever.
			String output = waitFor ? new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
			process.waitFor();
			return output;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (InterruptedException e) {
			// Restoring the flag lets the flashing loop's isInterrupted() check see the
			// interruption.
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * Shows the password dialog on the FX thread while the calling task waits for it.
	 */
	private static String askPassword(String header) throws PasswordCancelledException {
		FutureTask<Optional<String>> ask = new FutureTask<Optional<String>>(() -> {
			PasswordField passwordField = new PasswordField();
			Dialog<String> dialog = new Dialog<String>();
			dialog.setTitle("Password");
			dialog.setHeaderText(header);
			dialog.getDialogPane().setContent(new VBox(10, new Label("sudo password"), passwordField));
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
			dialog.setResultConverter(button -> button == ButtonType.OK ? passwordField.getText() : null);
			Platform.runLater(passwordField::requestFocus);
			return dialog.showAndWait();
		});

		// On the FX thread, the task runs directly. get() would otherwise block the very thread
		// that has to show the dialog.
		if (Platform.isFxApplicationThread())
			ask.run();
		else
			Platform.runLater(ask);

		try {
			Optional<String> entered = ask.get();
			if (entered.isPresent())
				return entered.get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
		throw new PasswordCancelledException();
	}
}
