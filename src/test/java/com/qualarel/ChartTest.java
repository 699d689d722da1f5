package com.qualarel;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** myViewo's bars, today's fold, keys and taps, from globals set here (no feed). */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

	@Before
	public void setUp() throws Exception {
		globals.clientSkt = null; // an older connection stops feeding at its next byte
		Thread.sleep(20);
		globals.StockCodeS[0] = "2330";
		globals.StockNameS[0] = "台積電";
		globals.TblClass[0] = 0;
		globals.tkid = globals.fkid = 0;
		for (int[] r : globals.b5s5) r[0] = r[1] = 0;
		globals.yes[0] = 1000;
		globals.up[0] = 1100;
		globals.dn[0] = 900;
		globals.tkin = globals.fkin = 0;
		globals.InTrade = '1';
		globals.Hour = 13;
		globals.Min = 5;
		globals.KDate = 20261216;
	}

	private static myViewo view(int wtype) {
		return new myViewo(RuntimeEnvironment.getApplication(), 0, wtype);
	}

	private static void row(int i, int... want) {
		assertArrayEquals("row " + i, want, Arrays.copyOf(globals.kdat[i], want.length));
	}

	@Test
	public void minuteBarsFromTicksFillEmptyMinutesSkipTheGapAndMergeFive() {
		int[][] ticks = {{93215, 0, 0, 1010, 5}, {93240, 0, 0, 1020, 3}, {93259, 0, 0, 1005, 2}, {93330, 0, 0, 0, 9},
				{93410, 0, 0, 1015, 1}, {120000, 0, 0, 1030, 4}, {130230, 0, 0, 995, 7}};
		for (int i = 0; i < ticks.length; i++) globals.tick[i] = ticks[i].clone();
		globals.tkin = ticks.length;
		List<String> t = StandIn.texts(view(0));
		assertEquals(126, globals.ktin); // 09:30-11:30 and 13:00-13:05 inclusive
		row(0, 931, 1000, 1000, 1000, 1000, 0); // before the first tick: yesterday's price
		row(2, 933, 1010, 1020, 1005, 1005, 10);
		row(3, 934, 1005, 1005, 1005, 1005, 0); // the zero-price tick adds nothing
		row(4, 935, 1015, 1015, 1015, 1015, 1);
		row(119, 1130, 1030, 1030, 1030, 1030, 4); // a tick in the gap counts for 11:29
		row(120, 1301, 1030, 1030, 1030, 1030, 0);
		row(122, 1303, 995, 995, 995, 995, 7);
		row(125, 1306, 995, 995, 995, 995, 0, 20261216);
		assertTrue(t.toString(), t.contains("20261216 1306"));
		StandIn.texts(view(1));
		assertEquals(26, globals.ktin);
		row(0, 935, 1000, 1020, 1000, 1015, 11);
		row(23, 1130, 1015, 1030, 1015, 1030, 4);
		row(24, 1305, 1030, 1030, 995, 995, 7);
		row(25, 1306, 995, 995, 995, 995, 0);
		int[][] clock = {{'1', 12, 10, 120}, {'1', 9, 44, 15}, {'2', 15, 30, 240}}; // in the gap, morning, closed
		for (int[] c : clock) {
			globals.InTrade = (byte) c[0];
			globals.Hour = (byte) c[1];
			globals.Min = (byte) c[2];
			StandIn.texts(view(0));
			assertEquals(Arrays.toString(c), c[3], globals.ktin);
		}
	}

	@Test
	public void dayWeekMonthFoldTodayIntoANewOrTheLastBar() {
		globals.open[0] = 1010;
		globals.high[0] = 1060;
		globals.low[0] = 970;
		globals.deal[0] = 1040;
		globals.vol[0] = 300;
		globals.fkin = 1;
		int[][] cases = { // wtype, last row's date, today, 1 new bar, 2 merged, 0 left alone
				{7, 20261215, 20261216, 1}, {7, 20261216, 20261216, 0},
				{8, 20261211, 20261214, 1}, {8, 20261209, 20261217, 1}, {8, 20261214, 20261216, 2},
				{9, 20261130, 20261201, 1}, {9, 20261214, 20261216, 2}};
		for (int[] c : cases) {
			globals.fdat[0] = new int[] {900, 1000, 1050, 980, 1020, 500, c[1]};
			globals.KDate = c[2];
			StandIn.texts(view(c[0]));
			int[][] want = {{900, 1000, 1050, 980, 1020, 500, c[1]}, {900, 1010, 1060, 970, 1040, 300, c[2]},
					{900, 1000, 1060, 970, 1040, 800, c[2]}};
			assertEquals(Arrays.toString(c), c[3] == 1 ? 2 : 1, globals.ktin);
			assertArrayEquals(Arrays.toString(c), want[c[3]], Arrays.copyOf(globals.kdat[globals.ktin - 1], 7));
		}
	}

	private static int field(myViewo v, String name) throws Exception {
		Field f = myViewo.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(v);
	}

	/** Touches (x, y), redraws and checks that the header shows the date of kdat row r. */
	private static void touch(myViewo v, float x, float y, int r) {
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		List<String> t = StandIn.texts(v);
		assertTrue("row " + r + " " + t, t.contains(String.format("%08d     ", 20261001 + r)));
	}

	private static void key(myViewo v, int k, int r) {
		touch(v, k * 60 + 30, 790, r);
	}

	@Test
	public void keysStepBackCancelShiftZoomAndTapsSelectABar() throws Exception {
		globals.fkin = 40;
		for (int i = 0; i < 40; i++) globals.fdat[i] = new int[] {900, 1000 + i, 1010 + i, 990 + i, 1000 + i, 100 + i, 20261001 + i};
		globals.KDate = 20261040;
		myViewo v = view(7);
		assertTrue(StandIn.texts(v).contains("放大"));
		assertEquals(26, field(v, "WDAY"));
		key(v, 3, 35); // back 5
		key(v, 2, 34); // back 1
		key(v, 4, 26); // back 8
		key(v, 4, 18);
		key(v, 4, 10);
		key(v, 4, 2);
		key(v, 4, 0); // stops at the first bar
		key(v, 5, 39); // 取消
		key(v, 6, 13); // 左移 jumps a window plus one
		key(v, 6, 12);
		key(v, 7, 13); // 右移
		key(v, 5, 39);
		key(v, 2, 39);
		key(v, 7, 39); // 右移 stops at 1
		key(v, 2, 38);
		key(v, 5, 39);
		float bar = 409f / 26;
		touch(v, 5 * bar + bar / 2, 300, 19); // slot 5 of the newest 26 bars
		touch(v, 470, 300, 39); // past the last bar: the newest
		int[] zoom = {11, 13, 15, 3, 15, 13, 15, 3};
		for (int i = 0; i < zoom.length; i++) {
			key(v, i < 4 || i > 5 ? 0 : 1, 39);
			assertEquals(zoom[i], field(v, "DDAY"));
		}
		bar = 409f / 79; // all 40 bars fit
		touch(v, 5 * bar + bar / 2, 300, 5);
		touch(v, 42 * bar, 300, 39);
		key(v, 6, 0); // 左移 to the first bar

		myViewo intraday = view(0);
		assertFalse(StandIn.texts(intraday).contains("放大"));
		intraday.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 790, 0));
		intraday.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 90, 790, 0));
		assertEquals(9, field(intraday, "DDAY"));
	}
}
