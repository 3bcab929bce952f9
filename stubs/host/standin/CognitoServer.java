/*
 * Stand-in for Amazon's Cognito Identity and Cognito Sync services (the game's sign-in service and
 * save server, which can't be reached here): an HTTPS server on this machine that answers the
 * calls the real Cognito SDK makes (GetId, GetCredentialsForIdentity, ListRecords, UpdateRecords)
 * from what it holds in memory while it runs. The build reserves its port and writes the SDK's
 * regions file that points the SDK at it (system properties cognito.standin.port and
 * com.amazonaws.regions.RegionUtils.fileOverride); start() also makes this JVM trust its
 * self-signed certificate.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class CognitoServer {

	private static final String FACEBOOK = "graph.facebook.com";
	private static final char[] PASSWORD = "standin".toCharArray();

	private static HttpsServer server = null;
	private static SSLContext sslContext = null;
	/** Identity id by Facebook token. */
	private static final Map<String, String> identities = new HashMap<String, String>();
	/** Sync count and records (key to record) by "identity/dataset". */
	private static final Map<String, Long> syncCounts = new HashMap<String, Long>();
	private static final Map<String, Map<String, JSONObject>> datasets = new HashMap<String, Map<String, JSONObject>>();

	/** An error answer: its type goes back in the body's __type, as the services send it. */
	private static class ServiceError extends Exception {
		final String type;

		ServiceError(String type, String message) {
			super(message);
			this.type = type;
		}
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		if (sslContext == null) {
			sslContext = makeSslContext();
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("cognito.standin.port")), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", CognitoServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The value the service holds under key in that signed-in account's dataset, or null. */
	public static synchronized String value(String facebookToken, String dataset, String key) {
		Map<String, JSONObject> records = datasets.get(identities.get(facebookToken) + "/" + dataset);
		JSONObject record = records == null ? null : records.get(key);
		return record == null ? null : record.optString("Value", null);
	}

	/** Writes a value as another device of that account would. */
	public static synchronized void putFromAnotherDevice(String facebookToken, String dataset, String key, String value) throws Exception {
		String path = identities.get(facebookToken) + "/" + dataset;
		Map<String, JSONObject> records = datasets.get(path);
		long count = records == null || !records.containsKey(key) ? 0 : records.get(key).getLong("SyncCount");
		JSONObject patch = new JSONObject().put("Op", "replace").put("Key", key).put("Value", value).put("SyncCount", count);
		updateRecords(path, new JSONObject().put("RecordPatches", new JSONArray().put(patch)));
	}

	private static SSLContext makeSslContext() throws Exception {
		File store = File.createTempFile("cognito-standin", ".p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
				"-alias", "standin", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
				.inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool could not make the stand-in's certificate");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, PASSWORD);
		}
		store.delete();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return context;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
			String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
			// /identitypools/{pool}/identities/{identity}/datasets/{dataset}[/records]
			String[] path = exchange.getRequestURI().getPath().split("/");
			// Requests are taken without checking any AWS signature, which the real Cognito Sync
			// calls require.
			synchronized (CognitoServer.class) {
				if ("AWSCognitoIdentityService.GetId".equals(target)) {
					answer = getId(request);
				} else if ("AWSCognitoIdentityService.GetCredentialsForIdentity".equals(target)) {
					answer = getCredentials(request);
				} else if (path.length == 8 && path[7].equals("records") && exchange.getRequestMethod().equals("GET")) {
					answer = listRecords(path[4] + "/" + path[6], exchange.getRequestURI().getQuery());
				} else if (path.length == 7 && exchange.getRequestMethod().equals("POST")) {
					answer = updateRecords(path[4] + "/" + path[6], request);
				} else {
					throw new ServiceError("InvalidParameterException", "Not a call of this service: " + exchange.getRequestURI());
				}
			}
		} catch (ServiceError e) {
			status = 400;
			answer = error(e.type, e.getMessage());
		} catch (JSONException e) {
			status = 400;
			answer = error("InvalidParameterException", e.getMessage());
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JSONObject error(String type, String message) {
		try {
			return new JSONObject().put("__type", type).put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The same Facebook token always gets the same identity; no token, a new one each time. */
	private static JSONObject getId(JSONObject request) throws JSONException {
		JSONObject logins = request.optJSONObject("Logins");
		String token = logins == null ? null : logins.optString(FACEBOOK, null);
		// Unlike Cognito Identity, the request's pool id is not read and the Facebook token is
		// never checked with Facebook, so any token string signs in.
		String identity = token == null ? UUID.randomUUID().toString() : identities.get(token);
		if (identity == null) {
			identity = UUID.randomUUID().toString();
			identities.put(token, identity);
		}
		return new JSONObject().put("IdentityId", identity);
	}

	private static JSONObject getCredentials(JSONObject request) throws JSONException {
		// The keys are random, and the identity id is echoed back without checking that it exists
		// or matches any logins, both of which the real service checks.
		JSONObject credentials = new JSONObject()
				.put("AccessKeyId", UUID.randomUUID().toString())
				.put("SecretKey", UUID.randomUUID().toString())
				.put("SessionToken", UUID.randomUUID().toString())
				.put("Expiration", System.currentTimeMillis() / 1000 + 3600);
		return new JSONObject().put("IdentityId", request.getString("IdentityId")).put("Credentials", credentials);
	}

	/** The records changed after the client's lastSyncCount. */
	private static JSONObject listRecords(String path, String query) throws JSONException {
		long lastSyncCount = 0;
		// Only lastSyncCount is read; maxResults and nextToken are ignored, so every changed
		// record comes back in one page. The merge and deletion fields below are always fixed.
		for (String parameter : query == null ? new String[0] : query.split("&")) {
			if (parameter.startsWith("lastSyncCount=")) {
				lastSyncCount = Long.parseLong(parameter.substring("lastSyncCount=".length()));
			}
		}
		JSONArray changed = new JSONArray();
		Map<String, JSONObject> records = datasets.get(path);
		if (records != null) {
			for (JSONObject record : records.values()) {
				if (record.getLong("SyncCount") > lastSyncCount) {
					changed.put(record);
				}
			}
		}
		return new JSONObject().put("Records", changed)
				.put("DatasetSyncCount", syncCounts.containsKey(path) ? syncCounts.get(path) : 0)
				.put("SyncSessionToken", UUID.randomUUID().toString())
				.put("DatasetExists", syncCounts.containsKey(path))
				.put("DatasetDeletedAfterRequestedSyncCount", false)
				.put("MergedDatasetNames", new JSONArray())
				.put("Count", changed.length());
	}

	/** Applies all patches, or none when any was made against an older sync count. */
	private static JSONObject updateRecords(String path, JSONObject request) throws JSONException, ServiceError {
		// The SyncSessionToken from ListRecords is never read, though the real UpdateRecords
		// requires one.
		Map<String, JSONObject> records = datasets.get(path);
		if (records == null) {
			records = new HashMap<String, JSONObject>();
		}
		JSONArray patches = request.getJSONArray("RecordPatches");
		for (int i = 0; i < patches.length(); i++) {
			String key = patches.getJSONObject(i).getString("Key");
			long current = records.containsKey(key) ? records.get(key).getLong("SyncCount") : 0;
			if (patches.getJSONObject(i).getLong("SyncCount") != current) {
				throw new ServiceError("ResourceConflictException", "Current SyncCount for: " + key + " is: " + current);
			}
		}
		long syncCount = (syncCounts.containsKey(path) ? syncCounts.get(path) : 0) + 1;
		syncCounts.put(path, syncCount);
		datasets.put(path, records);
		JSONArray updated = new JSONArray();
		for (int i = 0; i < patches.length(); i++) {
			JSONObject patch = patches.getJSONObject(i);
			JSONObject record = new JSONObject()
					.put("Key", patch.getString("Key"))
					.put("Value", patch.getString("Op").equalsIgnoreCase("replace") ? patch.optString("Value", null) : null)
					.put("SyncCount", syncCount)
					.put("LastModifiedDate", System.currentTimeMillis() / 1000)
					.put("LastModifiedBy", path.split("/")[0])
					.put("DeviceLastModifiedDate", patch.opt("DeviceLastModifiedDate"));
			records.put(record.getString("Key"), record);
			updated.put(record);
		}
		return new JSONObject().put("Records", updated);
	}
}
