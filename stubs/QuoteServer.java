// A small stand-in for the real quote server, which cannot be had here. It serves the
// stocks of a data file (stubs/quotes.txt) in the binary feed that globals.TVMProcess reads,
// with a market clock that starts at the file's clock time and runs in real time.
// Run: java stubs/QuoteServer.java stubs/quotes.txt [port]   (default port 20002, 127.0.0.1)
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.util.*;

public class QuoteServer {
	static class Stock {
		int id, cls, kind, ref, up, dn, bv, sv;
		String code, name;
		int[] book = new int[16];
		List<int[]> days = new ArrayList<>(); // yyyymmdd, open, high, low, close, volume
		List<int[]> ticks = new ArrayList<>(); // second of day, price, volume, buy, sell (0: none)
	}

	/** A frame being built: id, 0x02, length, body, checksum, 0x04. */
	static class F {
		byte[] b = new byte[160];
		int n = 3;

		F(int id) {
			b[0] = (byte) id;
			b[1] = 2;
		}

		F b1(int v) {
			b[n++] = (byte) v;
			return this;
		}

		F b2(int v) {
			return b1(v >> 8).b1(v);
		}

		F b4(int v) {
			return b2(v >> 16).b2(v);
		}

		F le(long v, int k) {
			for (int i = 0; i < k; i++) b1((int) (v >> 8 * i));
			return this;
		}

		/** A price in the absolute form: value/100 in two bytes, then value%100. */
		F p(int v) {
			return b2(v / 100).b1(v % 100);
		}

		byte[] done() {
			int L = n - 1, s = 0;
			b[2] = (byte) L;
			for (int i = 2; i <= L; i++) s += b[i];
			b[L + 1] = (byte) -s;
			b[L + 2] = 4;
			return Arrays.copyOf(b, L + 3);
		}
	}

	final List<Stock> stocks = new ArrayList<>();
	LocalDate date;
	int start, open, close, gapFrom, gapTo;
	final long t0;

	QuoteServer(Path file) throws IOException {
		Stock st = null;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			int h = line.indexOf('#');
			String[] w = (h < 0 ? line : line.substring(0, h)).trim().split("\\s+");
			if (w[0].isEmpty()) continue;
			try {
				switch (w[0]) {
				case "date" -> date = LocalDate.parse(w[1]);
				case "clock" -> start = sec(w[1]);
				case "session" -> {
					String[] a = w[1].split("-"), b = w[2].split("-");
					open = sec(a[0]);
					gapFrom = sec(a[1]);
					gapTo = sec(b[0]);
					close = sec(b[1]);
				}
				case "stock" -> {
					st = new Stock();
					st.id = Integer.parseInt(w[1]);
					st.code = w[2];
					st.name = w[3];
					st.cls = Integer.decode(w[4]);
					st.kind = Integer.parseInt(w[5]);
					st.ref = pr(w[6]);
					st.up = pr(w[7]);
					st.dn = pr(w[8]);
					stocks.add(st);
					if (st.id != stocks.size() || w[3].getBytes("Big5").length > 8 || w[2].length() > 6)
						throw new IOException("bad stock");
				}
				case "day" -> {
					LocalDate d = LocalDate.parse(w[1]);
					int n = st.days.size();
					if (n > 0 && !d.isAfter(ld(st.days.get(n - 1)[0]))) throw new IOException("days out of order");
					st.days.add(new int[] { d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth(), pr(w[2]),
							pr(w[3]), pr(w[4]), pr(w[5]), Integer.parseInt(w[6]) });
				}
				case "tick" -> {
					int[] t = { sec(w[1]), pr(w[2]), Integer.parseInt(w[3]), pr(w[4]), pr(w[5]) };
					int n = st.ticks.size();
					if (n > 0 && t[0] < st.ticks.get(n - 1)[0] || t[0] < open || t[0] > close
							|| t[0] > gapFrom && t[0] < gapTo || t[3] > t[1] || t[4] > 0 && t[4] < t[1]
							|| t[3] > 0 && t[1] - t[3] > 65535 || t[4] - t[1] > 65535)
						throw new IOException("bad tick");
					st.ticks.add(t);
				}
				case "book" -> {
					st.bv = Integer.parseInt(w[1]);
					st.sv = Integer.parseInt(w[2]);
					for (int i = 0; i < 16; i++) st.book[i] = i % 2 == 0 ? pr(w[3 + i]) : Integer.parseInt(w[3 + i]);
				}
				default -> throw new IOException("unknown");
				}
			} catch (Exception e) {
				throw new IOException(file + ": bad line: " + line + " (" + e.getMessage() + ")");
			}
		}
		if (date == null || open == 0 || close == 0 || open < 9 * 3600 || close >= 17 * 3600)
			throw new IOException(file + ": needs date, clock and session (within 09:00-16:59)");
		t0 = System.nanoTime();
	}

	static int sec(String s) {
		String[] a = s.split(":");
		return Integer.parseInt(a[0]) * 3600 + Integer.parseInt(a[1]) * 60 + (a.length > 2 ? Integer.parseInt(a[2]) : 0);
	}

	/** Dollars to thousandths; "-" is 0. */
	static int pr(String s) {
		return s.equals("-") ? 0 : new java.math.BigDecimal(s).movePointRight(3).intValueExact();
	}

	public static void main(String[] args) throws Exception {
		QuoteServer q = new QuoteServer(Path.of(args.length > 0 ? args[0] : "stubs/quotes.txt"));
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 20002;
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					new Thread(() -> q.serve(s), "quote-client").start();
				} catch (IOException e) {
					return;
				}
			}
		}, "quote-accept").start();
		System.out.println("QuoteServer: " + q.stocks.size() + " stocks on 127.0.0.1:" + port);
	}

	/** Market clock in seconds of the day. */
	int now() {
		return (int) ((start + (System.nanoTime() - t0) / 1_000_000_000L) % 86400);
	}

	int dateBits(LocalDate d) {
		return (d.getYear() - 1990) << 9 | d.getMonthValue() << 5 | d.getDayOfMonth();
	}

	byte[] time(int now) {
		int h = now / 3600, d = dateBits(date);
		return new F(h < 12 ? '#' : '$').b2(h % 12 << 12 | now / 60 % 60 << 6 | now % 60).b2(d)
				.b1(now < open ? '0' : now < close ? '1' : '2').b2(d).done();
	}

	static F s(Stock st, char type) {
		return new F('S').b2(st == null ? 0 : st.id).b1(type);
	}

	/** Tick time: (hour-9)<<4 | minute/4, then (minute%4)<<6 | second. */
	static F tt(F f, int t) {
		int m = t / 60 % 60;
		return f.b1((t / 3600 - 9) << 4 | m / 4).b1(m % 4 << 6 | t % 60);
	}

	int passed(Stock st, int now) {
		int n = 0;
		while (n < st.ticks.size() && st.ticks.get(n)[0] <= now) n++;
		return n;
	}

	/** S'1' for tick number n (1-based): deal with the day's volume, best buy, best sell, and
	 * with live set this tick's volume (0x0E), which the client records as tick n. */
	byte[] quote(Stock st, int n, boolean live) {
		int[] t = st.ticks.get(n - 1);
		int v = 0;
		for (int i = 0; i < n; i++) v += st.ticks.get(i)[2];
		F f = tt(s(st, '1').b2(n), t[0]).b1(0x70).p(t[1]).b4(v);
		if (t[3] > 0) f.b1(0x7C).p(t[3]).b4(st.bv);
		if (t[4] > 0) f.b1(0x7D).p(t[4]).b4(st.sv);
		if (live) f.b1(0x7E).b4(t[2]);
		return f.done();
	}

	/** S'7': open, high, low, deal, week/month/year high and low, then the day's volume. */
	byte[] more(Stock st, int now) {
		int n = passed(st, now), v = 0;
		int[] hl = { 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE };
		for (int i = 0; i < n; i++) {
			int[] t = st.ticks.get(i);
			v += t[2];
			for (int k = 0; k < 8; k += 2) {
				hl[k] = Math.max(hl[k], t[1]);
				hl[k + 1] = Math.min(hl[k + 1], t[1]);
			}
		}
		LocalDate mon = date.with(DayOfWeek.MONDAY);
		for (int[] d : st.days) {
			LocalDate ld = ld(d[0]);
			boolean[] in = { !ld.isBefore(mon) && ld.isBefore(mon.plusDays(7)),
					ld.getYear() == date.getYear() && ld.getMonth() == date.getMonth(), ld.getYear() == date.getYear() };
			for (int k = 0; k < 3; k++)
				if (in[k]) {
					hl[2 * k + 2] = Math.max(hl[2 * k + 2], d[2]);
					hl[2 * k + 3] = Math.min(hl[2 * k + 3], d[3]);
				}
		}
		F f = s(st, '7');
		if (n > 0) f.b1(0x6A).p(st.ticks.get(0)[1]).b1(0x6B).p(hl[0]).b1(0x6C).p(hl[1]).b1(0x6D).p(st.ticks.get(n - 1)[1]);
		for (int k = 2; k < 8; k++)
			if (hl[k] > 0 && hl[k] < Integer.MAX_VALUE) f.b1(0x70 + k - 2).p(hl[k]);
		return f.b1(0xD0).b4(v).done();
	}

	static LocalDate ld(int ymd) {
		return LocalDate.of(ymd / 10000, ymd / 100 % 100, ymd % 100);
	}

	/** K rows of a period: 7 days, 8 weeks (Monday-Sunday), 9 months; a row is dated by its last day. */
	List<int[]> rows(Stock st, int period) {
		List<int[]> r = new ArrayList<>();
		if (period < 7 || period > 9) return r;
		Object last = null;
		for (int[] d : st.days) {
			LocalDate ld = ld(d[0]);
			Object k = period == 7 ? ld : period == 8 ? ld.with(DayOfWeek.MONDAY) : YearMonth.from(ld);
			if (k.equals(last)) {
				int[] g = r.get(r.size() - 1);
				g[0] = d[0];
				g[2] = Math.max(g[2], d[2]);
				g[3] = Math.min(g[3], d[3]);
				g[4] = d[4];
				g[5] += d[5];
			} else r.add(d.clone());
			last = k;
		}
		return r;
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	Stock stock(String digits) {
		int id = num(digits);
		return id >= 1 && id <= stocks.size() ? stocks.get(id - 1) : null;
	}

	/** One client: requests in, a time frame each second, new ticks of its charted stock. */
	void serve(Socket sock) {
		try (sock) {
			sock.setSoTimeout(50);
			sock.setTcpNoDelay(true);
			InputStream in = sock.getInputStream();
			OutputStream out = new BufferedOutputStream(sock.getOutputStream());
			StringBuilder buf = new StringBuilder();
			byte[] rb = new byte[1024];
			long next = System.nanoTime();
			Stock chart = null;
			int sent = 0;
			while (true) {
				if (System.nanoTime() - next >= 0) {
					next += 1_000_000_000L;
					int now = now();
					out.write(time(now));
					if (chart != null)
						for (int n = passed(chart, now); sent < n; sent++) out.write(quote(chart, sent + 1, true));
					out.flush();
				}
				int r;
				try {
					r = in.read(rb);
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (r < 0) return;
				buf.append(new String(rb, 0, r, StandardCharsets.ISO_8859_1));
				if (buf.length() > 4096) buf.setLength(0);
				int i;
				while ((i = buf.indexOf("rS")) >= 0) {
					int j = buf.indexOf("rS", i + 2);
					String q = buf.substring(i, j < 0 ? buf.length() : j);
					if (j < 0 && !complete(q)) {
						buf.delete(0, i);
						break;
					}
					buf.delete(0, j < 0 ? buf.length() : j);
					int now = now();
					if (q.startsWith("rSK") && q.length() > 4) {
						int e = 4;
						while (e < q.length() && Character.isDigit(q.charAt(e))) e++;
						Stock st = stock(q.substring(4, e));
						if (st != null) {
							chart = st;
							sent = passed(st, now);
							reply(out, st, now, q.charAt(3) - '0');
						}
					} else handle(out, q, now);
				}
				if (buf.indexOf("rS") < 0 && buf.length() > 1) buf.delete(0, buf.length() - 1);
				out.flush();
			}
		} catch (IOException | RuntimeException e) {
			// the client went away
		}
	}

	/** Whether the last request read so far is whole (an rSK ends where the read ended). */
	static boolean complete(String q) {
		if (q.length() < 3) return false;
		char c = q.charAt(2);
		if (c == 'S' || c == 'K') return q.length() >= 5;
		return c != 'D' || q.length() >= 5 && q.length() >= 5 + 4 * num(q.substring(3, 5));
	}

	/** rSK: reference, quote, more prices, book, the ticks so far, then the K rows of the period. */
	void reply(OutputStream out, Stock st, int now, int period) throws IOException {
		int n = passed(st, now);
		out.write(ref(st));
		if (n > 0) out.write(quote(st, n, false));
		out.write(more(st, now));
		F f = s(st, '<');
		for (int i = 0; i < 8; i++)
			if (st.book[2 * i] > 0) f.b1(0x70 | (i < 4 ? i : i + 4)).p(st.book[2 * i]).b4(st.book[2 * i + 1]);
		out.write(f.done());
		for (int i = 0; i < n; i += 10) {
			f = s(st, ';').b2(i + 1);
			for (int k = i; k < Math.min(n, i + 10); k++) {
				int[] t = st.ticks.get(k);
				tt(f, t[0]).b1(0x70 | (t[3] > 0 ? 2 : 0) | (t[4] > 0 ? 1 : 0)).p(t[1]).b4(t[2]);
				if (t[3] > 0) f.b2(t[1] - t[3]);
				else f.b1(0xFF);
				if (t[4] > 0) f.b2(t[4] - t[1]);
				else f.b1(0xFF);
			}
			out.write(f.done());
		}
		List<int[]> r = rows(st, period);
		for (int i = 0; i < r.size(); i++) {
			int[] d = r.get(i);
			f = new F('K').b2(st.id).b2(period).b2(i + 1).b1(0).le((d[0] - 19860000L) * 10000, 4);
			for (int k = 1; k < 6; k++) f.le(d[k], 4);
			out.write(f.done());
		}
	}

	byte[] ref(Stock st) {
		return s(st, '0').b1(0x54).p(st.ref).p(st.up).p(st.dn).done();
	}

	void handle(OutputStream out, String q, int now) throws IOException {
		if (q.startsWith("rS8")) {
			out.write(s(null, '8').b2(stocks.size()).done());
			Charset big5 = Charset.forName("Big5");
			for (Stock st : stocks) {
				F f = s(st, '8').b1(st.cls);
				byte[] c = String.format("%12s%-6s%-8s", "", st.code, "").getBytes(big5), nm = st.name.getBytes(big5);
				System.arraycopy(nm, 0, c, 18, nm.length);
				for (int i = 0; i < 26; i++) f.b1(c[i]); // bytes 7-18 spaces, 19-24 code, 25-32 name
				out.write(f.done());
			}
		} else if (q.startsWith("rSSK")) {
			F f = new F('W');
			for (Stock st : stocks)
				if (st.kind == q.charAt(4) - '0' && f.n < 140) f.le(st.id, 2);
			out.write(f.done());
		} else if (q.startsWith("rSD") && q.length() >= 5) {
			int c = Math.min(48, num(q.substring(3, 5)));
			for (int i = 5; i + 4 <= q.length() && i < 5 + 4 * c; i += 4) {
				Stock st = stock(q.substring(i, i + 4));
				if (st == null) continue;
				out.write(ref(st));
				int n = passed(st, now);
				if (n > 0) out.write(quote(st, n, false));
				out.write(more(st, now));
			}
		}
	}
}
