/*
 * Fetches the current time from public NTP pool servers chosen by the device's default country.
 * queryTime() opens the UDP client, tries servers in order until one answers, and closes the
 * client. queryServer() stores the answer's transmit time, the server name and the round-trip
 * delay in fields. Korean locales try a Korean server list first, others try the pool for their
 * continent, and both fall back to the global pool.
 */
package my.valvoto;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Locale;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * This class is a wrapper class for actual NTP client.
 * 
 */
public class NtpClient {
	NTPUDPClient client = new NTPUDPClient();
	Long timestamp;
	String lastServer;
	/**
	 * The round trip of the last answer in ms. queryTime() does not reset this, so after a failed
	 * fetch it still holds the last successful query's value.
	 */
	long delay;
	static final String[] koreaServers = new String[] { "time2.kriss.re.kr", "asia.pool.ntp.org" };
	static final String[] defaultServers = new String[] { "pool.ntp.org" };
	/**
	 * Read once when the class is initialised, so a later locale change does not alter the server
	 * choice.
	 */
	static String defaultCountry = Locale.getDefault().getCountry();
	static String koreaCountry = Locale.KOREA.getCountry();

	public NtpClient() {
		// Each request waits at most 3000 ms, so a pass over several failing servers takes several
		// of these timeouts.
		client.setDefaultTimeout(3000);
	}

	private void queryServer(String serverName) throws IOException {
		InetAddress address = InetAddress.getByName(serverName);
		TimeInfo info = client.getTime(address);
		// The result is the server's transmit time in milliseconds, not corrected by the delay
		// computed below.
		timestamp = info.getMessage().getTransmitTimeStamp().getTime();
		lastServer = serverName;
		info.computeDetails();
		delay = info.getDelay();
	}

	public long delay() {
		return delay;
	}

	public Long queryTime() {
		// Cleared first so that a pass where every server fails, or where open() throws, returns
		// null.
		timestamp = null;
		lastServer = null;
		try {
			client.open();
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
				// A continent not listed below, or none at all, goes straight to the global pool.
				String continent = CountryContinent.continentOf(defaultCountry);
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
		} finally {
			client.close();
		}
		return timestamp;
	}
}
