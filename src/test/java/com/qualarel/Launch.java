package com.qualarel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Does the host's part for a run by hand (see README): starts Main, waits for the stock table, types
 * the code given as -Dcode and Done, lets the feed run and saves a picture of the window.
 * The quote server (or its stand-in) must already be running.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void run() throws Exception {
		Main activity = Robolectric.buildActivity(Main.class).setup().get();
		StandIn.waitFor(() -> globals.StockNum < globals.MaxStockNum && globals.StockCodeS[globals.StockNum - 1] != null, 10);
		System.out.println(globals.clientSkt.getMessage() + ", stocks: " + globals.StockNum);
		EditText code = activity.findViewById(R.id.EditTextI1);
		code.setText(System.getProperty("code", "2330"));
		code.onEditorAction(EditorInfo.IME_ACTION_DONE);
		StandIn.waitFor(() -> false, 5);
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("tkid " + globals.tkid + ", ticks " + globals.tkin + ", screen: target/screen.png");
	}
}
