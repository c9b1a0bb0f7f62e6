/*
 * Builds the drive selection and flashing panel: a combo of removable disk paths, the selected
 * disk's size, a progress bar, a status label and a Burn button. The disk list comes from the
 * wizard's disk manager. It is loaded when the view is built and reloaded on each disk event, and
 * the Burn button is enabled only while a path is selected. Pressing Burn first validates the
 * active profile and the chosen disk, showing all problems together in one error dialog. If
 * validation passes, the matching DiskInfo goes to the wizard to start flashing. As the wizard's
 * IProgress it moves progress and status updates onto the JavaFX thread, and stop detaches it and
 * halts flashing.
 */
package org.ixvanix.iotsetupmanager;

import java.io.Closeable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.ixvanix.iotsetupmanager.linux.ProcessManagerLinux;
import org.ixvanix.iotsetupmanager.linux.ResourceUtils;

public class FlashView implements IProgress, IDiskEventHandler {

	/**
	 * Shared with the rest of the application; when null the view still builds, but it never loads
	 * disks and Burn validation always fails.
	 */
	IoTSetupWizard wizard;
	
	/**
	 * Last list returned by getRemovableDisks, replaced on every refresh; Burn and validation map
	 * the combo's selected path string back to a DiskInfo here.
	 */
	List<DiskInfo> diskList;
	
	ComboBox<String> selectDriveCombo;
	Label selectedDriveSize;
	Label progressLabel;
	ProgressBar flashProgress;
	Button burnButton;
	
    static final Logger logger = Logger.getLogger(FlashView.class);
	
	public FlashView(IoTSetupWizard w) {
		wizard = w;
	}
	
	public Node construct(Scene scene, int padding) {
		Label selectDriveLabel = new Label("Select Drive");
		selectDriveCombo = new ComboBox<String>();
		selectedDriveSize = new Label("");
		
		GridPane flashControl = new GridPane();
		flashControl.setHgap(10);
		flashControl.setVgap(10);

		burnButton = new Button("Burn");
		// Validation runs first; only when it passes is the selected path looked up and flashing
		// started.
		burnButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				logger.debug("Burn pressed");
				if (checkFlashParametersReady()) {
					DiskInfo selectedDiskInfo = null;
					String selectedDiskPath = selectDriveCombo.getSelectionModel().getSelectedItem();
					// Stops at the first DiskInfo whose path equals the selected combo text.
					for (DiskInfo di : diskList) {
						if (di.getPath().compareTo(selectedDiskPath) == 0) {
							selectedDiskInfo = di;
							break;
						}
					}
					wizard.flashStart(selectedDiskInfo);
				}
			}
		});
		// Stays disabled until a disk refresh selects a drive path.
		burnButton.setDisable(true);
				
		flashProgress = new ProgressBar(0);
		flashProgress.prefWidthProperty().set(200);
		progressLabel = new Label("");

		flashControl.add(selectDriveLabel, 0, 0);
		flashControl.add(selectDriveCombo, 1, 0);
		flashControl.add(selectedDriveSize, 2, 0);
		flashControl.add(flashProgress, 3, 0);
		flashControl.add(burnButton, 4, 0);
		flashControl.add(progressLabel, 0, 1, 5, 1);

		GridPane.setHalignment(selectDriveLabel, HPos.RIGHT);
		GridPane.setHalignment(progressLabel, HPos.RIGHT);

		VBox flashSDBox = new VBox(padding, flashControl);
		flashSDBox.setBorder(new Border(new BorderStroke(Color.GRAY,
				BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));
		flashSDBox.setPadding(new Insets(padding, padding, padding, padding));

		// Subscribes for disk events and fills the combo at once, so drives present at startup
		// appear without waiting for an event.
		if (wizard != null && wizard.getDiskManager() != null) {
			System.out.println("Subsckribe Disk Event on Flash View");
			wizard.getDiskManager().subscribeDiskEvent(this);
			this.setDiskInfo();
		}

		return flashSDBox;
	}

	@Override
	public void diskEventDetected() {
		// The disk manager may call this from any thread; runLater queues the refresh on the
		// JavaFX application thread, where controls may be changed.
		Platform.runLater(()-> {
			setDiskInfo();
		});
	}

	// Refreshes the burn button state when the disk info update finishes
	class BurnButtonUpdater implements Closeable {
		@Override
		public void close() {
			// Used through try-with-resources in setDiskInfo, so it runs on every early return as
			// well as after a drive is found; close declares no IOException, so callers need no
			// catch.
			updateBurnButtonEnabled();
		}
	}

	private void setDiskInfo() {

		try (BurnButtonUpdater bbu = new BurnButtonUpdater()) {
			if (wizard == null || wizard.getDiskManager() == null)
				return;

			// Resets to the no-card state first; the label turns to available only once a matching
			// disk is found below.
			selectDriveCombo.getItems().clear();
			selectedDriveSize.setText("");
			progressLabel.setText("SD card is not found");

			diskList = wizard.getDiskManager().getRemovableDisks();

			if (diskList == null)
				return;

			for (DiskInfo di : diskList) {
				// Null entries and blank paths are left out of the combo.
				if (di != null && !StringUtils.isBlank(di.getPath())) {
					selectDriveCombo.getItems().add(di.getPath());
				}
			}
			// On an empty combo selectFirst selects nothing, the selected item is null, and the
			// not-found text stays.
			selectDriveCombo.getSelectionModel().selectFirst();
			String selectedSDDrive = selectDriveCombo.getSelectionModel().getSelectedItem();
			if (!StringUtils.isBlank(selectedSDDrive)) {
				for (DiskInfo di : diskList) {
					if (di == null || StringUtils.isBlank(di.getPath())) {
						continue;
					}
					if (selectedSDDrive.equals(di.getPath())) {
						// One decimal place with a forced leading digit: a size of 7.38 shows as
						// 7.4 GB, 0.5 as 0.5 GB.
						NumberFormat formatter = new DecimalFormat("#0.0");
						String sizeGB = formatter.format(di.getSize());
						selectedDriveSize.setText(sizeGB + " GB");
						progressLabel.setText("SD card is available");
						return;
					}
				}
			}
		}
	}
	
	private void updateBurnButtonEnabled() {
		// A null or blank selection disables Burn.
		if (StringUtils.isBlank(selectDriveCombo.getSelectionModel().getSelectedItem())) {
			burnButton.setDisable(true);
		} else {
			burnButton.setDisable(false);
		}
	}

	@Override
	public void update(int completed, int total) {
		if (flashProgress != null) {
			// Multiplying by 1.0 makes the division floating point, so 3 of 10 gives 0.3 rather
			// than integer 0; the change is queued on the JavaFX thread.
			Platform.runLater(() -> { flashProgress.setProgress(1.0*completed/total); });
		}
	}

	@Override
	public void updateStatus(String status) {
		if (progressLabel != null) {
			Platform.runLater(() -> { progressLabel.setText(status); });
		}
	}

	/**
	 * Collects every failed check as a line of text and shows them together in one dialog; returns
	 * true only when nothing was collected. While the flasher runs, only the in-progress message
	 * is reported.
	 */
	private boolean checkFlashParametersReady() {
		if (wizard == null)
			return false;
		String error = "";
		if (!wizard.flasher.isRunning()) {
			if (wizard.getActiveProfile() == null || !wizard.getActiveProfile().valid())
				error = "Select flashing profile\n";
			if (StringUtils.isBlank(selectDriveCombo.getSelectionModel().getSelectedItem()))
				error += "Select SD card to flash\n";
			FlashProfile profile = wizard.getActiveProfile();
			// Kernel-only and fresh installs need the boot image, platform-only and fresh installs
			// need the platform image, so a fresh install checks both.
			if (profile.flashType == FlashProfile.FlashType.KERNEL_ONLY || profile.flashType == FlashProfile.FlashType.FRESH_INSTALL)
				if (!profile.bootImageFileExists())
					error += "Boot image file is not found\n";
			if (profile.flashType == FlashProfile.FlashType.PLATFORM_ONLY || profile.flashType == FlashProfile.FlashType.FRESH_INSTALL)
				if (!profile.platformImageFileExists())
					error += "Platform image file is not found\n";
			// An empty RPM path skips this check.
			if (!StringUtils.isBlank(profile.rpmPath)) {
				if (!profile.rpmDirExists()) {
					error += "RPM directory does not exist. Please set RPM path as empty to skip copying of RPMs\n";
				}
			}
			DiskInfo selectedDiskInfo = null;
			String selectedDiskPath = selectDriveCombo.getSelectionModel().getSelectedItem();
			for (DiskInfo di : diskList) {
				if (di.getPath().compareTo(selectedDiskPath) == 0) {
					selectedDiskInfo = di;
					break;
				}
			}

			// Compared in the same units shown with the GB suffix: 3.7 fails, 4.0 passes. When the
			// path matched no disk, this check is skipped.
			if (selectedDiskInfo != null && selectedDiskInfo.getSize().floatValue() < 4.0) {
				error += "Please use an SD Card larger than 4GB";
			}
		} else {
			error = "Flashing is already in progress\nWait for completion";
		}
		if (StringUtils.isBlank(error))
			return true;
		
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle("Error");
		alert.setHeaderText("Can't start flashing!.");
		alert.setContentText(error);
		// showAndWait blocks until the dialog is dismissed, so the Burn handler receives false
		// only afterwards.
		alert.showAndWait();
		return false;
	}

	/**
	 * Only when a disk manager exists does this detach from disk events and stop the flasher with
	 * flag true. On Linux with ResourceUtils.automount set, it also sets GNOME's automount-open
	 * setting to true through gsettings.
	 */
	public void stop() {
		System.out.println("Stopping the Flsh view");
		if (wizard == null) {
			return;
		}
		if (wizard.getDiskManager() != null) {
			wizard.getDiskManager().unsubscribeDiskEvent();
			wizard.flashStop(true);
			if (SystemUtils.IS_OS_LINUX && ResourceUtils.automount) {
				ProcessManagerLinux pm = new ProcessManagerLinux();
				System.out.println("Resetting value of automount-open to true");
				pm.runCommand(false, "gsettings", "set", "org.gnome.desktop.media-handling", "automount-open", "true");
			}
		}
	}
}
