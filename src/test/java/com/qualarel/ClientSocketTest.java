/*
 * Runs ClientSocket and globals.TVMProcess end to end, either against StandIn's feed started in
 * setUp or against a ServerSocket the test opens and writes raw bytes to. Each test resets what
 * the feed writes and polls until the decoded values appear. It then checks the table, quotes,
 * ticks, order book and day rows. frame and time build bytes by hand, so checksums, lengths and
 * stray bytes can take values the feed never sends.
 */
package com.qualarel;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connection-and-feed job: ClientSocket feeding globals.TVMProcess from the stand-in (stubs/) or from a socket of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class ClientSocketTest {

	@Before
	public void setUp() throws Exception {
		// RDate 0 makes the first time frame count as a new date, which sends the table request;
		// StockNum at its maximum lets the table's count of 3 show that it arrived.
		globals.RDate = 0;
		globals.StockNum = globals.MaxStockNum;
		Arrays.fill(globals.StockCodeS, null);
		Arrays.fill(globals.StockNameS, null);
		globals.tkid = globals.fkid = -1;
		globals.sReq = 0;
		globals.serchList.clear();
		globals.stockList.clear();
		for (int[] a : new int[][] {globals.yes, globals.up, globals.dn, globals.deal, globals.vol, globals.weekhi, globals.weeklo,
				globals.monthhi, globals.monthlo, globals.yearhi, globals.yearlo})
			Arrays.fill(a, 0);
		globals.Ips = "127.0.0.1";
		globals.isconnect = false;
		StandIn.start();
		globals.setClient();
		assertTrue(StandIn.waitFor(() -> globals.noserver == 0, 10));
	}

	@Test
	public void firstTimeFrameAsksForTheTableWhichFillsStocks() throws Exception {
		assertTrue(StandIn.waitFor(() -> globals.StockCodeS[2] != null, 10));
		assertTrue(globals.isconnect);
		assertEquals(0, globals.noserver);
		// TDate comes from the time frame, and RDate is set to it once the table request has gone
		// out.
		assertEquals(20261216, globals.TDate);
		assertEquals(globals.TDate, globals.RDate);
		assertEquals(3, globals.StockNum);
		assertEquals("2330", globals.StockCodeS[0].trim());
		assertEquals("台積電", globals.StockNameS[0].trim());
		assertEquals("2412", globals.StockCodeS[2].trim());
		assertEquals("中華電", globals.StockNameS[2].trim());
		assertEquals(0, globals.TblClass[0]);
		assertEquals(2, globals.TblType[0]);
		assertTrue(globals.clientSkt.getMessage().contains("127.0.0.1:20002"));
	}

	@Test
	public void chartRequestFillsPricesQuoteTicksBookAndRowsOfThatStockOnly() throws Exception {
		assertTrue(StandIn.waitFor(() -> globals.StockCodeS[2] != null, 10));
		globals.tkid = globals.fkid = 0;
		globals.bSendReqK(7);
		assertTrue(StandIn.waitFor(() -> globals.fkin == 37, 10));
		assertEquals(1000000, globals.yes[0]);
		assertEquals(1100000, globals.up[0]);
		assertEquals(900000, globals.dn[0]);
		assertTrue(globals.deal[0] >= 991000 && globals.deal[0] <= 999000);
		assertTrue(globals.buy[0] >= 990000 && globals.sell[0] <= 1000000);
		assertEquals(85, globals.buyvol[0]);
		assertEquals(120, globals.sellvol[0]);
		// b5s5 rows 0-4 are the buy side, falling in price, and rows 5-9 the sell side, rising;
		// each row is {price, volume}, and rows 0 and 5 repeat buyvol and sellvol. Prices are in
		// thousandths, so 1000000 is 1000.000.
		assertEquals(85, globals.b5s5[0][1]);
		assertEquals(120, globals.b5s5[5][1]);
		assertTrue(globals.tkin >= 20);
		// A tick row holds its time as hhmmss first and ends with price and volume.
		assertArrayEquals(new int[] {93000, 994000, 995000, 995000, 1850}, globals.tick[0]);
		assertArrayEquals(new int[] {103000, 994000, 995000, 994000, 390}, globals.tick[19]);
		assertArrayEquals(new int[] {993000, 210}, globals.b5s5[1]);
		assertArrayEquals(new int[] {990000, 450}, globals.b5s5[4]);
		assertArrayEquals(new int[] {996000, 160}, globals.b5s5[6]);
		assertArrayEquals(new int[] {999000, 310}, globals.b5s5[9]);
		// From index 1 on, a day row holds open, high, low, close, volume and a yyyymmdd date.
		assertArrayEquals(new int[] {0, 943000, 957000, 940000, 949000, 20800, 20261026}, globals.fdat[0]);
		assertArrayEquals(new int[] {0, 995000, 1005000, 991000, 1000000, 34600, 20261215}, globals.fdat[36]);

		// charting 鴻海 (index 1) replaces the rows and ticks: its own only, nothing left of 台積電
		int[] times = {93000, 94213, 95740, 101405, 102731, 103003, 104120};
		globals.tkid = globals.fkid = 1;
		globals.bSendReqK(7);
		assertTrue(StandIn.waitFor(() -> {
			// This stock's ticks are released by the feed's clock: at 10:30:00, now is 103000 and
			// five times are due, so the wait ends once tkin equals that count and the five day
			// rows are in.
			int now = globals.Hour * 10000 + globals.Min * 100 + globals.Sec, n = 0;
			while (n < times.length && times[n] <= now) n++;
			return globals.fkin == 5 && globals.tkin == n;
		}, 10));
		int n = globals.tkin;
		assertArrayEquals(new int[] {93000, 180000, 180500, 180500, 2100}, globals.tick[0]);
		assertEquals(times[n - 1], globals.tick[n - 1][0]);
		// The row after the last tick and fdat row 5 are zero, so nothing is left of stock 0's
		// longer tick and row lists.
		assertArrayEquals(new int[5], globals.tick[n]);
		assertArrayEquals(new int[] {0, 179000, 180500, 178000, 180000, 39870, 20261215}, globals.fdat[4]);
		assertArrayEquals(new int[7], globals.fdat[5]);
		assertArrayEquals(new int[] {180000, 300}, globals.b5s5[1]);
	}

	@Test
	public void quoteListAndSearchRequestsFillBothStocks() throws Exception {
		// stockList holds the feed's stock numbers, which count from 1: as in the absolute-price
		// test, stock 1 lands at index 0 and stock 2 at index 1.
		globals.stockList.add(1);
		globals.stockList.add(2);
		globals.bSendReq(1);
		assertTrue(StandIn.waitFor(() -> globals.yearlo[1] > 0, 10));
		assertEquals(1000000, globals.yes[0]);
		assertEquals(1005000, globals.weekhi[0]);
		assertEquals(977000, globals.weeklo[0]);
		assertEquals(1005000, globals.monthhi[0]);
		assertEquals(950000, globals.monthlo[0]);
		assertEquals(926000, globals.yearlo[0]);
		assertEquals(180000, globals.yes[1]);
		assertEquals(198000, globals.up[1]);
		assertEquals(162000, globals.dn[1]);
		assertEquals(181500, globals.weekhi[1]);
		assertEquals(178000, globals.weeklo[1]);
		assertEquals(175500, globals.monthlo[1]);
		assertEquals(181500, globals.yearhi[1]);
		assertEquals(175500, globals.yearlo[1]);
		// last tick so far: 10:27:31 180.5, 10:30:03 181 or 10:41:20 181.5, with the day's volume up to it
		int d = globals.deal[1];
		assertTrue(d == 180500 || d == 181000 || d == 181500);
		assertEquals(d == 180500 ? 3320 : d == 181000 ? 3440 : 3740, globals.vol[1]);

		globals.bSendReqS(1);
		assertTrue(StandIn.waitFor(() -> globals.serchList.size() >= 2, 10));
		assertEquals(Arrays.asList(1, 2), globals.serchList);
	}

	/** id, 0x02, L, body, checksum (bytes 2..L+1 sum to 0), 0x04; len overrides L when >= 0. */
	private static byte[] frame(int id, int len, int... body) {
		// sum starts at the length byte, so the checksum balances it with the body even when len
		// sets a length that disagrees with the real one. The array is L+3 bytes, e.g. 12 for the
		// time frame's 7-byte body.
		int L = body.length + 2, sum = len >= 0 ? len : L;
		byte[] f = new byte[L + 3];
		f[0] = (byte) id;
		f[1] = 2;
		f[2] = (byte) sum;
		for (int i = 0; i < body.length; i++) {
			f[i + 3] = (byte) body[i];
			sum += body[i];
		}
		f[L + 1] = (byte) -sum;
		f[L + 2] = 4;
		return f;
	}

	private static byte[] time(int len, int fix, int h, int m, int s, int mo, int d) {
		// Minutes and seconds take 6 bits each under the hour, so 9:15:30 is 9*4096 + 15*64 + 30 =
		// 37854. The date puts years since 1990 above 4 bits of month and 5 of day, so 2026-04-04
		// is 36*512 + 4*32 + 4 = 18564.
		int t = h << 12 | m << 6 | s, dt = (2026 - 1990) << 9 | mo << 5 | d;
		// The fifth body byte, '1', is what the test later reads back as InTrade.
		byte[] f = frame('#', len, t >> 8, t, dt >> 8, dt, '1', dt >> 8, dt);
		// The second argument is added to the checksum byte, so any nonzero value breaks the sum.
		f[f.length - 2] += fix;
		return f;
	}

	@Test
	public void garbageAndBadFramesAreDroppedAndTheNextFrameIsRead() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			// Replacing clientSkt ends the connection to StandIn at the next byte it reads, so
			// only c feeds the decoder; the join waits for that.
			ClientSocket old = globals.clientSkt;
			ClientSocket c = new ClientSocket("127.0.0.1", ss.getLocalPort());
			globals.clientSkt = c;
			c.start();
			Socket s = ss.accept();
			old.join(10000);
			assertFalse("the replaced connection stops", old.isAlive());
			OutputStream out = s.getOutputStream();
			ByteArrayOutputStream w = new ByteArrayOutputStream();
			byte[] fill = {0, 0, 0};
			w.write(new byte[] {0x00, 0x41, (byte) 0xFF, 0x30});
			w.write(time(-1, 1, 8, 1, 1, 1, 1)); // bad checksum
			w.write(fill);
			w.write(time(150, 0, 8, 2, 2, 2, 2)); // length rejected at once
			w.write(fill);
			w.write(time(5, 0, 8, 3, 16, 3, 3)); // length 5: bytes 2..6 sum to 0, but byte 7 is no 0x04
			w.write(fill);
			// no frame id, then a frame id not followed by 0x02: either, taken as a start, would swallow the next frame
			w.write(new byte[] {0x41, 0x02, 0x20, 0x23, 0x05, 0x20});
			w.write(time(-1, 0, 9, 15, 30, 4, 4));
			w.write(time(-1, 0, 9, 15, 31, 4, 4));
			out.write(w.toByteArray());
			out.flush();
			assertTrue(StandIn.waitFor(() -> globals.Hour == 9 && globals.Min == 15 && globals.Sec == 31, 10));
			assertEquals(20260404, globals.TDate);
			assertEquals('1', globals.InTrade);
			// from 8:00 rS8 goes out once per new date (not again for the second good frame); the bad frames, each with its own date, were not taken
			s.setSoTimeout(700);
			InputStream in = s.getInputStream();
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			try {
				for (int b; (b = in.read()) >= 0;) got.write(b);
			} catch (SocketTimeoutException e) {
				// all that was sent
			}
			assertEquals("rS8", got.toString("US-ASCII"));
			assertEquals(20260404, globals.RDate);

			String connected = c.getMessage();
			assertTrue(globals.isconnect);
			s.close();
			c.join(10000);
			// The server's close ends the client's stream; the reader then clears isconnect and
			// rewrites its message, still naming the same address and port.
			assertFalse(globals.isconnect);
			assertNotEquals(connected, c.getMessage());
			assertTrue(c.getMessage().contains("127.0.0.1:" + ss.getLocalPort()));
		}
	}

	@Test
	public void anAbsolutePriceTakesItsCentsWithoutTheTopBit() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			globals.clientSkt = new ClientSocket("127.0.0.1", ss.getLocalPort());
			globals.clientSkt.start();
			try (Socket s = ss.accept()) {
				// S'7' for stock 1: its deal (0x6D, absolute form) as 1234 hundreds, then 56 cents with the top bit set
				s.getOutputStream().write(frame('S', -1, 0, 1, '7', 0x6D, 1234 >> 8, 1234, 0x80 | 56));
				assertTrue(StandIn.waitFor(() -> globals.deal[0] != 0, 10));
				// 1234 hundreds plus 56 cents is 123456, with the 0x80 flag dropped from the cents
				// byte.
				assertEquals(123456, globals.deal[0]);
			}
		}
	}

	@Test
	public void refusedConnectionIsReported() throws Exception {
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		ClientSocket c = new ClientSocket("127.0.0.1", port);
		// The port was free and then closed, so the connect is refused. The message before start
		// is the connecting text and afterwards a different one; both name the address and port.
		String before = c.getMessage();
		c.start();
		c.join(10000);
		String after = c.getMessage();
		assertNotEquals(before, after);
		assertTrue(before.contains("127.0.0.1:" + port));
		assertTrue(after.contains("127.0.0.1:" + port));
		assertEquals(1, globals.noserver);
	}
}
