package com.bridavik;

/**
 * Build-time switches and keys of this flavour of the app. This is the free app (package
 * com.bridavik); the pro app sets IS_BRIDAVIK_PRO and uses its own keys.
 */
public class BridavikCustomization {

	/**
	 * Selects the pro flavour: ProKeys instead of BasicKeys, no ads, the pro package name.
	 */
	public static final boolean IS_BRIDAVIK_PRO = false;

	/**
	 * Debugging mode. Not final: tapping the version entry in the settings four times toggles it
	 * for the running process.
	 */
	public static boolean IS_ENABLED_SEND_LOGFILE_OPTION = false;

	/**
	 * When true, each account keeps its own read later service; otherwise the global preference
	 * is used.
	 */
	public static final boolean INDIVIDUAL_READ_LATER_PREFERENCE = false;

	/**
	 * When true, each account keeps its own photo upload provider and quality; otherwise the
	 * global preferences are used.
	 */
	public static final boolean INDIVIDUAL_PHOTO_UPLOAD_PREFERENCE = false;

	/**
	 * Pocket mode in which stored credentials count as logged in and authorization skips the
	 * login dialog.
	 */
	public static final boolean POCKET_GUIDLINE_PARTIALLY_ENABLED = false;

	/**
	 * The app's own Twitter account, inserted into the unlicensed message.
	 */
	public static final String BRIDAVIK_TWITTER_NAME = "@Bridavik";

	/**
	 * Backup OAuth consumer credentials. Empty means none: BasicKeys/ProKeys then give their own
	 * keys, and the background service checks the remote server switches.
	 */
	public static final String BACKUP_CONSUMER_KEY = "";
	public static final String BACKUP_CONSUMER_SECRET = "";
	public static final String BACKUP_CONSUMER_KEY_PRO = "";
	public static final String BACKUP_CONSUMER_SECRET_PRO = "";

	public static final String HOCKEYAPP_KEY = "YOUR_HOCKEYAPP_KEY";

	public static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";

	private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	private static final String FLURRY_API_KEY_PRO = "YOUR_PRO_FLURRY_API_KEY";

	/**
	 * Free and pro report to separate Flurry projects.
	 */
	public static String getFlurryApiKey() {
		return IS_BRIDAVIK_PRO ? FLURRY_API_KEY_PRO : FLURRY_API_KEY;
	}
}
