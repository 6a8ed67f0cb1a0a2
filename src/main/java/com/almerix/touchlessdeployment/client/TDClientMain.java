/*
 * Command-line entry point that reads option/value pairs into static fields, takes the server
 * address and credentials from environment variables, and runs one operation through a
 * TDHttpClient. main runs a fixed sequence: initParams, then initHttpClient, then a zip archive
 * for the four modifying operations, then the operation call that stores a deployment id, and
 * optionally a polling loop on that id. Every method shares the same static fields, so each one
 * relies on main having filled them first; the operation methods, for example, need the httpClient
 * built by initHttpClient. getDeployStatus and pollDeployStatus both turn the server's status
 * number into a console message.
 */
package com.almerix.touchlessdeployment.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class TDClientMain {

	/**
	 * Read from TD_BASEURL in initHttpClient and passed with username and password to the
	 * TDHttpClient constructor.
	 */
	private static String baseUrl = null;

	private static String username = null;

	private static String password = null;

	/**
	 * Polling deadline in seconds; -poll_timeout is given in minutes and multiplied by 60 in
	 * initParams, so the default 1800 equals 30 minutes.
	 */
	private static int poll_timeout_sec = 1800;

	/**
	 * Seconds slept between status requests in pollDeployStatus; initParams only accepts 10 to
	 * 3600.
	 */
	private static int poll_retry_interval_sec = 10;

	/**
	 * When false, main prints the created deploy id and skips pollDeployStatus.
	 */
	private static boolean poll_deploy_status_enabled = true;

	/**
	 * Read only in initHttpClient, before the first request goes to the server.
	 */
	private static boolean ignore_sslcert_validation = false;

	/**
	 * For modifying operations, directory and zip are exclusive: initParams rejects the case where
	 * both are set and the case where neither is.
	 */
	private static String directory = null;

	private static String zip = null;

	/**
	 * Passed to every modifying server call, and to ZipUtility when a directory is archived.
	 */
	private static String changeMasterFile = null;

	/**
	 * Archive actually posted: either built from directory and deleted after the call, or the file
	 * named by zip.
	 */
	private static File zipFile = null;

	/**
	 * Compared case-insensitively with the OPERATION_ constants everywhere, so "UPDATE" and
	 * "update" take the same branch.
	 */
	private static String operation = null;

	private static String tag = null;

	/**
	 * Checked as positive only for rollbackLastChangesets; the default 0 fails that check unless
	 * -lastchangesets is given.
	 */
	private static int lastChangesets = 0;

	/**
	 * Holds the id parsed from -deployid or the id returned by a modifying call; -666 marks a
	 * failed post, and main checks for it before polling.
	 */
	private static long deployId = 0L;

	/**
	 * Stays -1 until the first status reply; when polling times out it keeps the last reply, 1,
	 * which selects the timeout message.
	 */
	private static int deploy_status = -1;

	/**
	 * initHttpClient replaces this with TD_LOGDIRECTORY when that variable is set, and it runs
	 * after initParams, so the variable wins over -logdirectory.
	 */
	private static String logDirectory = "." + File.separatorChar + "executionLogs";

	/**
	 * Shown in the status messages and used by printLiquibaseLog as the directory it scans.
	 */
	public static String extractedLogDir = "";

	/**
	 * When true, a final status of 0 or 666 also prints the liquibase log files.
	 */
	private static boolean printLiquibaseLog = false;

	/**
	 * main checks this before the parse result, so help is shown even though initParams stops
	 * parsing as soon as it meets the flag.
	 */
	private static boolean printHelpMessage = false;

	/**
	 * Of the five operation names, all but getDeployStatus post an archive and may poll.
	 */
	public static final String OPERATION_UPDATE = "update";

	public static final String OPERATION_GET_DEPLOY_STATUS = "getDeployStatus";

	public static final String OPERATION_TAG = "tag";

	public static final String OPERATION_ROLLBACK_TO_TAG = "rollbackToTag";

	public static final String OPERATION_ROLLBACK_LAST_CHANGESETS = "rollbackLastChangesets";

	/**
	 * Every option has a long and a short spelling; the switch in initParams matches them exactly
	 * and case-sensitively.
	 */
	public static final String PARAM_DIR = "-dir";

	public static final String PARAM_DIR_SHORT = "-d";

	public static final String PARAM_ZIP = "-zip";

	public static final String PARAM_ZIP_SHORT = "-z";

	public static final String PARAM_CHANGE_MASTER = "-masterfile";

	public static final String PARAM_CHANGE_MASTER_SHORT = "-m";

	public static final String PARAM_OPERATION = "-operation";

	public static final String PARAM_OPERATION_SHORT = "-o";

	public static final String PARAM_TAG = "-tag";

	public static final String PARAM_TAG_SHORT = "-t";

	public static final String PARAM_LAST_CHANGESETS = "-lastchangesets";

	public static final String PARAM_LAST_CHANGESETS_SHORT = "-l";

	public static final String PARAM_DEPLOY_ID = "-deployid";

	public static final String PARAM_DEPLOY_ID_SHORT = "-id";

	public static final String PARAM_HELP = "-help";

	public static final String PARAM_HELP_SHORT = "-h";

	public static final String PARAM_LOG_DIRECTORY = "-logdirectory";

	public static final String PARAM_LOG_DIRECTORY_SHORT = "-ld";

	public static final String PARAM_PRINT_LIQUIBASELOG = "-printLiquibaseLog";

	public static final String PARAM_PRINT_LIQUIBASELOG_SHORT = "-pl";

	/**
	 * The yes/no values of the flag options are compared case-insensitively.
	 */
	public static final String PARAM_PRINT_LIQUIBASELOG_VALUE_YES = "yes";

	public static final String PARAM_PRINT_LIQUIBASELOG_VALUE_NO = "no";

	public static final String PARAM_POLL_DEPLOY_STATUS = "-poll_deploy_status";

	public static final String PARAM_POLL_DEPLOY_STATUS_VALUE_YES = "yes";

	public static final String PARAM_POLL_DEPLOY_STATUS_VALUE_NO = "no";

	/**
	 * Given in minutes, unlike the retry interval, which is given in seconds.
	 */
	public static final String PARAM_POLL_DEPLOY_STATUS_TIMEOUT = "-poll_timeout";

	public static final String PARAM_POLL_DEPLOY_STATUS_RETRY_INTERVAL = "-poll_retry_interval";

	public static final String PARAM_IGNORE_SSLCERT = "-ignoreSSLCertValidation";

	public static final String PARAM_IGNORE_SSLCERT_SHORT = "-iSSL";

	public static final String PARAM_IGNORE_SSLCERT_VALUE_YES = "yes";

	public static final String PARAM_IGNORE_SSLCERT_VALUE_NO = "no";

	/**
	 * TD_LOGDIRECTORY is optional; the other three are mandatory in initHttpClient.
	 */
	public static final String ENV_LOGDIRECTORY = "TD_LOGDIRECTORY";

	public static final String ENV_BASEURL = "TD_BASEURL";

	public static final String ENV_USERNAME = "TD_USERNAME";

	public static final String ENV_PASSWORD = "TD_PASSWORD";

	/**
	 * Assigned only in initHttpClient; every operation method dereferences it, so they all have to
	 * run after it returned true.
	 */
	private static TDHttpClient httpClient = null;

	// Status codes: 0 success, 666 liquibase failure, 1 still running, 2 unexpected error
	public static void getDeployStatus()
	{

		// One request for the id given by -deployid, with no retry, unlike pollDeployStatus;
		// logDirectory is passed to the client along with the id.
		try {
			deploy_status = httpClient.getDeployStatus(logDirectory, deployId);
			if (deploy_status == 0) {
				System.out
						.println("Deployment Task(" + deployId + ") finished successfully! For more details check " + extractedLogDir);
				// The log is printed for both finished outcomes, success and liquibase failure,
				// but not for the running or error states.
				if (printLiquibaseLog) {
					printLiquibaseLog();
				}
			}
			else if (deploy_status == 666) {
				System.out
						.println("Deployment Task(" + deployId + ") liquibase execution failed! For more details check " + extractedLogDir);
				if (printLiquibaseLog) {
					printLiquibaseLog();
				}
			}
			else if (deploy_status == 1) {
				System.out
						.println("Deployment Task(" + deployId + ") is still running!");
			}
			else if (deploy_status == 2) {
				System.out.println("Deployment Task(" + deployId +  ") finished with unexpected error!");
			}
		}
		catch (IOException e) {
			// On an I/O failure, deploy_status keeps its previous value and only the message is
			// printed.
			System.out.println("Unexpected Error");
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Posts the archive and master file name as an update; on an I/O failure it stores -666 so
	 * that main reports no task was created instead of polling.
	 */
	public static void update()
	{
		try {
			deployId = httpClient.runUpdate(zipFile, changeMasterFile);
		} catch (IOException e) {
			System.err.println(e.getMessage());
			deployId = -666L;
		}
	}

	/**
	 * Works like update and also sends the tag, which initParams requires for this operation; -666
	 * again marks failure.
	 */
	public static void tag()
	{
		try {
			deployId = httpClient.runTag(zipFile, changeMasterFile, tag);
		} catch (IOException e) {
			System.err.println(e.getMessage());
			deployId = -666L;
		}
	}

	/**
	 * Works like tag: the archive, master file and tag go to the rollback-to-tag call, and -666
	 * marks an I/O failure.
	 */
	public static void rollbackToTag()
	{
		try {
			deployId = httpClient.runRollbackToTag(zipFile, changeMasterFile, tag);
		} catch (IOException e) {
			System.err.println(e.getMessage());
			deployId = -666L;
		}
	}

	/**
	 * Sends the count that initParams checked as positive; failures are handled as in the other
	 * modifying calls.
	 */
	public static void rollbackLastChangesets()
	{
		try {
			deployId = httpClient.runRollbackCount(zipFile, changeMasterFile, lastChangesets);
		} catch (IOException e) {
			System.err.println(e.getMessage());
			deployId = -666L;
		}
	}

	/**
	 * Requests the status again and again until the server returns a final value (0, 666 or 2) or
	 * the elapsed time exceeds poll_timeout_sec, sleeping poll_retry_interval_sec between requests
	 * and printing a dot for each wait. An IOException counts as status 2 and ends the loop. The
	 * deadline is checked only after a non-final reply, so with the defaults, 1800 s and 10 s,
	 * about 180 requests are made before the loop ends with status 1; poll_timeout_sec / 60 turns
	 * 1800 back into 30 minutes in the message. Other status values do not end the loop, and print
	 * no final message.
	 */
	public static void pollDeployStatus()
	{
		boolean finished = false;
		long startTs = System.currentTimeMillis();
		System.out.println("Start polling for deployment task (" + deployId + ")");
		while (!finished)
		{
			try {
				deploy_status = httpClient.getDeployStatus(logDirectory, deployId);
			} catch (IOException e) {
				System.err.println(e.getMessage());
				deploy_status = 2;
			}
			if (deploy_status == 0 || deploy_status == 666
					|| deploy_status == 2) {
				finished = true;
			}
			if (finished) {
				continue;
			}
			long diffTs = System.currentTimeMillis() - startTs;
			long diffSecs = diffTs / 1000;
			if (diffSecs > poll_timeout_sec) {
				break;
			}
			System.out.print(".");
			try {
				Thread.sleep(poll_retry_interval_sec * 1000);
			} catch (InterruptedException e) {}
		}
		System.out.println();
		if (deploy_status == 0) {
			System.out
					.println("Deployment Task(" + deployId + ") finished successfully!" + "For more details check " + extractedLogDir);
			if (printLiquibaseLog) {
				printLiquibaseLog();
			}
		}
		else if (deploy_status == 666) {
			System.out.println("Deployment Task(" + deployId + ") liquibase execution failed!" + "For more details check " + extractedLogDir);
			if (printLiquibaseLog) {
				printLiquibaseLog();
			}
		}
		else if (deploy_status == 1) {
			System.out.println("Deployment task (" + deployId + ") didn't finish for " + poll_timeout_sec / 60 + " minutes");
			System.out.println("Check deployment status later or open a snow ticket with SPM support.");
		}
		else if (deploy_status == 2) {
			System.out.println("Deployment Task(" + deployId +  ") finished with unexpected error!");
		}
	}

	/**
	 * Reads the optional log directory and the three mandatory environment variables, returning
	 * false with a message at the first one that is missing. It then builds the client, applies
	 * the certificate setting if requested, and returns the result of runStatus as a connectivity
	 * check. A security exception or an I/O exception also becomes false, which main reports as a
	 * failed connection.
	 */
	public static boolean initHttpClient()
	{
		String envLogDirectory = System.getenv(ENV_LOGDIRECTORY);
		if (envLogDirectory != null) {
			logDirectory = envLogDirectory;
		}
		baseUrl = System.getenv(ENV_BASEURL);
		if (baseUrl == null) {
			System.err.println("Environment variable " + ENV_BASEURL + " has not been provided");
			return false;
		}
		username = System.getenv(ENV_USERNAME);
		if (username == null) {
			System.err.println("Environment variable " + ENV_USERNAME + " has not been provided");
			return false;
		}
		password = System.getenv(ENV_PASSWORD);
		if (password == null) {
			System.err.println("Environment variable " + ENV_PASSWORD + " has not been provided");
			return false;
		}
		httpClient = new TDHttpClient(baseUrl, username, password);
		try {
			if (ignore_sslcert_validation == true) {
				httpClient.skipSSLCertificateValidation();
			}
			return httpClient.runStatus();
		}
		catch (GeneralSecurityException gse) {
			System.err.println("Error establishing http connection " + gse.getMessage());
			return false;
		}
		catch (IOException e) {
			System.err.println("Error establishing http connection " + e.getMessage());
			return false;
		}
	}

	/**
	 * Builds the usage text from the same constants that initParams matches, so a renamed option
	 * constant also shows up in the help; lines end in CRLF and the whole text is printed in one
	 * call.
	 */
	public static void printHelpMessage()
	{
		String helpMessage = "Usage: ./TDClient.sh <arguments>\r\n" + PARAM_HELP + "/" + PARAM_HELP_SHORT + " : prints this help message \r\n"
				+ PARAM_OPERATION + "/" + PARAM_OPERATION_SHORT + " : Operation to execute. Possible operation values: \r\n" + "\t"
				+ OPERATION_UPDATE + "\r\n" + "\t" + OPERATION_GET_DEPLOY_STATUS + "\r\n" + "\t" + OPERATION_TAG + "\r\n" + "\t"
				+ OPERATION_ROLLBACK_TO_TAG + "\r\n" + "\t" + OPERATION_ROLLBACK_LAST_CHANGESETS + "\r\n" + "\r\n" + PARAM_CHANGE_MASTER + "/"
				+ PARAM_CHANGE_MASTER_SHORT + " : change log master xml file.\r\n" + PARAM_DIR + "/" + PARAM_DIR_SHORT
				+ " : directory which contains the full change log.A zip archive will be created out of this directory and will be posted to the server.\r\n"
				+ PARAM_ZIP + "/" + PARAM_ZIP_SHORT
				+ " : a zip file which contains the full change log.This archive will be posted to the server.\r\n" + "Operations "
				+ OPERATION_UPDATE + "/" + OPERATION_TAG + "/" + OPERATION_ROLLBACK_TO_TAG + "/" + OPERATION_ROLLBACK_LAST_CHANGESETS
				+ " require either one zip or dir parameter to be provided\r\n" + PARAM_TAG + "/" + PARAM_TAG_SHORT
				+ " : parameter tag required for operation \"Tag\" or \"Rollback To Tag\" \r\n" + PARAM_LAST_CHANGESETS + "/"
				+ PARAM_LAST_CHANGESETS_SHORT + " : parameter last changesets required for \"Rollback last changesets\"\r\n" + PARAM_DEPLOY_ID
				+ "/" + PARAM_DEPLOY_ID_SHORT + " : parameter deployment id required for operation \"Get deployment status\" \r\n" + " \r\n"
				+ "By default the modification operations (" + OPERATION_UPDATE + "/" + OPERATION_TAG + "/" + OPERATION_ROLLBACK_TO_TAG + "/"
				+ OPERATION_ROLLBACK_LAST_CHANGESETS + ") will post the zip archive and then start polling for 30"
				+ " minutes for the results of the operation \r\n" + "Additional parameters to control this :\r\n" + PARAM_LOG_DIRECTORY + "/"
				+ PARAM_LOG_DIRECTORY_SHORT + " : this directory will be used to download and extract the execution logs for end user detail analysis "
				+ "If not explicitly provided the parameter uses the value ./executionLogs Instead of explicitly providing this parameter, "
				+ "an environment variable " + ENV_LOGDIRECTORY + " can be bound\r\n"
				+ PARAM_PRINT_LIQUIBASELOG + "/" + PARAM_PRINT_LIQUIBASELOG_SHORT
				+ " : Possible values Yes/No. Default No. If parameter is enabled, it will print the liquibase execution log on the console for all deployment tasks.\r\n"
				+ PARAM_POLL_DEPLOY_STATUS + " : Possible values Yes/No.Default Yes. If value No is provided then modify operation(" + OPERATION_UPDATE
				+ "/" + OPERATION_TAG + "/" + OPERATION_ROLLBACK_TO_TAG + "/" + OPERATION_ROLLBACK_LAST_CHANGESETS
				+ ") will not poll for the result and will print only the <deploy id>.\r\n" + "\r\n" + PARAM_POLL_DEPLOY_STATUS_TIMEOUT
				+ " : Number of minutes allowed for polling of the deployment task.Default 30 minutes.\r\n"
				+ PARAM_POLL_DEPLOY_STATUS_RETRY_INTERVAL + " : Number of seconds to retry polling until success/failure result.Default 10 seconds.\r\n"
				+ PARAM_IGNORE_SSLCERT + "/" + PARAM_IGNORE_SSLCERT_SHORT + " : Possible values Yes/No.Default No."
				+ "If set to Yes ignores SSL Certificate validation when establishing an https connection.\r\n" + "\r\n" + "Example: \r\n"
				+ "./TDClient.sh -o update -m changeLogMaster.xml -d /usr/local/changelog \r\n"
				+ "Creates a zip archive from directory /usr/local/changelog (this directory must contain the master file changeLogMaster.xml) and will invoke operation UPDATE \r\n"
				+ "./TDClient.sh -o update -m changeLogMaster.xml -z /usr/local/changelog.zip  \r\n"
				+ "Invokes operation UPDATE with the zip archive (this zip file must contain the master file changeLogMaster.xml) \r\n"
				+ "./TDClient.sh -o getDeployStatus -id 278\r\n" + "Checks the status of deployment task 278.\r\n"
				+ "./TDClient.sh -o tag -t STABLE_VERSION_13 -m changeLogMaster.xml -d /usr/local/changelog \r\n"
				+ "Creates an archive and invokes operation TAG to tag the EXT schema state to STABLE_VERSION_1 \r\n"
				+ "./TDClient.sh -o rollbackToTag -t STABLE_VERSION_13 -m changeLogMaster.xml -d /usr/local/changelog \r\n"
				+ "Creates an archive and invokes operation ROLLBACKTOTAG to rollback to tag STABLE_VERSION_1 \r\n"
				+ "./TDClient.sh -o rollbackLastChangesets -l 3 -m changeLogMaster.xml -d /usr/local/changelog \r\n"
				+ "Creates an archive and invokes operation ROLLBACKLASTCHANGESETS to rollback the 3 latest changesets \r\n";
		System.out.println(helpMessage);
	}

	/**
	 * Reads the arguments as strict option/value pairs, stepping by two, and stores each value in
	 * its static field; it then checks the rules that span several options and returns false after
	 * printing the first problem. Help as the first argument is matched case-insensitively and
	 * needs no value. Later help flags go through the case-sensitive switch, and the pair check
	 * runs first, so they still need a value. Example: "-o tag -t v1 -z c.zip" passes, while "-o
	 * tag -z c.zip" fails for the missing tag. When an option repeats, its last value is kept.
	 */
	private static boolean initParams(String[] args)
	{
		if ((args == null) || (args.length == 0)) {
			return false;
		}
		if ((args[0].equalsIgnoreCase(PARAM_HELP) || (args[0].equalsIgnoreCase(PARAM_HELP_SHORT)))) {
			printHelpMessage = true;
			return true;
		}
		for (int i = 0; i < args.length; i += 2) {
			// An option left without a value at the end, such as a trailing "-o", is rejected here
			// before the switch reads args[i + 1].
			if ((args.length <= i + 1) || (args[i + 1] == null)) {
				System.err.println("Value for parameter " + args[i] + " has not been provided!");
				return false;
			}
			switch (args[i]) {
				case PARAM_HELP:
				case PARAM_HELP_SHORT:
					printHelpMessage = true;
					return true;
				case PARAM_OPERATION:
				case PARAM_OPERATION_SHORT:
					operation = args[i + 1];
					// The operation name is checked at once, so an unknown value fails before the
					// checks on mandatory options below.
					if ((operation == null) || ((!operation.equalsIgnoreCase(OPERATION_UPDATE)) && (!operation.equalsIgnoreCase(OPERATION_GET_DEPLOY_STATUS))
							&& (!operation.equalsIgnoreCase(OPERATION_TAG)) && (!operation.equalsIgnoreCase(OPERATION_ROLLBACK_TO_TAG))
							&& (!operation.equalsIgnoreCase(OPERATION_ROLLBACK_LAST_CHANGESETS)))) {
						System.err.println("Unknown operation parameter " + operation);
						return false;
					}
					break;
				case PARAM_DIR:
				case PARAM_DIR_SHORT:
					directory = args[i + 1];
					break;
				case PARAM_ZIP:
				case PARAM_ZIP_SHORT:
					zip = args[i + 1];
					break;
				case PARAM_CHANGE_MASTER:
				case PARAM_CHANGE_MASTER_SHORT:
					changeMasterFile = args[i + 1];
					break;
				case PARAM_TAG:
				case PARAM_TAG_SHORT:
					tag = args[i + 1];
					break;
				case PARAM_LAST_CHANGESETS:
				case PARAM_LAST_CHANGESETS_SHORT:
					try {
						// Only parse errors are caught here; the sign is checked after the loop,
						// and only for rollbackLastChangesets.
						lastChangesets = Integer.parseInt(args[i + 1]);
					}
					catch (NumberFormatException pe) {
						System.err.println("Parameter " + args[i] + " requires value a valid number");
						return false;
					}
					break;
				case PARAM_DEPLOY_ID:
				case PARAM_DEPLOY_ID_SHORT:
					try {
						deployId = Long.parseLong(args[i + 1]);
					}
					catch (NumberFormatException pe) {
						System.err.println("Parameter " + args[i] + " requires value a valid number");
						return false;
					}
					break;
				case PARAM_LOG_DIRECTORY:
				case PARAM_LOG_DIRECTORY_SHORT:
					logDirectory = args[i + 1];
					break;
				case PARAM_PRINT_LIQUIBASELOG:
				case PARAM_PRINT_LIQUIBASELOG_SHORT:
					// Each valid value breaks out of the switch, so reaching the message below
					// means the value was neither yes nor no.
					if (args[i + 1].equalsIgnoreCase(PARAM_PRINT_LIQUIBASELOG_VALUE_YES)) {
						printLiquibaseLog = true;
						break;
					}
					if (args[i + 1].equalsIgnoreCase(PARAM_PRINT_LIQUIBASELOG_VALUE_NO)) {
						printLiquibaseLog = false;
						break;
					}
					System.out.println("Parameter " + PARAM_PRINT_LIQUIBASELOG + "/" + PARAM_PRINT_LIQUIBASELOG_SHORT + " allows value only "
							+ PARAM_PRINT_LIQUIBASELOG_VALUE_YES + " or " + PARAM_PRINT_LIQUIBASELOG_VALUE_NO + "!");
					return false;
				case PARAM_POLL_DEPLOY_STATUS:
					if (args[i + 1].equalsIgnoreCase(PARAM_POLL_DEPLOY_STATUS_VALUE_YES)) {
						poll_deploy_status_enabled = true;
					} else {
						if (args[i + 1].equalsIgnoreCase(PARAM_POLL_DEPLOY_STATUS_VALUE_NO)) {
							poll_deploy_status_enabled = false;
						} else {
							System.out.println(
									"Parameter " + PARAM_POLL_DEPLOY_STATUS + " allows value only " + PARAM_POLL_DEPLOY_STATUS_VALUE_YES + " or " + PARAM_POLL_DEPLOY_STATUS_VALUE_NO + "!");
							return false;
						}
					}
					break;
				case PARAM_POLL_DEPLOY_STATUS_TIMEOUT:
					try {
						// Minutes are converted to seconds before the range check, so 30 becomes
						// 1800 and the accepted input is 5 to 1440.
						poll_timeout_sec = Integer.parseInt(args[i + 1]) * 60;
					}
					catch (NumberFormatException pe) {
						System.err.println("Parameter " + args[i] + " requires a valid number");
						return false;
					}
					// bounds are in seconds: 5 minutes to 1 day
					if ((poll_timeout_sec < 5 * 60) || (poll_timeout_sec > 86400)) {
						System.err.println("Parameter " + args[i] + " requires a valid number between 5 and 1440 (min 5 minutes, max 1 day)");
						return false;
					}
					break;
				case PARAM_POLL_DEPLOY_STATUS_RETRY_INTERVAL:
					try {
						poll_retry_interval_sec = Integer.parseInt(args[i + 1]);
					}
					catch (NumberFormatException pe) {
						System.err.println("Parameter " + args[i] + " requires a valid number");
						return false;
					}
					// This value is already in seconds, so it is range-checked without conversion,
					// 10 to 3600 inclusive.
					if ((poll_retry_interval_sec < 10) || (poll_retry_interval_sec > 3600)) {
						System.err.println("Parameter " + args[i] + " requires a valid number between 10 and 3600 (min 10 seconds, max 1 hour)");
						return false;
					}
					break;
				case PARAM_IGNORE_SSLCERT:
				case PARAM_IGNORE_SSLCERT_SHORT:
					if (args[i + 1].equalsIgnoreCase(PARAM_IGNORE_SSLCERT_VALUE_YES)) {
						ignore_sslcert_validation = true;
					} else {
						if (args[i + 1].equalsIgnoreCase(PARAM_IGNORE_SSLCERT_VALUE_NO)) {
							ignore_sslcert_validation = false;
						} else {
							System.out
									.println("Parameter " + PARAM_IGNORE_SSLCERT + "/" + PARAM_IGNORE_SSLCERT_SHORT + " allows value only " + PARAM_IGNORE_SSLCERT_VALUE_YES + " or " + PARAM_IGNORE_SSLCERT_VALUE_NO + "!");
							return false;
						}
					}
					break;
				// Any token in an option position that is not an exact known spelling ends
				// parsing, including a stray value that shifted the pairing.
				default:
					System.err.println("Unknown parameter " + args[i]);
					return false;
			}
		}
		// These checks run only after every pair has been read, so the options can come in any
		// order.
		if (operation == null) {
			System.err.println("Mandatory parameter " + PARAM_OPERATION + "/" + PARAM_OPERATION_SHORT + " was not provided!");
			return false;
		}
		if ((operation.equalsIgnoreCase(OPERATION_UPDATE)) || (operation.equalsIgnoreCase(OPERATION_TAG))
				|| (operation.equalsIgnoreCase(OPERATION_ROLLBACK_TO_TAG)) || (operation.equalsIgnoreCase(OPERATION_ROLLBACK_LAST_CHANGESETS))) {
			if ((directory == null) && (zip == null)) {
				System.err.println("Operation " + operation + " requires either parameter " + PARAM_DIR + " (changelog directory)" + " or parameter " + PARAM_ZIP + " (zip archive)");
				return false;
			}
			if ((directory != null) && (zip != null)) {
				System.err.println("Operation " + operation + " allows input of only one of the parameters " + PARAM_DIR + " (changelog directory)"
						+ " or parameter " + PARAM_ZIP + " (zip archive)");
				return false;
			}
		}
		if (((operation.equalsIgnoreCase(OPERATION_TAG)) || (operation.equalsIgnoreCase(OPERATION_ROLLBACK_TO_TAG))) && (tag == null)) {
			System.err.println("Operation " + operation + " requires a mandatory parameter " + PARAM_TAG);
			return false;
		}
		// The default 0 counts as not given, so the count has to be at least 1.
		if ((operation.equalsIgnoreCase(OPERATION_ROLLBACK_LAST_CHANGESETS)) && (lastChangesets <= 0)) {
			System.err.println("Operation " + operation + " requires a mandatory non negative parameter " + PARAM_LAST_CHANGESETS);
			return false;
		}
		// getDeployStatus needs a positive id; the default 0 counts as missing.
		if ((operation.equalsIgnoreCase(OPERATION_GET_DEPLOY_STATUS)) && (deployId <= 0L)) {
			System.err.println("Operation " + operation + " requires a mandatory non negative parameter " + PARAM_DEPLOY_ID);
			return false;
		}
		return true;
	}

	/**
	 * Scans extractedLogDir, not logDirectory, for files whose names start with liquibaseLogs, and
	 * copies each one line by line to standard output between separator lines. Files come in
	 * whatever order listFiles returns, which is not fixed. A read error on one file prints its
	 * message, and the loop goes on with the next file.
	 */
	public static void printLiquibaseLog()
	{
		File executionLogDirFile = new File(extractedLogDir);
		for (File childFile : executionLogDirFile.listFiles()) {
			if (childFile.getName().startsWith("liquibaseLogs")) {
				System.out.println("------------------LIQUIBASE LOG DETAILS------------------------");
				try (BufferedReader br = new BufferedReader(new FileReader(childFile))) {
					String line = br.readLine();
					while (line != null) {
						System.out.println(line);
						line = br.readLine();
					}
				}
				catch (IOException e) {
					System.err.println(e.getMessage());
				}
				System.out.println("---------------------------------------------------------------");
			}
		}
	}

	/**
	 * With no arguments it prints the help and returns; otherwise it parses, connects, prepares
	 * the archive, runs the operation and, for modifying operations, reports the id and optionally
	 * polls.
	 */
	public static void main(String[] args)
	{
		if ((args == null) || (args.length == 0)) {
			printHelpMessage();
			return;
		}
		boolean successfulInitialization = initParams(args);
		// Help is checked before the parse result, because initParams returns true as soon as it
		// meets the flag and leaves the rest unparsed.
		if (printHelpMessage) {
			printHelpMessage();
			return;
		}
		if (!successfulInitialization) {
			return;
		}
		boolean httpClientEstablished = initHttpClient();
		if (!httpClientEstablished) {
			System.err.println("Could not establish http connection!");
			return;
		}
		// Only the four modifying operations need an archive: a directory is zipped into a new
		// file, and a zip path is used as given.
		if ((operation
				.equalsIgnoreCase(OPERATION_UPDATE)) || (operation.equalsIgnoreCase(OPERATION_TAG)) || (operation.equalsIgnoreCase(OPERATION_ROLLBACK_TO_TAG)) || (operation.equalsIgnoreCase(OPERATION_ROLLBACK_LAST_CHANGESETS))) {
			if (directory != null) {
				try {
					// ZipUtility receives the master file name along with the directory; an I/O
					// failure here ends the run before any server call.
					zipFile = ZipUtility.createZipArchive(directory, changeMasterFile);
					System.out.println("Archive " + zipFile.getName() + " created successfully.");
				}
				catch (IOException e) {
					System.err.println(e.getMessage());
					return;
				}
			} else if (zip != null) {
				zipFile = new File(zip);
			}
		}
		if (operation.equalsIgnoreCase(OPERATION_UPDATE)) {
			update();
		} else if (operation.equalsIgnoreCase(OPERATION_TAG)) {
			tag();
		} else if (operation.equalsIgnoreCase(OPERATION_ROLLBACK_TO_TAG)) {
			rollbackToTag();
		} else if (operation.equalsIgnoreCase(OPERATION_ROLLBACK_LAST_CHANGESETS)) {
			rollbackLastChangesets();
		} else if (operation.equalsIgnoreCase(OPERATION_GET_DEPLOY_STATUS)) {
			getDeployStatus();
		}
		// Only an archive built from a directory is deleted; a zip supplied by the user is left in
		// place. The deletion happens once the server call has returned, whatever its result.
		if (directory != null && zipFile != null) {
			zipFile.delete();
		}
		if ((operation
				.equalsIgnoreCase(OPERATION_UPDATE)) || (operation.equalsIgnoreCase(OPERATION_TAG)) || (operation.equalsIgnoreCase(OPERATION_ROLLBACK_TO_TAG)) || (operation.equalsIgnoreCase(OPERATION_ROLLBACK_LAST_CHANGESETS))) {
			// -666 is the value the operation methods store when the post throws; getDeployStatus
			// never reaches this block, since it is not a modifying operation.
			if (deployId == -666L) {
				System.err.println("Touchless Deployment failed!" + " Deployment Task was not created!");
				return;
			}
			System.out.println("Touchless Deployment posted successfully! Deployment task (" + deployId + ") was created.");
			// Without polling, the run ends after printing the id, which can later be passed to
			// getDeployStatus through -deployid.
			if (poll_deploy_status_enabled) {
				pollDeployStatus();
			}
		}
	}
}
