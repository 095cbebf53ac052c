/*
 * Parses a launch command line into an optional leading main argument, an optional application id
 * taken from the token after "-a", and a set of on/off switches, and can rebuild an argument array
 * from the current values. All parsing happens once in the constructor; the getters only read the
 * result, and the setters can change the app id and main argument afterwards. toArgs writes out
 * the current field values, while copy reparses the original array, so setter changes are not
 * carried into the copy.
 */
package com.ca;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LaunchArguments implements Serializable {

	private static final String APP_ID_FLAG = "-a";

	private static final String DEV_MODE_FLAG = "-devMode";

	private static final String NOT_MINIFIED_FLAG = "-notMinified";

	private static final String NOT_COMBINED_FLAG = "-notCombined";

	private static final String DEBUG_FLAG = "-debug";

	private static final String CONSOLE_FLAG = "-console";

	private static final String DEBUG_BUILD_FLAG = "-debugBuild";

	private String appId;

	private String mainArg;

	private boolean console = false;

	private boolean debug = false;

	private boolean debugBuild = false;

	private boolean devMode = false;

	private boolean combined = true;

	private boolean minified = true;

	private final String[] rawArgs;

	public LaunchArguments(String[] args) {
		rawArgs = args;
		mainArg = "";
		int idx = 0;
		if (args.length > 0) {
			// Only a first token that does not start with "-" becomes the main argument, and
			// scanning then starts after it; for {"file.txt", "-debug"} mainArg is "file.txt" and
			// debug is true, while for {"-debug"} mainArg stays "".
			if (!args[0].startsWith("-")) {
				mainArg = args[0];
				idx = 1;
			}
		}
		for (int i = idx; i < args.length; i++) {
			// A trailing "-a" with no value after it sets nothing, because it matches none of the
			// switch checks below.
			if (APP_ID_FLAG.equals(args[i]) && i + 1 < args.length) {
				appId = args[i + 1];
				// Moves the index onto the value, so the loop's own increment continues with the
				// token after it.
				i = i + 1;
			}
			// Tokens that match no known flag are ignored.
			if (CONSOLE_FLAG.equals(args[i])) {
				console = true;
			} else if (DEBUG_FLAG.equals(args[i])) {
				debug = true;
			} else if (DEBUG_BUILD_FLAG.equals(args[i])) {
				debugBuild = true;
			} else if (DEV_MODE_FLAG.equals(args[i])) {
				devMode = true;
			} else if (NOT_COMBINED_FLAG.equals(args[i])) {
				combined = false;
			} else if (NOT_MINIFIED_FLAG.equals(args[i])) {
				minified = false;
			}
		}
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getMainArg() {
		return mainArg;
	}

	public void setMainArg(String mainArg) {
		this.mainArg = mainArg;
	}

	public boolean isConsole() {
		return console;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isDebugBuild() {
		return debugBuild;
	}

	public boolean isDevMode() {
		return devMode;
	}

	public boolean isCombined() {
		return combined;
	}

	public boolean isMinified() {
		return minified;
	}

	public String[] toArgs() {
		final List<String> resList = new ArrayList<>();
		// The main argument always comes first, even when it is the empty string.
		resList.add(mainArg);
		if (appId != null) {
			resList.add(APP_ID_FLAG);
			resList.add(appId);
		}
		if (console) {
			resList.add(CONSOLE_FLAG);
		}
		if (debug) {
			resList.add(DEBUG_FLAG);
		}
		if (debugBuild) {
			resList.add(DEBUG_BUILD_FLAG);
		}
		if (devMode) {
			resList.add(DEV_MODE_FLAG);
		}
		if (!combined) {
			resList.add(NOT_COMBINED_FLAG);
		}
		if (!minified) {
			resList.add(NOT_MINIFIED_FLAG);
		}
		return resList.toArray(new String[resList.size()]);
	}

	public LaunchArguments copy() {
		// Built from the array as first passed in, not from the current field values.
		return new LaunchArguments(rawArgs);
	}
}
