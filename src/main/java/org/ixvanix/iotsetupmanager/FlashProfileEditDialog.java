/*
 * Shows a modal form filled from a copy of the profile, in three stacked sections: the name and
 * target type, then the boot and platform image files and the RPM folder, then the Wi-Fi and
 * Ethernet settings. The controls are local variables that the Browse handlers and the result
 * converter capture, so no control state is kept in fields. Nothing is written while the user
 * types. Only when a button closes the dialog does the converter read the controls back into the
 * copy, parse the four Ethernet addresses and check the copy with valid() before choosing what to
 * return.
 */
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
 * Modal editor for a FlashProfile. The dialog result is an edited copy when the result passes
 * valid(), the profile passed in when it does not or an address is not IPv4, and
 * FlashProfile.createEmpty() on Cancel.
 */
public class FlashProfileEditDialog extends Dialog<FlashProfile> {
    /**
     * OK_DONE and CANCEL_CLOSE decide where the button bar places each button and which one the
     * converter treats as cancel. Closing the window with its close box also ends with the cancel
     * button.
     */
    private ButtonType okButton = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
    private ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);


    public FlashProfileEditDialog(FlashProfile profile) {
        // The copy takes every edit. The caller's profile is left as it is so that it can be
        // handed back unchanged when the edit is refused.
        final FlashProfile editedProfile = profile.clone();

        // One spacing value, in pixels, for the VBox gaps and the insets of every box below.
        int padding = 10;

        setTitle("Edit Profile");
        // A null header text removes the header area, leaving only the title.
        setHeaderText(null);

        // 메인 그리드
        GridPane mainGrid = new GridPane(); // default alignment is top-left
        mainGrid.setHgap(10);
        mainGrid.setVgap(10);

        // Profile Edit Box grid
        GridPane profileGrid = new GridPane();
        profileGrid.setHgap(10);
        profileGrid.setVgap(10);

        // Fixed widths, the same in all three grids, so the label column (1) and the field column
        // (2) line up across the sections. Column 0 holds the network check boxes, and column 3,
        // left unconstrained, holds the Browse buttons.
        profileGrid.getColumnConstraints().add(new ColumnConstraints(90.0));
        profileGrid.getColumnConstraints().add(new ColumnConstraints(125.0));
        profileGrid.getColumnConstraints().add(new ColumnConstraints(217.0));

        // Image Edit Box grid
        GridPane imageGrid = new GridPane();
        imageGrid.setHgap(10);
        imageGrid.setVgap(10);

        imageGrid.getColumnConstraints().add(new ColumnConstraints(90.0));
        imageGrid.getColumnConstraints().add(new ColumnConstraints(125.0));
        imageGrid.getColumnConstraints().add(new ColumnConstraints(217.0));

        // Network Edit Box grid
        GridPane networkGrid = new GridPane();
        networkGrid.setHgap(10);
        networkGrid.setVgap(10);

        networkGrid.getColumnConstraints().add(new ColumnConstraints(90.0));
        networkGrid.getColumnConstraints().add(new ColumnConstraints(125.0));
        networkGrid.getColumnConstraints().add(new ColumnConstraints(217.0));

        Label profileNameLabel = new Label("Profile name");
        TextField profileNameEdit = new TextField(editedProfile.name);
        profileGrid.add(profileNameLabel, 1, 0);
        GridPane.setHalignment(profileNameLabel, HPos.RIGHT);
        profileGrid.add(profileNameEdit, 2, 0);

        Label targetLabel = new Label("Target");
        ComboBox<String> selectTargetCombo = new ComboBox<String>();
        // The combo lists readable names, not enum values. The converter maps the chosen name back
        // with getDeviceTypeFromString, so the two mappings have to agree.
        List<String> targets = FlashProfile.getReadableDeviceTypes();
        for (String target : targets) {
            selectTargetCombo.getItems().add(target);
        }
        // Selection is by equal string, so the current type shows only when getReadableDeviceType
        // returns one of the listed names.
        selectTargetCombo.getSelectionModel().select(FlashProfile.getReadableDeviceType(editedProfile.deviceType));
        profileGrid.add(targetLabel, 1, 1);
        GridPane.setHalignment(targetLabel, HPos.RIGHT);
        profileGrid.add(selectTargetCombo, 2, 1);

        Label bootImageLabel = new Label("Boot image");
        TextField bootImagePath = new TextField(editedProfile.bootPath);
        Button bootImageBrowse = new Button("Browse");
        bootImageBrowse.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // A new chooser is made on each click, so the starting folder comes only from the
                // path now in the field.
                FileChooser fileChooser = new FileChooser();

                //Set extension filter
                FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Image Files", "*.tar.gz");
                // All Files is offered as a second filter so an image with another extension can
                // still be picked.
                FileChooser.ExtensionFilter extFilterAll = new FileChooser.ExtensionFilter("All Files", "*.*");
                fileChooser.getExtensionFilters().addAll(extFilter, extFilterAll);

                fileChooser.setTitle("Open Boot Image File");
                // The chooser opens in the folder of the current path when that folder exists. For
                // a blank field, or a bare name like image.tar.gz whose getParentFile() is null,
                // the chooser's default folder is used.
                if (bootImagePath != null && bootImagePath.getText() != null && !bootImagePath.getText().isEmpty()) {
                    File userFile = new File(bootImagePath.getText());
                    if (userFile != null && userFile.getParentFile() != null && userFile.getParentFile().exists()) {
                        fileChooser.setInitialDirectory(userFile.getParentFile());
                    }
                }

                //Show open file dialog
                File file = fileChooser.showOpenDialog(new Stage());
                // A cancelled chooser returns null and leaves the text as it was.
                if (file != null && bootImagePath != null) {
                    bootImagePath.setText(file.getPath());
                }
            }
        });
        imageGrid.add(bootImageLabel, 1, 0);
        GridPane.setHalignment(bootImageLabel, HPos.RIGHT);
        imageGrid.add(bootImagePath, 2, 0);
        imageGrid.add(bootImageBrowse, 3, 0);

        Label platformImageLabel = new Label("Platform image");
        TextField platformImagePath = new TextField(editedProfile.platformPath);
        Button platformImageBrowse = new Button("Browse");
        platformImageBrowse.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                FileChooser fileChooser = new FileChooser();

                //Set extension filter
                FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Image Files", "*.tar.gz");
                FileChooser.ExtensionFilter extFilterAll = new FileChooser.ExtensionFilter("All Files", "*.*");
                fileChooser.getExtensionFilters().addAll(extFilter, extFilterAll);

                fileChooser.setTitle("Open Platform Image File");
                if (platformImagePath != null && platformImagePath.getText() != null && !platformImagePath.getText().isEmpty()) {
                    File userFile = new File(platformImagePath.getText());
                    if (userFile != null && userFile.getParentFile() != null && userFile.getParentFile().exists()) {
                        fileChooser.setInitialDirectory(userFile.getParentFile());
                    }
                }

                //Show open file dialog
                File file = fileChooser.showOpenDialog(new Stage());
                if (platformImagePath != null && file != null) {
                    platformImagePath.setText(file.getPath());
                }
            }
        });
        imageGrid.add(platformImageLabel, 1, 1);
        GridPane.setHalignment(platformImageLabel, HPos.RIGHT);
        imageGrid.add(platformImagePath, 2, 1);
        imageGrid.add(platformImageBrowse, 3, 1);

        Label rpmLabel = new Label("RPM bundles");
        TextField rpmPath = new TextField(editedProfile.rpmPath);
        Button rpmBrowse = new Button("Browse");
        rpmBrowse.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                DirectoryChooser directoryChooser = new DirectoryChooser();
                directoryChooser.setTitle("Select RPM Folder");
                // The chooser starts in the parent of the current RPM folder, not in the folder
                // itself: for /home/u/rpms it opens in /home/u.
                if (rpmPath != null && rpmPath.getText() != null && !rpmPath.getText().isEmpty()) {
                    File userFile = new File(rpmPath.getText());
                    if (userFile != null && userFile.getParentFile() != null && userFile.getParentFile().exists()) {
                        directoryChooser.setInitialDirectory(userFile.getParentFile());
                    }
                }

                // No owner window is passed, so the chooser is not attached to this dialog.
                File selectedDirectory = directoryChooser.showDialog(null);
                if (rpmPath != null && selectedDirectory != null) {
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
        // Row 3 under the RPM field, spanning columns 2 and 3 so the warning lines can run under
        // the Browse button.
        imageGrid.add(binariesHintLabel, 2, 3, 2, 1);

        CheckBox wifiCheckBox = new CheckBox("Wifi: ");
        if (editedProfile.networkData != null && editedProfile.networkData.wifi != null) {
            wifiCheckBox.setSelected(editedProfile.networkData.wifi.enabled);
        }
        else {
            wifiCheckBox.setSelected(false);
        }
        // Column 0, row 0 puts the Wi-Fi check box beside the SSID row, as the Ethernet one in row
        // 2 sits beside the IP row.
        networkGrid.add(wifiCheckBox, 0, 0);

        Label ssidLabel = new Label("SSID");
        // The placeholder text "SSID" stays in the field when the profile has no wifi data, and it
        // is then not copied back. The same applies to the password, IP, gateway, subnet and DNS
        // fields.
        TextField ssidText = new TextField("SSID");
        if (editedProfile.networkData.wifi != null) {
            ssidText.setText(editedProfile.networkData.wifi.ssid);
        }
        networkGrid.add(ssidLabel, 1, 0);
        GridPane.setHalignment(ssidLabel, HPos.RIGHT);
        networkGrid.add(ssidText, 2, 0);

        Label pwLabel = new Label("PW");
        TextField pwText = new TextField("password");
        if (editedProfile.networkData.wifi != null) {
            pwText.setText(editedProfile.networkData.wifi.password);
        }
        networkGrid.add(pwLabel, 1, 1);
        GridPane.setHalignment(pwLabel, HPos.RIGHT);
        networkGrid.add(pwText, 2, 1);

        CheckBox ethernetCheckBox = new CheckBox("Ethernet: ");
        if (editedProfile.networkData != null && editedProfile.networkData.ethernet != null) {
            ethernetCheckBox.setSelected(editedProfile.networkData.ethernet.enabled);
        }
        else {
            ethernetCheckBox.setSelected(false);
        }
        networkGrid.add(ethernetCheckBox, 0, 2);

        Label ipLabel = new Label("IP");
        TextField ipText = new TextField("IP");
        if (editedProfile.networkData.ethernet != null) {
            ipText.setText(editedProfile.networkData.ethernet.ipAddress.getHostAddress());
        }
        networkGrid.add(ipLabel, 1, 2);
        GridPane.setHalignment(ipLabel, HPos.RIGHT);
        networkGrid.add(ipText, 2, 2);

        Label gatewayLabel = new Label("Gateway");
        TextField gatewayText = new TextField("gateway");
        if (editedProfile.networkData.ethernet != null) {
            gatewayText.setText(editedProfile.networkData.ethernet.defaultGateway.getHostAddress());
        }
        networkGrid.add(gatewayLabel, 1, 3);
        GridPane.setHalignment(gatewayLabel, HPos.RIGHT);
        networkGrid.add(gatewayText, 2, 3);

        Label subnetLabel = new Label("Subnet");
        TextField subnetText = new TextField("Subnet");
        if (editedProfile.networkData.ethernet != null) {
            subnetText.setText(editedProfile.networkData.ethernet.netmask.getHostAddress());
        }
        networkGrid.add(subnetLabel, 1, 4);
        GridPane.setHalignment(subnetLabel, HPos.RIGHT);
        networkGrid.add(subnetText, 2, 4);

        Label primaryDnsLabel = new Label("Primary DNS Server");
        TextField primaryDnsText = new TextField("Primary DNS");
        if (primaryDnsText != null && editedProfile.networkData.ethernet != null) {
            primaryDnsText.setText(editedProfile.networkData.ethernet.primaryDnsServer.getHostAddress());
        }
        networkGrid.add(primaryDnsLabel, 1, 5);
        GridPane.setHalignment(primaryDnsLabel, HPos.RIGHT);
        networkGrid.add(primaryDnsText, 2, 5);

        VBox editProfileBox = new VBox(padding, profileGrid);
        editProfileBox.setPadding(new Insets(padding, padding, padding, padding));

        VBox editImageBox = new VBox(padding, imageGrid);
        // A gray solid border of default width marks the image and network sections. The profile
        // section at the top has none.
        editImageBox.setBorder(new Border(new BorderStroke(Color.GRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));
        editImageBox.setPadding(new Insets(padding, padding, padding, padding));

        VBox editNetworkBox = new VBox(padding, networkGrid);
        editNetworkBox.setBorder(new Border(new BorderStroke(Color.GRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));
        editNetworkBox.setPadding(new Insets(padding, padding, padding, padding));

        // The three sections are stacked in rows 0 to 2 of the single-column main grid.
        mainGrid.add(editProfileBox, 0, 0);
        mainGrid.add(editImageBox, 0, 1);
        mainGrid.add(editNetworkBox, 0, 2);

        VBox mainBox = new VBox(padding, mainGrid);
        mainBox.setPadding(new Insets(padding, padding, padding, padding));

        final DialogPane dialogPane = getDialogPane();
        // application.css is looked up next to this class on the class path. If it is not found,
        // getResource gives null and building the dialog stops with a NullPointerException.
        dialogPane.getStylesheets().add(getClass().getResource("application.css").toExternalForm());
        // The style class lets that stylesheet style this dialog's pane.
        dialogPane.getStyleClass().add("editProfileDialog");
        dialogPane.setPadding(new Insets(padding, padding, padding, padding));

        // The button bar orders buttons by their ButtonData for the platform, not by the order
        // they are added here.
        getDialogPane().getButtonTypes().addAll(cancelButton, okButton);
        getDialogPane().setContent(mainBox);

        // Runs once when a button closes the dialog, with that button's type. What it returns
        // becomes the value inside showAndWait's Optional.
        setResultConverter(
            result -> {
                // Cancel gives an empty profile rather than null, so the caller still gets a
                // present Optional and must tell it apart by other means.
                if (result.getButtonData().isCancelButton()) {
                    return FlashProfile.createEmpty();
                }
                else {
                    try {
                        // The fields are written into the copy one by one. If a later address
                        // fails to parse, these writes are dropped along with the copy, and the
                        // original is returned instead.
                        editedProfile.name = profileNameEdit.getText();
                        editedProfile.deviceType = FlashProfile.getDeviceTypeFromString(selectTargetCombo.getSelectionModel().getSelectedItem());
                        editedProfile.bootPath = bootImagePath.getText();
                        editedProfile.platformPath = platformImagePath.getText();
                        editedProfile.rpmPath = rpmPath.getText();

                        // The Wi-Fi and Ethernet fields are copied back only when the profile has
                        // that data.
                        if (editedProfile.networkData.wifi != null) {
                            editedProfile.networkData.wifi.enabled = wifiCheckBox.isSelected();
                            editedProfile.networkData.wifi.ssid = ssidText.getText();
                            editedProfile.networkData.wifi.password = pwText.getText();
                        }
                        if (editedProfile.networkData.ethernet != null) {
                            editedProfile.networkData.ethernet.enabled = ethernetCheckBox.isSelected();
                            // getByName resolves host names as well as literals, so this can block
                            // on a DNS lookup. An IPv6 literal fails the cast.
                            editedProfile.networkData.ethernet.ipAddress = (Inet4Address)Inet4Address.getByName(ipText.getText());
                            // The lookups run in the order IP, gateway, netmask, DNS, and the
                            // first one that throws ends the block. A valid IP with a gateway of
                            // ::1 therefore still refuses the whole edit.
                            editedProfile.networkData.ethernet.defaultGateway = (Inet4Address)Inet4Address.getByName(gatewayText.getText());
                            editedProfile.networkData.ethernet.netmask = (Inet4Address)Inet4Address.getByName(subnetText.getText());
                            editedProfile.networkData.ethernet.primaryDnsServer = (Inet4Address)Inet4Address.getByName(primaryDnsText.getText());
                        }
                    }
                    catch (UnknownHostException | ClassCastException e) {
                        // The error goes only to the console. The dialog still closes, and the
                        // caller, which gets back the very object it passed in, can detect the
                        // refusal by identity.
                        e.printStackTrace();
                        // An address that is not IPv4 refuses the edit, as an invalid profile does.
                        return profile;
                    }

                    // Validation runs on the fully written copy, after all addresses have parsed.
                    // An invalid copy is dropped and the unchanged original goes back, just as for
                    // a bad address.
                    if (editedProfile.valid()) {
                        System.out.println("Returning new profile!!!");
                        // This is a different object from profile, which is how the caller tells a
                        // saved edit from a refused one.
                        return editedProfile;
                    }
                    else {
                        System.out.println("Invalid profile after editing: can not return it back");
                        return profile;
                    }
                }
            }
        );
    }
}
