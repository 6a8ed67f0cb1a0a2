/*
 * Sends the deployment client's requests to the server over HttpURLConnection, each carrying one
 * precomputed Basic Authorization header. The four run operations all go through post, which
 * streams a changelog zip as the request body and parses the plain-text task id in the answer.
 * runStatus and getDeployStatus send GET requests built by open and checked by read. open applies
 * the trust-all socket factory only after skipSSLCertificateValidation has set it, so that call
 * must come before the requests it should affect. getDeployStatus also writes downloaded logs to
 * disk and stores their folder in a static field of TDClientMain.
 */
package com.almerix.touchlessdeployment.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Talks to the deployment server: every request carries HTTP Basic authentication. Posts the
 * changelog archive to start a Liquibase operation, asks a task's status and downloads its logs.
 */
public class TDHttpClient {

	/**
	 * Each request goes to baseUrl followed by '/' and the operation name, so baseUrl should not
	 * end with a slash.
	 */
	private final String baseUrl;

	private final String authorization;

	/**
	 * Null until skipSSLCertificateValidation; then https requests trust any certificate and host.
	 */
	private SSLSocketFactory trustAllSocketFactory = null;

	public TDHttpClient(String baseUrl, String username, String password)
	{
		this.baseUrl = baseUrl;
		// Built once from the Base64 of the UTF-8 bytes of "user:password" and sent unchanged with
		// every request.
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public void skipSSLCertificateValidation() throws GeneralSecurityException
	{
		// Both checks have empty bodies, so they accept any chain.
		TrustManager trustAll = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		};
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// The key managers and the random source are null, so only the trust decision differs from
		// a default TLS context.
		sslContext.init(null, new TrustManager[] { trustAll }, null);
		trustAllSocketFactory = sslContext.getSocketFactory();
	}

	public boolean runStatus() throws IOException
	{
		// open only configures the connection; getResponseCode is what sends the GET.
		HttpURLConnection connection = open("status");
		// Only 2xx counts: 204 / 100 gives 2 and passes, while 401 / 100 gives 4, so the code and
		// reason are printed and false is returned.
		if (connection.getResponseCode() / 100 == 2) {
			return true;
		}
		System.err.println("Server refused the connection: " + connection.getResponseCode() + " " + readError(connection));
		return false;
	}

	public long runUpdate(File zipFile, String changeMasterFile) throws IOException
	{
		return post(zipFile, "update", "masterFile", changeMasterFile);
	}

	public long runTag(File zipFile, String changeMasterFile, String tag) throws IOException
	{
		return post(zipFile, "tag", "masterFile", changeMasterFile, "tag", tag);
	}

	public long runRollbackToTag(File zipFile, String changeMasterFile, String tag) throws IOException
	{
		return post(zipFile, "rollbackToTag", "masterFile", changeMasterFile, "tag", tag);
	}

	public long runRollbackCount(File zipFile, String changeMasterFile, int count) throws IOException
	{
		// The count travels as decimal text under the query name "count".
		return post(zipFile, "rollbackCount", "masterFile", changeMasterFile, "count", String.valueOf(count));
	}

	/**
	 * Returns 0 success, 666 liquibase failure, 1 still running or 2 unexpected error. For a
	 * finished task (0 or 666) the execution logs are extracted below logDirectory and
	 * TDClientMain.extractedLogDir points at them.
	 */
	public int getDeployStatus(String logDirectory, long deployId) throws IOException
	{
		// A body such as "1\n" is trimmed to 1; a non-numeric body throws NumberFormatException
		// rather than IOException.
		int status = Integer.parseInt(read(open("deployStatus", "id", String.valueOf(deployId))).trim());
		if (status == 0 || status == 666) {
			// For example, logDirectory ./executionLogs and id 1 give ./executionLogs/deployTask1.
			Path target = new File(logDirectory, "deployTask" + deployId).toPath();
			Files.createDirectories(target);
			// Logs are requested in a second call, and only for finished tasks; statuses 1 and 2
			// return without touching the disk.
			try (ZipInputStream zis = new ZipInputStream(open("deployLogs", "id", String.valueOf(deployId)).getInputStream())) {
				for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
					Path file = target.resolve(entry.getName());
					// Entries inside subfolders, such as a/b.txt, need their parent folder created
					// before the copy.
					Files.createDirectories(file.getParent());
					// REPLACE_EXISTING lets a second status request for the same task overwrite
					// the earlier copies instead of failing with FileAlreadyExistsException.
					Files.copy(zis, file, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			TDClientMain.extractedLogDir = target.toString();
		}
		return status;
	}

	/**
	 * Posts the zip archive to operation and returns the id of the deployment task it created.
	 */
	private long post(File zipFile, String operation, String... params) throws IOException
	{
		// The archive is opened before any connection, so a missing file throws before a request
		// is made and no task is created.
		try (InputStream in = new FileInputStream(zipFile)) {
			HttpURLConnection connection = open(operation, params);
			// The method and output flag must be set before getOutputStream, which starts the
			// request.
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/zip");
			// Closing out ends the upload before read asks for the response code.
			try (OutputStream out = connection.getOutputStream()) {
				in.transferTo(out);
			}
			String answer = read(connection).trim();
			try {
				// For example, an answer of "42\n" yields task id 42.
				return Long.parseLong(answer);
			}
			catch (NumberFormatException e) {
				throw new IOException("Server answered no deployment task id: " + answer);
			}
		}
	}

	/**
	 * Opens a request to baseUrl/path with the given name/value pairs as query; pairs whose value
	 * is null are left out.
	 */
	private HttpURLConnection open(String path, String... params) throws IOException
	{
		StringBuilder url = new StringBuilder(baseUrl).append('/').append(path);
		// params hold name/value pairs at i and i + 1; an odd count would index past the end.
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] != null) {
				// The first kept pair gets '?' and later pairs get '&'; values are form-encoded,
				// so a tag "V 1" is sent as V+1.
				url.append(url.indexOf("?") < 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		// Only https connections receive the factory and the accept-all hostname check; plain http
		// ignores them.
		if (trustAllSocketFactory != null && connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setSSLSocketFactory(trustAllSocketFactory);
			((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
		}
		connection.setRequestProperty("Authorization", authorization);
		return connection;
	}

	/**
	 * Returns the body of a 2xx answer; any other answer is an IOException with the server's reason.
	 */
	private static String read(HttpURLConnection connection) throws IOException
	{
		// Any code outside 200 to 299, such as 404, becomes an IOException carrying the code and
		// the server's text.
		if (connection.getResponseCode() / 100 != 2) {
			throw new IOException("Server answered " + connection.getResponseCode() + ": " + readError(connection));
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String readError(HttpURLConnection connection) throws IOException
	{
		InputStream err = connection.getErrorStream();
		// getErrorStream gives null when the error answer has no body, and then the status line's
		// reason is used instead.
		return err == null ? connection.getResponseMessage() : new String(err.readAllBytes(), StandardCharsets.UTF_8);
	}
}
