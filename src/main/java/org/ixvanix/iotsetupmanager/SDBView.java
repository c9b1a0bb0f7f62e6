package org.ixvanix.iotsetupmanager;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * This class is responsible for showing the SDB Update view on the wizard.
 * It contains 3 checkboxes <b>boot</b>,<b>platform</b> and <b>config</b> which
 * represent individual partitions to be updated.
 * These checkboxes can be individually toggled.
 * It also shows a <b>Write</b> button which starts the partition updated and a
 * progress bar to show progress.
 */
public class SDBView implements IProgress {

	/**
	 * The wizard argument is not stored, so this view keeps no reference to it.
	 */
	public SDBView(IoTSetupWizard wizard) {

	}

	/**
	 * Builds a new control tree on every call and does not read the scene argument. The gap value
	 * sets both the spacing between children and the padding on every side of each box.
	 */
	public Node construct(Scene scene, int gap) {
		// SDB Status Label
		Label sdbStatus = new Label("SDB Status: Connected");

		// SDB Select Label
		Label sdbSelectLabel = new Label("Select");

		// Update Mode CheckBoxes
		CheckBox updateBoot = new CheckBox("boot");
		// All three partitions start selected, so by default a write covers boot, platform and
		// config.
		updateBoot.setSelected(true);

		CheckBox updatePlatform = new CheckBox("platform");
		updatePlatform.setSelected(true);

		CheckBox updateConfig = new CheckBox("config");
		updateConfig.setSelected(true);

		HBox updateModesBox = new HBox(gap, updateBoot, updatePlatform, updateConfig);
		updateModesBox.setBorder(
				new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));
		updateModesBox.setPadding(new Insets(gap, gap, gap, gap));

		HBox sdbSelectBox = new HBox(gap, sdbSelectLabel, updateModesBox);

		// Write Button
		Button writeButton = new Button("Write");
		// The button starts disabled and is not enabled anywhere in this method.
		writeButton.setDisable(true);

		// Progress Bar
		ProgressBar writeProgress = new ProgressBar(0);
		writeProgress.prefWidthProperty().set(200);

		// Write Area
		HBox sdbWriteBox = new HBox(gap, writeButton, writeProgress);

		// SDB Update Area
		VBox sdbBox = new VBox(gap, sdbStatus, sdbSelectBox, sdbWriteBox);
		sdbBox.setPadding(new Insets(gap, gap, gap, gap));

		return sdbBox;
	}

	/**
	 * Both progress callbacks do nothing here, so the bar stays at its initial value of 0.
	 */
	@Override
	public void update(int step, int total) {

	}

	@Override
	public void updateStatus(String status) {

	}

}
