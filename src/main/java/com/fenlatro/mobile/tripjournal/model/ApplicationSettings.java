package com.fenlatro.mobile.tripjournal.model;

/**
 * The application's settings row: its name and version, the counter behind default trip names,
 * and the encryption key, server URL and credentials.
 */
public class ApplicationSettings {

	private int id;
	private String appName;
	private String appVersion;
	/**
	 * Starts at 0 unless set; default trip names are derived from it.
	 */
	private int defaultTripCounter;
	private String encryptionKey;
	private String serverURL;
	private String user;
	private String password;

	public void setId(int id) {
		this.id = id;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * The only getter: the other settings can be set on this object but not read from it.
	 */
	public int getDefaultTripCounter() {
		return defaultTripCounter;
	}

	public void setDefaultTripCounter(int defaultTripCounter) {
		this.defaultTripCounter = defaultTripCounter;
	}

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
