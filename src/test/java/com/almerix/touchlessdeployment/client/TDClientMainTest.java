/*
 * Runs the client's main in separate JVMs against a deployment server started inside this test JVM
 * on a free port, then checks the printed output, the files written and the tables in a shared
 * in-memory H2 database. The ordered tests build on each other's effects: test 2 creates task 1
 * and tables CUSTOMER and ITEMS, test 3 tags V1, test 4 adds ORDERS and leaves the zip in a static
 * field, and tests 5 to 8 reuse that zip and database state. Running them singly or out of order
 * breaks these assumptions.
 */
package com.almerix.touchlessdeployment.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import deployserver.DeploymentServerStub;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs TDClientMain in a new JVM for each invocation, as TDClient.sh does, against the stand-in
 * deployment server from stubs/. The jobs run in order on one database: update, tag, update,
 * rollback to the tag, roll back the last changeset.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TDClientMainTest {

	/**
	 * The database is named, in memory and kept open with DB_CLOSE_DELAY=-1, so the server running
	 * in this JVM and count() see the same data between connections.
	 */
	private static final String JDBC_URL = "jdbc:h2:mem:tdclienttest;DB_CLOSE_DELAY=-1";

	/**
	 * The folder is static, so every test shares it; run uses it as the client's working
	 * directory, which places ./executionLogs inside it.
	 */
	@TempDir
	static Path work;

	private static HttpServer server;

	/**
	 * These are the base TD_ variables for run; tests that change one first copy the map.
	 */
	private static final Map<String, String> env = new HashMap<>();

	private static Path changelog;

	/**
	 * This is set in test 4 and reused by tests 5, 6 and 8, which is one reason the order
	 * annotations matter.
	 */
	private static File zip;

	@BeforeAll
	static void startServer() throws Exception
	{
		// Port 0 picks a free port, and the null keystore and password make the server plain HTTP.
		server = DeploymentServerStub.start(0, "deployer", "secret", JDBC_URL, null, null);
		env.put("TD_BASEURL", "http://127.0.0.1:" + server.getAddress().getPort());
		env.put("TD_USERNAME", "deployer");
		env.put("TD_PASSWORD", "secret");
		changelog = work.resolve("changelog");
		// The master changelog includes more/items.xml relative to itself.
		writeChangeLog(changelog, createTable(1, "CUSTOMER") + "<include file=\"more/items.xml\" relativeToChangelogFile=\"true\"/>");
		writeChangeLog(changelog.resolve("more"), createTable(2, "ITEMS"));
		// writeChangeLog always names its file changeLogMaster.xml, so the nested one is renamed
		// to match the include.
		Files.move(changelog.resolve("more/changeLogMaster.xml"), changelog.resolve("more/items.xml"));
	}

	@AfterAll
	static void stopServer()
	{
		server.stop(0);
	}

	@Test
	@Order(1)
	void usageNeedsNoServer() throws Exception
	{
		// Each of no arguments, -h and -help runs with no environment at all; the absence of any
		// "has not been provided" text shows that usage is printed before the environment is
		// checked.
		for (String[] args : new String[][] { {}, { "-h" }, { "-help" } }) {
			String out = run(Map.of(), args);
			assertTrue(out.startsWith("Usage: ./TDClient.sh <arguments>"), out);
			assertFalse(out.contains("has not been provided"), out);
		}
	}

	@Test
	@Order(2)
	void updateFromDirectory() throws Exception
	{
		String out = run(env, "-o", "update", "-m", "changeLogMaster.xml", "-d", changelog.toString());
		// The expected task id (1) holds only because this is the first task the server sees.
		assertTrue(out.matches("(?s)Archive (changelog\\d+\\.zip) created successfully.*Deployment task \\(1\\) was created.*"
				+ "finished successfully!For more details check ./executionLogs/deployTask1\\s*"), out);
		assertTrue(tableExists("CUSTOMER") && tableExists("ITEMS"));
		assertTrue(Files.isRegularFile(work.resolve("executionLogs/deployTask1/liquibaseLogs.txt")));
		// "Archive " is 8 characters, so the substring is the temporary archive name, for example
		// changelog123.zip, which the client must have deleted from the temp folder.
		String archive = out.substring(8, out.indexOf(" created"));
		assertFalse(new File(System.getProperty("java.io.tmpdir"), archive).exists());

		Files.createDirectories(work.resolve("empty"));
		// An existing folder without the master file is refused by ZipUtility before any task is
		// created.
		out = run(env, "-o", "update", "-m", "changeLogMaster.xml", "-d", work.resolve("empty").toString());
		assertTrue(out.contains("does not contain the master file changeLogMaster.xml"), out);
		assertFalse(out.contains("was created"), out);
	}

	@Test
	@Order(3)
	void tag() throws Exception
	{
		String out = run(env, "-o", "tag", "-t", "V1", "-m", "changeLogMaster.xml", "-d", changelog.toString());
		assertTrue(out.contains("finished successfully!"), out);
		// Liquibase writes the tag into the TAG column of DATABASECHANGELOG; exactly one row
		// carries V1.
		assertTrue(count("SELECT COUNT(*) FROM DATABASECHANGELOG WHERE TAG = ?", "V1") == 1);
	}

	@Test
	@Order(4)
	void updateFromZip() throws Exception
	{
		// This adds changeset 3 (ORDERS) after the two already applied, so the update from the zip
		// runs only that new changeset.
		writeChangeLog(changelog, createTable(1, "CUSTOMER") + "<include file=\"more/items.xml\" relativeToChangelogFile=\"true\"/>"
				+ createTable(3, "ORDERS"));
		zip = ZipUtility.createZipArchive(changelog.toString(), "changeLogMaster.xml");
		String out = run(env, "-o", "update", "-m", "changeLogMaster.xml", "-z", zip.toString());
		assertTrue(out.contains("finished successfully!"), out);
		assertTrue(tableExists("ORDERS"));
		// The zip still existing shows the client deletes only archives it built itself, not one
		// passed with -z.
		assertTrue(zip.isFile());

		// Reading the missing file fails before posting, so the client reports that no task was
		// created.
		out = run(env, "-o", "update", "-m", "changeLogMaster.xml", "-z", work.resolve("missing.zip").toString());
		assertTrue(out.contains("Touchless Deployment failed! Deployment Task was not created!"), out);
	}

	@Test
	@Order(5)
	void rollbackToTag() throws Exception
	{
		// V1 was tagged after changesets 1 and 2, so rolling back to it drops only ORDERS.
		String out = run(env, "-o", "rollbackToTag", "-t", "V1", "-m", "changeLogMaster.xml", "-z", zip.toString());
		assertTrue(out.contains("finished successfully!"), out);
		assertFalse(tableExists("ORDERS"));
		assertTrue(tableExists("ITEMS"));

		// An unknown tag makes Liquibase fail, which the client reports as a Liquibase failure
		// (status 666).
		out = run(env, "-o", "rollbackToTag", "-t", "UNKNOWN", "-m", "changeLogMaster.xml", "-z", zip.toString());
		assertTrue(out.contains("liquibase execution failed!"), out);
	}

	@Test
	@Order(6)
	void rollbackLastChangesets() throws Exception
	{
		// After test 5 the last applied changeset is 2 (ITEMS), so rolling back one removes ITEMS
		// and keeps CUSTOMER.
		String out = run(env, "-o", "rollbackLastChangesets", "-l", "1", "-m", "changeLogMaster.xml", "-z", zip.toString());
		assertTrue(out.contains("finished successfully!"), out);
		assertFalse(tableExists("ITEMS"));
		assertTrue(tableExists("CUSTOMER"));
	}

	@Test
	@Order(7)
	void deployStatusDownloadsLogs() throws Exception
	{
		Map<String, String> logEnv = new HashMap<>(env);
		logEnv.put("TD_LOGDIRECTORY", work.resolve("envLogs").toString());
		// Both TD_LOGDIRECTORY and -ld are given; the assertions expect logs under envLogs and no
		// argLogs folder, so the environment variable takes precedence.
		String out = run(logEnv, "-o", "getDeployStatus", "-id", "1", "-pl", "yes", "-ld", work.resolve("argLogs").toString());
		assertTrue(out.contains("Deployment Task(1) finished successfully! For more details check " + work.resolve("envLogs/deployTask1")), out);
		// This matches the exact dash counts of the log frame and a Liquibase line naming
		// changeset 1 from test 2.
		assertTrue(out.matches("(?s).*-{18}LIQUIBASE LOG DETAILS-{24}.*ChangeSet changeLogMaster.xml::1::test ran successfully.*-{63}\\s*"), out);
		assertFalse(Files.exists(work.resolve("argLogs")));

		// Id 999 was never created, so the server answers 404 and the client prints an
		// unexpected-error message.
		out = run(env, "-o", "getDeployStatus", "-id", "999");
		assertTrue(out.contains("Unexpected Error"), out);
	}

	@Test
	@Order(8)
	void postWithoutPolling() throws Exception
	{
		// The poll values sit at the lowest allowed bounds, 5 and 10, which must be accepted.
		String out = run(env, "-o", "tag", "-t", "V2", "-m", "changeLogMaster.xml", "-z", zip.toString(), "-poll_deploy_status", "no",
				"-poll_timeout", "5", "-poll_retry_interval", "10");
		// Polling is off, so the output must end right after the creation line.
		assertTrue(out.matches("(?s).*Deployment task \\(\\d+\\) was created.\\s*"), out);
	}

	@Test
	@Order(9)
	void httpsWithSelfSignedCertificate() throws Exception
	{
		String keystore = work.resolve("stub.p12").toString();
		new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keystore, "-storepass", "changeit").inheritIO().start().waitFor();
		// A separate database lets the HTTPS run apply the changelog from scratch without touching
		// the shared one.
		HttpServer https = DeploymentServerStub.start(0, "deployer", "secret", "jdbc:h2:mem:tdhttpstest;DB_CLOSE_DELAY=-1", keystore, "changeit");
		try {
			Map<String, String> httpsEnv = new HashMap<>(env);
			httpsEnv.put("TD_BASEURL", "https://127.0.0.1:" + https.getAddress().getPort());
			String out = run(httpsEnv, "-o", "update", "-m", "changeLogMaster.xml", "-d", changelog.toString(), "-iSSL", "yes");
			assertTrue(out.contains("finished successfully!"), out);
			out = run(httpsEnv, "-o", "update", "-m", "changeLogMaster.xml", "-d", changelog.toString());
			// Without -iSSL the self-signed certificate is rejected and the client reports no
			// connection.
			assertTrue(out.contains("Could not establish http connection!"), out);
		}
		finally {
			https.stop(0);
		}
	}

	@Test
	@Order(10)
	void serverAndCredentialsFromEnvironment() throws Exception
	{
		// Each of the three variables is removed in turn while the other two stay set.
		for (String name : new String[] { "TD_BASEURL", "TD_USERNAME", "TD_PASSWORD" }) {
			Map<String, String> partial = new HashMap<>(env);
			partial.remove(name);
			String out = run(partial, "-o", "getDeployStatus", "-id", "1");
			assertTrue(out.contains("Environment variable " + name + " has not been provided"), out);
		}
		Map<String, String> wrong = new HashMap<>(env);
		wrong.put("TD_PASSWORD", "wrong");
		String out = run(wrong, "-o", "getDeployStatus", "-id", "1");
		// The server's Basic authenticator rejects the password with 401, and the client prints
		// that code.
		assertTrue(out.contains("401") && out.contains("Could not establish http connection!"), out);
	}

	@Test
	@Order(11)
	void liquibaseFailureShowsItsLog() throws Exception
	{
		Path bad = work.resolve("bad");
		// The invalid SQL makes Liquibase fail; with -pl yes the printed log must include the
		// failing statement.
		writeChangeLog(bad, "<changeSet id=\"bad\" author=\"test\"><sql>CREATE TABLEX BROKEN</sql></changeSet>");
		String out = run(env, "-o", "update", "-m", "changeLogMaster.xml", "-d", bad.toString(), "-pl", "yes");
		assertTrue(out.matches("(?s).*liquibase execution failed!.*LIQUIBASE LOG DETAILS.*CREATE TABLEX BROKEN.*"), out);
	}

	@Test
	void initParamsRefusesEachMistake() throws Exception
	{
		String[][] cases = {
				{ "Unknown operation parameter deploy", "-o", "deploy" },
				{ "Unknown parameter -x", "-x", "1" },
				{ "Value for parameter -o has not been provided!", "-o" },
				{ "Mandatory parameter -operation/-o was not provided!", "-m", "changeLogMaster.xml" },
				{ "requires either parameter -dir (changelog directory) or parameter -zip", "-o", "update" },
				{ "allows input of only one of the parameters -dir", "-o", "update", "-d", "a", "-z", "b" },
				{ "Operation tag requires a mandatory parameter -tag", "-o", "tag", "-z", "b" },
				{ "Operation rollbackToTag requires a mandatory parameter -tag", "-o", "rollbackToTag", "-z", "b" },
				{ "requires a mandatory non negative parameter -lastchangesets", "-o", "rollbackLastChangesets", "-z", "b" },
				{ "requires a mandatory non negative parameter -lastchangesets", "-o", "rollbackLastChangesets", "-z", "b", "-l", "0" },
				{ "Parameter -l requires value a valid number", "-o", "rollbackLastChangesets", "-z", "b", "-l", "x" },
				{ "requires a mandatory non negative parameter -deployid", "-o", "getDeployStatus" },
				{ "Parameter -id requires value a valid number", "-o", "getDeployStatus", "-id", "x" },
				{ "-printLiquibaseLog/-pl allows value only yes or no!", "-pl", "maybe" },
				{ "-poll_deploy_status allows value only yes or no!", "-poll_deploy_status", "maybe" },
				{ "-ignoreSSLCertValidation/-iSSL allows value only yes or no!", "-iSSL", "maybe" },
				{ "-poll_timeout requires a valid number between 5 and 1440", "-poll_timeout", "4" },
				{ "-poll_timeout requires a valid number between 5 and 1440", "-poll_timeout", "1441" },
				{ "-poll_retry_interval requires a valid number between 10 and 3600", "-poll_retry_interval", "9" },
				{ "-poll_retry_interval requires a valid number between 10 and 3600", "-poll_retry_interval", "3601" },
		};
		for (String[] refused : cases) {
			// The first element of each case is the expected message, and the rest are the
			// arguments.
			String out = run(env, List.of(refused).subList(1, refused.length).toArray(new String[0]));
			assertTrue(out.contains(refused[0]), out);
			// Output that never mentions Deployment shows each mistake was refused before any task
			// step.
			assertFalse(out.contains("Deployment"), out);
		}
	}

	private static String createTable(int id, String table)
	{
		// Author "test" and the numeric id produce the "changeLogMaster.xml::1::test" identifier
		// that test 7 looks for in the log.
		return "<changeSet id=\"" + id + "\" author=\"test\"><createTable tableName=\"" + table + "\"><column name=\"ID\" type=\"int\"/></createTable></changeSet>";
	}

	private static void writeChangeLog(Path directory, String changeSets) throws Exception
	{
		Files.createDirectories(directory);
		Files.writeString(directory.resolve("changeLogMaster.xml"), "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog"
				+ " http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd\">" + changeSets + "</databaseChangeLog>");
	}

	private static boolean tableExists(String table) throws Exception
	{
		// H2 stores unquoted table names in upper case, so callers pass names such as CUSTOMER in
		// upper case.
		return count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?", table) == 1;
	}

	private static int count(String sql, String value) throws Exception
	{
		// Each query opens a new connection; the data survives between them only because of
		// DB_CLOSE_DELAY=-1.
		try (Connection connection = DriverManager.getConnection(JDBC_URL); PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, value);
			try (ResultSet result = statement.executeQuery()) {
				// COUNT(*) always yields exactly one row, even when it counts zero.
				result.next();
				return result.getInt(1);
			}
		}
	}

	/**
	 * Runs the client's main in a new JVM in the work folder, with environment's TD_ variables only,
	 * and returns what it printed on stdout and stderr.
	 */
	private static String run(Map<String, String> environment, String... args) throws Exception
	{
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				Path.of("target", "classes").toAbsolutePath().toString(), TDClientMain.class.getName()));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true);
		// Inherited TD_ variables are removed first, so the given map is the client's only source
		// for them.
		builder.environment().keySet().removeIf(name -> name.startsWith("TD_"));
		builder.environment().putAll(environment);
		Process process = builder.start();
		// All output is read before waitFor, so a full pipe cannot block the child while this
		// thread waits.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return out;
	}
}
