package cz.garberix.jakub.sphereshare;

import cz.garberix.jakub.sphereshare.rest.SphereResponse;

/**
 * Called once a login requested through SphereShareActivity.requestLogin has finished.
 */
public interface AfterLoginListener {
	void doAfterLogin(SphereResponse.User user);
}
