/*
 * Stand-in for the deployment server, for trying and testing the client; not the real server.
 * It serves the client's HTTP API on 127.0.0.1 and hands each posted changelog to Liquibase,
 * which applies it for real to an H2 (or any JDBC) database.
 */
package deployserver;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.exception.LiquibaseException;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.ui.LoggerUIService;

public class DeploymentServerStub {

	private static final Logger liquibaseLogger = Logger.getLogger("liquibase");

	private final String jdbcUrl;

	private final Path workDirectory;

	private final AtomicLong lastTaskId = new AtomicLong();

	/**
	 * Task id to status: 1 running, 0 done, 666 Liquibase failed, 2 any other error.
	 */
	private final Map<Long, Integer> statuses = new ConcurrentHashMap<>();

	/**
	 * One task at a time in this JVM, as the Liquibase logger is shared, so each task's Liquibase
	 * log holds only its own lines.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	private DeploymentServerStub(String jdbcUrl) throws IOException
	{
		this.jdbcUrl = jdbcUrl;
		this.workDirectory = Files.createTempDirectory("deployserver");
	}

	/**
	 * Arguments: port user password [jdbcUrl [keystore storePassword]].
	 */
	public static void main(String[] args) throws Exception
	{
		start(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : "jdbc:h2:mem:ext;DB_CLOSE_DELAY=-1",
				args.length > 5 ? args[4] : null, args.length > 5 ? args[5] : null);
		System.out.println("Deployment server stand-in listening on 127.0.0.1:" + args[0]);
	}

	/**
	 * Serves HTTPS with the keystore's key when keystore is not null, plain HTTP otherwise. Port 0
	 * takes a free port.
	 */
	public static HttpServer start(int port, String user, String password, String jdbcUrl, String keystore, String storePassword)
			throws Exception
	{
		System.setProperty("liquibase.analytics.enabled", "false");
		liquibaseLogger.setLevel(Level.INFO);
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		HttpServer server;
		if (keystore == null) {
			server = HttpServer.create(address, 0);
		} else {
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(KeyStore.getInstance(new File(keystore), storePassword.toCharArray()), storePassword.toCharArray());
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keys.getKeyManagers(), null, null);
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
			server = httpsServer;
		}
		DeploymentServerStub stub = new DeploymentServerStub(jdbcUrl);
		server.createContext("/", stub::handle).setAuthenticator(new BasicAuthenticator("deployment")
		{
			public boolean checkCredentials(String givenUser, String givenPassword)
			{
				return user.equals(givenUser) && password.equals(givenPassword);
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String operation = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		switch (operation) {
			case "status":
				answer(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
				return;
			case "update":
			case "tag":
			case "rollbackToTag":
			case "rollbackCount":
				String argumentName = operation.equals("rollbackCount") ? "count" : "tag";
				String argument = operation.equals("update") ? "" : query.get(argumentName);
				String masterFile = query.get("masterFile");
				if (masterFile == null || argument == null) {
					answer(exchange, 400, ("Parameter " + (masterFile == null ? "masterFile" : argumentName) + " is missing").getBytes(StandardCharsets.UTF_8));
					return;
				}
				long id = lastTaskId.incrementAndGet();
				statuses.put(id, 1);
				worker.submit(() -> run(id, operation, body, masterFile, argument));
				answer(exchange, 200, String.valueOf(id).getBytes(StandardCharsets.UTF_8));
				return;
			case "deployStatus":
			case "deployLogs":
				Long taskId = Long.valueOf(query.getOrDefault("id", "0"));
				Integer status = statuses.get(taskId);
				if (status == null) {
					answer(exchange, 404, ("Unknown deployment task " + taskId).getBytes(StandardCharsets.UTF_8));
				} else if (operation.equals("deployStatus")) {
					answer(exchange, 200, String.valueOf(status).getBytes(StandardCharsets.UTF_8));
				} else {
					answer(exchange, 200, zipLogs(workDirectory.resolve("task" + taskId + "/logs")));
				}
				return;
			default:
				answer(exchange, 404, ("Unknown request " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Unzips the archive into the task's own folder and runs the Liquibase command on it; what
	 * Liquibase logs or reports goes into the task's logs/liquibaseLogs.txt.
	 */
	private void run(long id, String operation, byte[] archive, String masterFile, String argument)
	{
		Path taskDirectory = workDirectory.resolve("task" + id);
		Path changelog = taskDirectory.resolve("changelog");
		int status = 2;
		FileHandler log = null;
		try {
			Files.createDirectories(taskDirectory.resolve("logs"));
			log = new FileHandler(taskDirectory.resolve("logs/liquibaseLogs.txt").toString());
			log.setFormatter(new SimpleFormatter());
			liquibaseLogger.addHandler(log);
			unzip(archive, changelog);
			String command = operation.equals("rollbackToTag") ? "rollback" : operation;
			CommandScope liquibase = new CommandScope(command).addArgumentValue("url", jdbcUrl).addArgumentValue("changelogFile", masterFile);
			if (operation.equals("tag") || operation.equals("rollbackToTag")) {
				liquibase.addArgumentValue("tag", argument);
			} else if (operation.equals("rollbackCount")) {
				liquibase.addArgumentValue("count", Integer.valueOf(argument));
			}
			Scope.child(Map.of(Scope.Attr.resourceAccessor.name(), new DirectoryResourceAccessor(changelog), Scope.Attr.ui.name(), new LoggerUIService()),
					() -> liquibase.execute());
			status = 0;
		}
		catch (LiquibaseException e) {
			liquibaseLogger.severe("Liquibase execution failed: " + e.getMessage());
			status = 666;
		}
		catch (Exception e) {
			liquibaseLogger.severe("Deployment task failed: " + e);
		}
		finally {
			if (log != null) {
				liquibaseLogger.removeHandler(log);
				log.close();
			}
			statuses.put(id, status);
		}
	}

	private static void unzip(byte[] archive, Path target) throws IOException
	{
		Files.createDirectories(target);
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(archive))) {
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				Path file = target.resolve(entry.getName());
				if (!entry.isDirectory()) {
					Files.createDirectories(file.getParent());
					Files.copy(zis, file);
				}
			}
		}
	}

	private static byte[] zipLogs(Path logs) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
			for (File file : logs.toFile().listFiles()) {
				zos.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zos);
				zos.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
