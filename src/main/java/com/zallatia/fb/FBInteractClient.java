/*
 * Callback set that the host activity implements so FacebookManager can report login, logout and
 * post outcomes.
 */
package com.zallatia.fb;

public interface FBInteractClient {
	public void facebookInteractSucceeded();

	public void facebookInteractFailed(String message);

	public void facebookLoginSuccess();

	public void facebookLoginFailed(String message);

	public void facebookLoggedout();

	public void facebookLogoutFailed(String message);

}
