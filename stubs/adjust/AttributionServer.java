// Stand-in for Adjust's attribution server, which is not on this machine: a small HTTPS server on
// 127.0.0.1 that answers each request of Adjust's SDK (the session, and the attribution that the SDK
// may ask for after it) as the server does for an organic install: the device's adid and an attribution
// with its tracker and network set and its campaign fields left out. Its key and certificate are in
// attribution-server.p12 beside it, which the test JVM trusts through javax.net.ssl.trustStore (pom.xml).
package adjust;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AttributionServer
{
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final Pattern DEVICE = Pattern.compile("android_uuid=([^&]*)");

	/** Starts the server on a free port of 127.0.0.1 and returns its base URL. */
	public static String start() throws Exception
	{
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/adjust/attribution-server.p12"))
		{
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Every path gets the same 200 answer here. Adjust's server answers each endpoint
		// separately.
		server.createContext("/", exchange ->
		{
			// The SDK sends its parameters in the body of a POST and in the query of a GET.
			String request = exchange.getRequestURI().getRawQuery() + "&" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher device = DEVICE.matcher(request);
			// Here the adid comes from android_uuid. Adjust's server assigns its own.
			String adid = UUID.nameUUIDFromBytes((device.find() ? device.group(1) : "").getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
			byte[] body = ("{\"adid\":\"" + adid + "\",\"attribution\":{\"tracker_token\":\"organic\",\"tracker_name\":\"Organic\",\"network\":\"Organic\"}}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "https://127.0.0.1:" + server.getAddress().getPort();
	}
}
