/*
 * Holds the base URLs of the app's server in a lazily created singleton; callers add a script or
 * file name, as SetLastAction does with "setLastAction.php".
 */
package com.pellanor.declanflashcards;

// Server URLs used across the app

public class _GlobalVariables {

	private static _GlobalVariables mInstance = null;

	/**
	 * Each base URL ends with a slash, so callers append names without adding a separator.
	 */
	private String appURL = "https://www.flashcards-app.example/app_php/";
	private String wordfilesURL = "https://www.flashcards-app.example/wordfiles/";
	private String channelsURL = "https://www.flashcards-app.example/channels/";

	public static synchronized _GlobalVariables getInstance() {
		if (mInstance == null)
			mInstance = new _GlobalVariables();
		return mInstance;
	}

	public String returnAppURL() {
		return appURL;
	}
	public String returnWordFilesURL() {
		return wordfilesURL;
	}
	public String returnChannelsURL() {
		return channelsURL;
	}

}
