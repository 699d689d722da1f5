package com.qualarel;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import java.util.List;
import java.util.function.IntFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ShowText's formatting of prices, changes and volumes, and the chart's volume scale. */
@RunWith(RobolectricTestRunner.class)
public class ShowTextTest {

	private final ShowText st = new ShowText();
	private TextView tv;

	@Before
	public void setUp() {
		tv = new TextView(RuntimeEnvironment.getApplication());
		globals.yes[0] = 10000;
		globals.up[0] = 11000;
		globals.dn[0] = 9000;
		globals.deal[0] = 10500;
		globals.vol[0] = 0;
	}

	private static void table(IntFunction<String> f, Object... c) {
		for (int i = 0; i < c.length; i += 2) assertEquals("value " + c[i], c[i + 1], f.apply((Integer) c[i]));
	}

	private void is(String text, int colour) {
		assertEquals(text, tv.getText().toString());
		assertEquals(colour, tv.getCurrentTextColor());
	}

	private int bg() {
		return ((ColorDrawable) tv.getBackground()).getColor();
	}

	@Test
	public void getP63CutsDecimalsAtEachThresholdAndDashesZeroAndOverflow() {
		table(ShowText::GetP63, 0, "  --  ", 1000000000, "  --  ", 999999999, "999999",
				10000000, " 10000", 9999999, "9999.9", 1000000, "1000.0", 999999, "999.99",
				100000, "100.00", 99999, "99.999", 1, " 0.001",
				-1000000, " -1000", -999000, "-999.0", -100000, "-100.0", -99000, "-99.00",
				-10000, "-10.00", -9000, "-9.000", -123456, "-123.4", -12345, "-12.34", -500, "-0.500");
	}

	@Test
	public void getP73KeepsThreeDecimalsBelowAMillion() {
		table(ShowText::GetP73, 0, "  ---  ", 1000000000, "  ---  ", 999999999, " 999999",
				100000000, " 100000", 99999999, "99999.9", 10000000, "10000.0", 9999999, "9999.99",
				1000000, "1000.00", 999999, "999.999", 123456, "123.456", 100000, "100.000", 1, "  0.001",
				-10000000, " -10000", -9999000, "-9999.0", -1000000, "-1000.0", -990000, "-990.00",
				-100000, "-100.00", -99000, "-99.000", -1234567, "-1234.5", -123456, "-123.45", -500, " -0.500");
	}

	@Test
	public void stockValueColoursAgainstYesterdayAndFillsAtTheLimits() {
		st.ShowTextStockValue(10500, 0, tv);
		is("10.500", Color.RED);
		assertEquals(Color.TRANSPARENT, bg());
		st.ShowTextStockValue(11000, 0, tv);
		is("11.000", Color.WHITE);
		assertEquals(Color.RED, bg());
		st.ShowTextStockValue(9500, 0, tv);
		is(" 9.500", Color.GREEN);
		assertEquals(Color.TRANSPARENT, bg());
		st.ShowTextStockValue(9000, 0, tv);
		is(" 9.000", Color.BLACK);
		assertEquals(Color.GREEN, bg());
		st.ShowTextStockValue(10000, 0, tv);
		is("10.000", Color.WHITE);
		assertEquals(Color.TRANSPARENT, bg());
		st.ShowTextStockValue(0, 0, tv);
		is("   ", Color.WHITE);
		globals.yes[0] = 0;
		st.ShowTextStockValue(10500, 0, tv);
		is("10.500", Color.WHITE);
	}

	@Test
	public void updnShowsTheColouredMagnitudeWithThePricesDecimals() {
		st.ShowTextUpdn(12500, 0, tv);
		is(" 2.500", Color.RED);
		st.ShowTextUpdn(9500, 0, tv);
		is(" 0.500", Color.GREEN);
		st.ShowTextUpdn(10000, 0, tv);
		is(" 0.000", Color.WHITE);
		int[][] c = {{1000000, 1234567}, {10000000, 12345678}, {100000000, 123456789}};
		String[] want = {"234.57", "2345.7", " 23456"};
		for (int i = 0; i < 3; i++) {
			globals.yes[0] = c[i][0];
			st.ShowTextUpdn(c[i][1], 0, tv);
			is(want[i], Color.RED);
		}
		globals.yes[0] = 0;
		st.ShowTextUpdn(12500, 0, tv);
		is("   ", Color.WHITE);
	}

	@Test
	public void persionShowsTheColouredPercentMagnitude() {
		st.ShowStockPersion(0, tv);
		is("5.00%", Color.RED);
		globals.deal[0] = 9500;
		st.ShowStockPersion(0, tv);
		is("5.00%", Color.GREEN);
		globals.deal[0] = 10000;
		st.ShowStockPersion(0, tv);
		is("0.00%", Color.WHITE);
		globals.deal[0] = 0;
		st.ShowStockPersion(0, tv);
		assertEquals("    ", tv.getText().toString());
	}

	@Test
	public void volumesReadUnsignedAndScaleToKAndM() {
		globals.vol[0] = (int) 3000000000L;
		st.ShowStockVol(0, tv);
		is(" 3000M", Color.WHITE);
		globals.vol[0] = 2500000;
		st.ShowStockVol(0, tv);
		assertEquals(" 2500K", tv.getText().toString());
		globals.vol[0] = 99999;
		st.ShowStockVol(0, tv);
		assertEquals(" 99999", tv.getText().toString());
		table(v -> {
			st.ShowStockVolC(v, tv, Color.YELLOW);
			assertEquals(Color.YELLOW, tv.getCurrentTextColor());
			return tv.getText().toString();
		}, 999999, "999999", 1234567, " 1234K", 1234567890, " 1234M", 0, "      ");
	}

	@Test
	public void codeAndNameDropTheTablePadding() {
		globals.StockCodeS[0] = "2330  \u0000\u0000";
		globals.StockNameS[0] = "台積電   ";
		st.ShowTextStockCode(0, tv, Color.CYAN);
		is("2330", Color.CYAN);
		st.ShowTextStockName(0, tv, Color.YELLOW);
		is("台積電", Color.YELLOW);
	}

	@Test
	public void dayChartVolumeScaleReadsUnsignedPastTwoToThe31() {
		globals.tkid = globals.fkid = 0;
		globals.StockCodeS[0] = "2330";
		globals.StockNameS[0] = "台積電";
		globals.TblClass[0] = 0;
		globals.tkin = 0;
		for (int[] r : globals.b5s5) r[0] = r[1] = 0;
		globals.fkin = 2;
		globals.fdat[0] = new int[] {900, 10000, 10500, 9800, 10200, 1500000, 20240102};
		globals.fdat[1] = new int[] {900, 10200, 10600, 10100, 10400, (int) 3000000000L, 20240103};
		globals.KDate = 20240103;
		globals.ktin = 0;
		List<String> texts = StandIn.texts(new myViewo(RuntimeEnvironment.getApplication(), 0, 7));
		assertEquals(2, globals.ktin);
		assertTrue(texts.toString(), texts.contains(" 3000M"));
		assertTrue(texts.toString(), texts.contains(" 1500K"));
		for (String s : texts) assertFalse(s, s.matches(".*-\\s*\\d.*"));
	}
}
