/*
 * Plain JUnit tests of server choice by country, run against real NTP queries. answering sets the
 * country, queries once and returns the server that answered, or null when none did. It also
 * checks that the socket is closed afterwards and that any time returned is within a second of the
 * local clock.
 */
package my.valvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NtpClientTest {
	static String answering(String country) {
		NtpClient.defaultCountry = country;
		NtpClient client = new NtpClient();
		Long time = client.queryTime();
		assertFalse(client.client.isOpen());
		if (time != null)
			assertTrue(Math.abs(time - System.currentTimeMillis()) < 1000);
		return client.lastServer;
	}

	@Test
	public void serversFollowTheCountry() {
		// Korea uses its own server, and the other countries use their continent's pool.
		assertEquals("time2.kriss.re.kr", answering("KR"));
		assertEquals("north-america.pool.ntp.org", answering("US"));
		assertEquals("europe.pool.ntp.org", answering("DE"));
		assertEquals("south-america.pool.ntp.org", answering("BR"));
		assertEquals("oceania.pool.ntp.org", answering("AU"));
		assertEquals("africa.pool.ntp.org", answering("KE"));
		assertEquals("asia.pool.ntp.org", answering("JP"));
		// No continent pool: straight to the global pool, which the hosts file leaves out.
		assertNull(answering("AQ"));
		assertNull(answering(""));
	}

	@Test
	public void continentLookupIsExactAndNeverNull() {
		// Lookup accepts upper-case codes only. Unknown, lower-case or null input gives an empty
		// string, never null.
		assertEquals("AS", CountryContinent.continentOf("KR"));
		assertEquals("NA", CountryContinent.continentOf("US"));
		assertEquals("AN", CountryContinent.continentOf("AQ"));
		assertEquals("", CountryContinent.continentOf("kr"));
		assertEquals("", CountryContinent.continentOf("ZZ"));
		assertEquals("", CountryContinent.continentOf(null));
	}
}
