package org.ixvanix.iotsetupmanager;

import java.util.Optional;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;

/**
 * Panel with the profile picker and the New, Edit and Delete buttons.
 */
public class ProfileView {

	/**
	 * All profile changes go through this shared wizard, which FlashView also reads.
	 */
	IoTSetupWizard wizard;

	ComboBox<String> selectProfileCombo;

	public ProfileView(IoTSetupWizard w) {
		wizard = w;
	}

	public Node construct(Scene scene, int padding) {
		Label selectProfileLabel = new Label("Select Profile");
		selectProfileCombo = new ComboBox<String>();
		// Clearing the items also fires this with no selection, which is ignored.
		selectProfileCombo.setOnAction(e -> {
			String selectedProfile = selectProfileCombo.getSelectionModel().getSelectedItem();
			if (!StringUtils.isBlank(selectedProfile))
				wizard.setActiveProfileName(selectedProfile);
		});

		Button newButton = new Button("New");
		// isNew routes the result to addActiveProfile, which replaces any existing profile of the
		// same name.
		newButton.setOnAction(e -> editProfile(FlashProfile.createDefault(FlashProfile.DeviceTYPE.RPI3_HEADLESS), true));

		Button editButton = new Button("Edit");
		// The active profile itself is passed, so the identity check in editProfile can tell an
		// unchanged result.
		editButton.setOnAction(e -> editProfile(wizard.getActiveProfile(), false));

		Button deleteButton = new Button("Delete");
		deleteButton.setOnAction(e -> {
			// removeProfile reloads from disk, so updateData must follow to refill the combo.
			wizard.removeProfile(wizard.getActiveProfile());
			updateData();
		});

		GridPane profileControl = new GridPane();
		profileControl.setHgap(10);
		profileControl.setVgap(10);

		profileControl.add(selectProfileLabel, 0, 0);
		profileControl.add(selectProfileCombo, 1, 0);
		profileControl.add(newButton, 2, 0);
		profileControl.add(editButton, 3, 0);
		profileControl.add(deleteButton, 4, 0);

		GridPane.setHalignment(selectProfileLabel, HPos.RIGHT);

		VBox profileBox = new VBox(padding, profileControl);
		profileBox.setBorder(new Border(new BorderStroke(Color.GRAY,
				BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));
		profileBox.setPadding(new Insets(padding, padding, padding, padding));

		return profileBox;
	}

	/**
	 * The dialog gives FlashProfile.createEmpty() on Cancel and the profile passed in when the edit
	 * is invalid, so only an edited, valid copy reaches the wizard. An error is shown when it could
	 * not be saved.
	 */
	private void editProfile(FlashProfile profile, boolean isNew) {
		Optional<FlashProfile> result = new FlashProfileEditDialog(profile).showAndWait();
		if (!result.isPresent() || result.get() == profile || !result.get().valid())
			return;

		boolean saved;
		if (isNew)
			saved = wizard.addActiveProfile(result.get());
		else
			saved = wizard.updateActiveProfile(result.get());
		// Refreshed before the alert, so the combo reflects the list even when saving failed.
		updateData();
		if (!saved) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Error");
			alert.setHeaderText("Can't save profile!.");
			alert.setContentText("The profile files could not be written in " + IoTSetupWizard.getHomeDirectory());
			alert.showAndWait();
		}
	}

	/**
	 * Refills the combo from the wizard and selects the active profile, or the first one, made
	 * active, when no listed profile is active.
	 */
	public void updateData() {
		// Rebuilt from scratch, so renamed or removed profiles disappear.
		selectProfileCombo.getItems().clear();
		for (FlashProfile profile : wizard.getProfiles()) {
			selectProfileCombo.getItems().add(profile.name);
		}

		if (selectProfileCombo.getItems().contains(wizard.getActiveProfileName())) {
			selectProfileCombo.getSelectionModel().select(wizard.getActiveProfileName());
		} else {
			// On an empty list nothing is selected and the active name becomes null.
			selectProfileCombo.getSelectionModel().selectFirst();
			wizard.setActiveProfileName(selectProfileCombo.getSelectionModel().getSelectedItem());
		}
	}
}
