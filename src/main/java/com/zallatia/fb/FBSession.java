package com.zallatia.fb;

/**
 * Access token of a Facebook login and its expiry. The expiry is an absolute time in
 * milliseconds; 0 means no expiry was given.
 */
public class FBSession {

	private String accessToken = null;
	private long expires = 0;

	public FBSession() {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public long getExpires() {
		return expires;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}

	/**
	 * A session is valid when it has a token that has not expired yet. A null token, as after a
	 * restore with nothing saved, is never valid.
	 */
	public boolean isValid() {
		return accessToken != null
				&& (expires == 0 || System.currentTimeMillis() < expires);
	}
}
