package org.ixvanix.iotsetupmanager;

import java.io.File;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Modal editor that returns an edited copy of a profile, the original, or an empty profile
 * depending on how it closes.
 */
public class FlashProfileEditDialog extends Dialog<FlashProfile> {
	private ButtonType okButton = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
	private ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

	public FlashProfileEditDialog(final FlashProfile profile) {

		// we will work on a copy
		final FlashProfile editedProfile = profile.clone();

		final int padding = 10;

		setTitle("Edit Profile");
		setHeaderText(null);

		// Create the grids for the profile, image and network sections.
		final GridPane mainGrid = new GridPane();
		mainGrid.setHgap(10);
		mainGrid.setVgap(10);

		final GridPane profileGrid = new GridPane();
		profileGrid.setHgap(10);
		profileGrid.setVgap(10);
		// All three grids use the same column widths so labels and fields line up across sections;
		// column 0 is used only by the network checkboxes.
		profileGrid.getColumnConstraints().add(new ColumnConstraints(90));
		profileGrid.getColumnConstraints().add(new ColumnConstraints(125));
		profileGrid.getColumnConstraints().add(new ColumnConstraints(217));

		final GridPane imageGrid = new GridPane();
		imageGrid.setHgap(10);
		imageGrid.setVgap(10);
		imageGrid.getColumnConstraints().add(new ColumnConstraints(90));
		imageGrid.getColumnConstraints().add(new ColumnConstraints(125));
		imageGrid.getColumnConstraints().add(new ColumnConstraints(217));

		final GridPane networkGrid = new GridPane();
		networkGrid.setHgap(10);
		networkGrid.setVgap(10);
		networkGrid.getColumnConstraints().add(new ColumnConstraints(90));
		networkGrid.getColumnConstraints().add(new ColumnConstraints(125));
		networkGrid.getColumnConstraints().add(new ColumnConstraints(217));


		final Label profileNameLabel = new Label("Profile name");
		final TextField profileNameEdit = new TextField(editedProfile.name);
		profileGrid.add(profileNameLabel, 1, 0);
		GridPane.setHalignment(profileNameLabel, HPos.RIGHT);
		profileGrid.add(profileNameEdit, 2, 0);

		final Label targetLabel = new Label("Target");
		final ComboBox<String> selectTargetCombo = new ComboBox<String>();
		List<String> targets = FlashProfile.getReadableDeviceTypes();
		for(String target : targets){
			selectTargetCombo.getItems().add(target);
		}
		// If the type is NONE or UNKNOWN, the string is not in the list and no item is selected;
		// OK then passes null to getDeviceTypeFromString, which throws.
		selectTargetCombo.getSelectionModel().select(
				FlashProfile.getReadableDeviceType(editedProfile.deviceType));
		profileGrid.add(targetLabel, 1, 1);
		GridPane.setHalignment(targetLabel, HPos.RIGHT);
		profileGrid.add(selectTargetCombo, 2,1);


		final Label bootImageLabel = new Label("Boot image");
		final TextField bootImagePath = new TextField(editedProfile.bootPath);
		final Button bootImageBrowse = new Button("Browse");
		bootImageBrowse.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.getExtensionFilters().addAll(
						new FileChooser.ExtensionFilter("Image Files", "*.tar.gz"),
						new FileChooser.ExtensionFilter("All Files", "*.*"));
				fileChooser.setTitle("Open Boot Image File");
				// A new Stage is used as owner, so the chooser is not tied to this dialog's
				// window.
				File file = fileChooser.showOpenDialog(new Stage());
				if (file != null) {
					bootImagePath.setText(file.getPath());
				}
			}
		});
		imageGrid.add(bootImageLabel, 1, 0);
		GridPane.setHalignment(bootImageLabel, HPos.RIGHT);
		imageGrid.add(bootImagePath, 2, 0);
		imageGrid.add(bootImageBrowse, 3, 0);

		final Label platformImageLabel = new Label("Platform image");
		final TextField platformImagePath = new TextField(editedProfile.platformPath);
		final Button platformImageBrowse = new Button("Browse");
		platformImageBrowse.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.getExtensionFilters().addAll(
						new FileChooser.ExtensionFilter("Image Files", "*.tar.gz"),
						new FileChooser.ExtensionFilter("All Files", "*.*"));
				fileChooser.setTitle("Open Platform Image File");
				File file = fileChooser.showOpenDialog(new Stage());
				if (file != null) {
					platformImagePath.setText(file.getPath());
				}
			}
		});
		imageGrid.add(platformImageLabel, 1, 1);
		GridPane.setHalignment(platformImageLabel, HPos.RIGHT);
		imageGrid.add(platformImagePath, 2, 1);
		imageGrid.add(platformImageBrowse, 3, 1);

		final Label rpmLabel = new Label("RPM bundles");
		final TextField rpmPath = new TextField(editedProfile.rpmPath);
		final Button rpmBrowse = new Button("Browse");
		rpmBrowse.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				DirectoryChooser directoryChooser = new DirectoryChooser();
				File selectedDirectory = directoryChooser.showDialog(null);
				if (selectedDirectory != null) {
					// The RPM directory is stored as an absolute path, while the image choosers
					// keep the path exactly as returned.
					rpmPath.setText(selectedDirectory.getAbsolutePath());
				}
			}
		});
		imageGrid.add(rpmLabel, 1, 2);
		GridPane.setHalignment(rpmLabel, HPos.RIGHT);
		imageGrid.add(rpmPath, 2, 2);
		imageGrid.add(rpmBrowse, 3, 2);

		//Add RPM installation warnings hints under RPM row
		final VBox binariesHintLabel = new VBox(
				new Label("WARNING for RPMs"),
				new Label("Pre/post install scripts are not executed"),
				new Label("Symlinks present in RPMs will not be installed (Windows only)"),
				new Label("Extended-attributes/Capabilities of files are not set")
				);
		// Spans columns 2 and 3 so the warning lines up under the path field and Browse button.
		imageGrid.add(binariesHintLabel, 2, 3, 2, 1);

		final CheckBox wifiCheckBox = new CheckBox("Wifi: ");
		// The checkbox guards against null networkData and wifi, but the SSID and password fields
		// below dereference wifi without that check.
		if ((editedProfile.networkData != null)
				&& (editedProfile.networkData.wifi != null)) {
			wifiCheckBox.setSelected(editedProfile.networkData.wifi.enabled);
		} else {
			wifiCheckBox.setSelected(false);
		}
		networkGrid.add(wifiCheckBox, 0, 0);

		final Label ssidLabel = new Label("SSID");
		final TextField ssidText = new TextField(
				editedProfile.networkData.wifi.ssid);
		networkGrid.add(ssidLabel, 1, 0);
		GridPane.setHalignment(ssidLabel, HPos.RIGHT);
		networkGrid.add(ssidText, 2, 0);

		final Label pwLabel = new Label("PW");
		final TextField pwText = new TextField(
				editedProfile.networkData.wifi.password);
		networkGrid.add(pwLabel, 1, 1);
		GridPane.setHalignment(pwLabel, HPos.RIGHT);
		networkGrid.add(pwText, 2, 1);

		final CheckBox ehternetCheckBox = new CheckBox("Ethernet: ");
		if ((editedProfile.networkData != null)
				&& (editedProfile.networkData.ethernet != null)) {
			ehternetCheckBox.setSelected(editedProfile.networkData.ethernet.enabled);
		} else {
			ehternetCheckBox.setSelected(false);
		}
		networkGrid.add(ehternetCheckBox, 0, 2);

		final Label ipLabel = new Label("IP");
		// Text fields show the numeric form from getHostAddress; on OK that text is resolved again
		// with getByName.
		final TextField ipText = new TextField(
				editedProfile.networkData.ethernet.ipAddress.getHostAddress());
		networkGrid.add(ipLabel, 1, 2);
		GridPane.setHalignment(ipLabel, HPos.RIGHT);
		networkGrid.add(ipText, 2, 2);

		final Label gatewayLabel = new Label("Gateway");
		final TextField gatewayText = new TextField(
				editedProfile.networkData.ethernet.defaultGateway
				.getHostAddress());
		networkGrid.add(gatewayLabel, 1, 3);
		GridPane.setHalignment(gatewayLabel, HPos.RIGHT);
		networkGrid.add(gatewayText, 2, 3);

		final Label subnetLabel = new Label("Subnet");
		final TextField subnetText = new TextField(
				editedProfile.networkData.ethernet.netmask.getHostAddress());
		networkGrid.add(subnetLabel, 1, 4);
		GridPane.setHalignment(subnetLabel, HPos.RIGHT);
		networkGrid.add(subnetText, 2, 4);

		final Label primaryDnsLabel = new Label("Primary DNS Server");
		final TextField primaryDnsText = new TextField(
				editedProfile.networkData.ethernet.primaryDnsServer
				.getHostAddress());
		networkGrid.add(primaryDnsLabel, 1, 5);
		GridPane.setHalignment(primaryDnsLabel, HPos.RIGHT);
		networkGrid.add(primaryDnsText, 2, 5);

		// add panels for profile, image and network sections
		final VBox editProfileBox = new VBox(10, profileGrid);
		editProfileBox.setPadding(new Insets(10, 10, 10, 10));

		final VBox editImageBox = new VBox(10, imageGrid);
		editImageBox.setBorder(
				new Border(
						new BorderStroke(Color.GRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));
		editImageBox.setPadding(new Insets(10, 10, 10, 10));

		final VBox editNetworkBox = new VBox(10, networkGrid);
		editNetworkBox.setBorder(
				new Border(
						new BorderStroke(Color.GRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));
		editNetworkBox.setPadding(new Insets(10, 10, 10, 10));

		// add panels to main grid
		mainGrid.add(editProfileBox, 0, 0);
		mainGrid.add(editImageBox, 0, 1);
		mainGrid.add(editNetworkBox, 0, 2);

		//add grid to box

		final VBox mainBox = new VBox(10, mainGrid);
		mainBox.setPadding(new Insets(10, 10, 10, 10));

		final DialogPane dialogPane = getDialogPane();
		// application.css must be on the classpath next to this class; otherwise getResource
		// returns null and construction throws.
		dialogPane.getStylesheets().add(
				getClass().getResource("application.css").toExternalForm());
		dialogPane.getStyleClass().add("editProfileDialog");
		dialogPane.setPadding(new Insets(10, 10, 10, 10));


		// Cancel is added before OK, which decides the order the buttons are added to the button
		// bar.
		this.getDialogPane().getButtonTypes().addAll(cancelButton, okButton);
		this.getDialogPane().setContent(mainBox);

		// Convert the result to the edited profile when the OK button is clicked.
		this.setResultConverter(dialogButton -> {
			// Cancel yields an empty profile, not null, so callers must tell a cancel apart by its
			// blank fields (valid() is false).
			if (dialogButton.getButtonData().isCancelButton()) {
				return FlashProfile.createEmpty();
			}

			//profile is edited
			editedProfile.name = profileNameEdit.getText();
			// Fields are copied into editedProfile only here, so browsing or typing has no effect
			// until OK is pressed.
			editedProfile.deviceType = FlashProfile.getDeviceTypeFromString(selectTargetCombo.getSelectionModel().getSelectedItem());
			editedProfile.bootPath = bootImagePath.getText();
			editedProfile.platformPath  = platformImagePath.getText();
			editedProfile.rpmPath = rpmPath.getText();

			editedProfile.networkData.wifi.enabled = wifiCheckBox.isSelected();
			editedProfile.networkData.wifi.ssid = ssidText.getText();
			editedProfile.networkData.wifi.password = pwText.getText();
			editedProfile.networkData.ethernet.enabled = ehternetCheckBox.isSelected();
			// One catch covers all four addresses; after an unresolvable entry, that field and the
			// ones after it keep their old values. A name that resolves to an IPv6 address fails
			// the cast with ClassCastException instead.
			try {
				editedProfile.networkData.ethernet.ipAddress = (Inet4Address) Inet4Address.getByName(ipText.getText());
				editedProfile.networkData.ethernet.defaultGateway = (Inet4Address) Inet4Address.getByName(gatewayText.getText());
				editedProfile.networkData.ethernet.netmask = (Inet4Address) Inet4Address.getByName(subnetText.getText());
				editedProfile.networkData.ethernet.primaryDnsServer = (Inet4Address) Inet4Address.getByName(primaryDnsText.getText());
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}

			// If validation fails the unchanged original is returned, dropping every edit,
			// including network changes.
			if(!editedProfile.valid()){
				System.out.println("Invalid profile after editing: can not return it back");
				return profile; //return non-edited one
			}

			System.out.println("Returning new profile!!!");
			return editedProfile;
		});
	}
}
