/*
 * Shows messages and notices by resource id and asks the user for crew assignment, crew-removal
 * confirmation, text input or confirmation, handing answers to response callbacks instead of
 * returning them.
 */
package com.ixsatra.app.ui;

import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.utils.CrewMember;

import java.util.List;

/**
 * processes requests from the UI for input of different types
 */
public interface IUIInteractionProvider {

	void showMessage(int messageID);

	void showNotice(int messageID);

	void assignCrew(Job job, String popupTitle, IUISelectedCrewResponse response);

	void confirmCrewRemoval(Job job, List<? extends CrewMember> removedRecipients, IUIConfirmationResponse response);

	void requestInput(int titleID, IUIInputResponse response);

	void requestConfirmation(int messageID, IUIConfirmationResponse response);
}
