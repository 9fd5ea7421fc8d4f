/*
 * Callback for a crew choice, with one method for chosen users and one for chosen crew members.
 */
package com.ixsatra.app.ui;

import com.ixsatra.app.data.models.User;
import com.ixsatra.app.utils.CrewMember;

import java.util.List;

public interface IUISelectedCrewResponse {

	void onUsersSelected(List<? extends User> recipients);

	void onCrewSelected(List<? extends CrewMember> recipients);
}
