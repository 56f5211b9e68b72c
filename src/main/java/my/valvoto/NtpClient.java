package my.valvoto;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Locale;

/**
 * This class is a wrapper class for actual NTP client.
 * 
 */
public class NtpClient {
	a.a.a.a.a.a_2 client = new a.a.a.a.a.a_2();
	/**
	 * This is null until a query succeeds, and it is reset at the start of every fetch.
	 */
	Long timestamp;
	String lastServer;
	/**
	 * fetchTimestamp() does not reset this, so after a failed fetch it still holds the last
	 * successful query's value.
	 */
	long offset;
	static final String[] koreaServers = new String[] { "time2.kriss.re.kr", "asia.pool.ntp.org" };
	static final String[] defaultServers = new String[] { "pool.ntp.org" };
	static String defaultCountry = Locale.getDefault().getCountry();
	static String koreaCountry = Locale.KOREA.getCountry();

	public NtpClient() {
		client.a(3000);
	}

	private void queryServer(String serverName) throws IOException {
		InetAddress address = InetAddress.getByName(serverName);
		a.a.a.a.a.d info = client.a(address);
		timestamp = info.c().k().b();
		lastServer = serverName;
		info.a();
		offset = info.b();
	}

	public long getOffset() {
		return offset;
	}

	/**
	 * Tries servers in order and returns the first answer, or null when every server fails or a
	 * SocketException is thrown. Korean locales try koreaServers and then the global pool. Others
	 * try their continent's pool and then the global pool, and an unknown continent goes straight
	 * to the global pool.
	 */
	public Long fetchTimestamp() {
		timestamp = null;
		lastServer = null;
		try {
			client.a();
			if (koreaCountry.equals(defaultCountry)) {
				for (String serverName : koreaServers) {
					try {
						queryServer(serverName);
						return timestamp;
					} catch (IOException e) {
					}
				}
				for (String serverName : defaultServers) {
					try {
						queryServer(serverName);
						return timestamp;
					} catch (IOException e) {
					}
				}
			} else {
				String continent = ContinentLookup.continentOf(defaultCountry);
				if ("AF".equals(continent)) {
					try {
						queryServer("africa.pool.ntp.org");
						return timestamp;
					} catch (IOException e) {
					}
				} else if ("NA".equals(continent)) {
					try {
						queryServer("north-america.pool.ntp.org");
						return timestamp;
					} catch (IOException e) {
					}
				} else if ("OC".equals(continent)) {
					try {
						queryServer("oceania.pool.ntp.org");
						return timestamp;
					} catch (IOException e) {
					}
				} else if ("AS".equals(continent)) {
					try {
						queryServer("asia.pool.ntp.org");
						return timestamp;
					} catch (IOException e) {
					}
				} else if ("EU".equals(continent)) {
					try {
						queryServer("europe.pool.ntp.org");
						return timestamp;
					} catch (IOException e) {
					}
				} else if ("SA".equals(continent)) {
					try {
						queryServer("south-america.pool.ntp.org");
						return timestamp;
					} catch (IOException e) {
					}
				}
				for (String serverName : defaultServers) {
					try {
						queryServer(serverName);
						return timestamp;
					} catch (IOException e) {
					}
				}
			}
		} catch (SocketException e) {
		}
		// This is reached only when no query succeeded, since each success returns from inside the
		// try.
		client.b();
		return timestamp;
	}
}
