/*
 * Loads the saved server address, password and account into globals, starts the connection, then
 * switches this one activity between a code-entry layout and a myViewo chart. A typed code is
 * looked up in the stock table the feed fills, and its index becomes both tkid and fkid. Each
 * chart is requested before its view is set. The options menu offers one item per chart period,
 * plus code entry and settings.
 */
package com.qualarel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Launcher: loads the saved settings, connects, asks for a stock code and shows its chart.
 */
public class Main extends Activity {

	private EditText Ext1; //股票代碼
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 讀取 Preference
		SharedPreferences user = getSharedPreferences("info", MODE_PRIVATE);
		// Without a saved address the one from resources is used; the password and account default
		// to empty.
		globals.Ips = user.getString("IPNAME", getString(R.string.ips));
		globals.IdPws = user.getString("PASSWORD", "");
		globals.Mac = user.getString("MAC", "");
		globals.setClient();
		ShowInput();
	}
	
	private void ShowInput() {
		setContentView(R.layout.input);
		Ext1 = (EditText) findViewById(R.id.EditTextI1);
		Ext1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId != EditorInfo.IME_ACTION_DONE) return false;
				String code = Ext1.getText().toString().trim();
				for (int i=0; i<globals.StockNum; i++) {
					// Blank or unfilled table slots are skipped and both sides are trimmed, so
					// "2330" matches a padded "2330  ".
					if (globals.StockCodeS[i] != null && globals.StockCodeS[i].trim().length() > 0
							&& globals.StockCodeS[i].trim().equals(code)) {
						globals.tkid = globals.fkid = i;
						ShowChart(0);
						return true;
					}
				}
				// An unknown code leaves tkid unchanged and the input on screen; returning true
				// consumes the Done action either way.
				Toast.makeText(Main.this, "查無股票代碼 " + code, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}
	
	private void ShowChart(int n) {
		globals.bSendReqK(n);
		setContentView(new myViewo(this, 0, n));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for (int i=0; i<myViewo.timeLabels.length; i++) {
			menu.add(0, i, i, myViewo.timeLabels[i]);
		}
		menu.add(0, 10, 10, "代碼");
		menu.add(0, 11, 11, "設定");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int n = item.getItemId();
		// Ids below 10 are chart periods; while no stock is chosen (tkid still negative) they do
		// nothing.
		if (n < 10) {
			if (globals.tkid >= 0) ShowChart(n);
		} else if (n == 10) {
			ShowInput();
		} else {
			startActivity(new Intent(this, Setup1.class));
		}
		return true;
	}
}
