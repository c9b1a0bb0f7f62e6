/*
 * Starts the JavaFX application. One window stacks the profile view above the flash view, and both
 * share a single IoTSetupWizard created along with the application object. The flash view is set
 * as the wizard's GUI progress receiver, and profiles are loaded once the window is shown. Closing
 * while flashing asks for confirmation, and JavaFX's stop hook stops the flash view, which halts
 * flashing.
 */
package org.ixvanix.iotsetupmanager;

import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.log4j.Logger;

/**
 * IoT Setup Manager application.
 */
public class Main extends Application {
	
	/**
	 * Created when JavaFX instantiates Main, before start runs; the wizard constructor throws on
	 * systems other than Linux and Windows.
	 */
	private IoTSetupWizard wizard = new IoTSetupWizard();
	private ProfileView profileView = new ProfileView(wizard);
	private FlashView flashView = new FlashView(wizard);
	
    static final Logger logger = Logger.getLogger(Main.class);
	
    @Override
    public void start(Stage primaryStage) {
    	try {
    		String title = "IoT Setup Manager v1.0.8";
    		int padding = 10;

			primaryStage.setTitle(title);
			
			GridPane mainGrid = new GridPane();
			mainGrid.setPadding(new Insets(padding, padding, padding, padding));
			mainGrid.setVgap(10);
			mainGrid.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
			
			Scene scene = new Scene(mainGrid, 550, 300);
			scene.getStylesheets().add(getClass().getResource("application.css").toExternalForm());
			
			Node profileViewNode = profileView.construct(scene, padding);
			Node flashViewNode = flashView.construct(scene, padding);

			// Progress now flows from the flasher through the wizard to the flash view.
			wizard.setGuiProgress(flashView);

			mainGrid.add(profileViewNode, 0, 1);
			mainGrid.add(flashViewNode, 0, 2);
			
			// Prevent window from closing on Platform.exit() if
			// a burning is in progress for consistent state.
			Platform.setImplicitExit(false);

			// While flashing, Cancel consumes the event so the window stays open; Force stop, or
			// an idle wizard, calls Platform.exit, which runs stop below and so halts the flasher.
			primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			    public void handle(WindowEvent event) {
			        if (wizard.isFlashing()) {
			            // notify the user and take actions for consistent state
			        	Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			        	alert.setTitle(title);
			        	alert.setHeaderText("The burning is in progress.");
			        	alert.setContentText("Do you want to close the Wizard any way?");

			        	ButtonType buttonForceStop = new ButtonType("Force stop");
			        	ButtonType buttonCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
			        	alert.getButtonTypes().setAll(buttonForceStop, buttonCancel);
			    		
			        	Optional<ButtonType> result = alert.showAndWait();
			    		ButtonType modalResult = result.get();
			    		if (modalResult == buttonCancel) {
			    			System.out.println("The user denied termination of the Wizard");
			                event.consume();
			    		} else {
			    			System.out.println("The user required immediate termination of the Wizard");
				            Platform.exit();
			    		}
			        } else {
			        	// With implicit exit off, closing the window alone would not end the
			        	// application, so exit is requested here.
			        	Platform.exit();
			        }
			    }
			});
			primaryStage.setResizable(false);
			primaryStage.setScene(scene);
			primaryStage.show();
			// Runs after the views exist, so updateData can show the profiles readProfiles just
			// loaded.
			initWizard();
    	} catch(Exception e) {
    		// Any setup failure is printed, not rethrown.
    		e.printStackTrace();
    	}
    }
    
    private void initWizard() {
    	wizard.readProfiles();
    	profileView.updateData();
    }
    
    /**
     * Called by JavaFX on exit, including after Platform.exit from the close handler.
     */
    public void stop() {
    	if (flashView != null)
    		flashView.stop();
    }

    public static void main(String[] args) {
    	logger.debug("Starting application");
        launch(args);
    }    
}
