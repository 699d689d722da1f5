/*
 * Settings screen that fills two fields from globals; on save it stores the edited values in
 * globals and in the private "info" preferences and then closes, while cancel just closes.
 * Meanwhile a clock thread posts an empty message every 750 ms to a handler, which refreshes the
 * connection message and the time from globals. The thread starts at the end of onCreate and is
 * stopped in onDestroy.
 */
package com.qualarel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class Setup1 extends Activity {

	private EditText Ext2; //身分證密碼
	private EditText Ext3; //申購帳號
	
	private Button Btn1;  
	private Button Btn2;  

	private TextView Txt1; //主題
	private TextView Txt2; //連接
	private TextView Txt3; //暫時時間	
	private Thread T1; //時鐘
	  	  
	@Override   
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.setup);
		
		Txt1 = (TextView) findViewById(R.id.TextView01);		
		Txt1.setTextColor(0xffffa500);
		Txt1.setText("設定帳號");
		Txt2 = (TextView) findViewById(R.id.TextView04);
		Txt2.setTextColor(Color.WHITE);
		Txt2.setText(globals.clientSkt.getMessage() );
		Txt3 = (TextView) findViewById(R.id.TextView05);
		Txt3.setTextColor(Color.WHITE);
		Txt3.setText("          "); 
		
		Ext2 = (EditText) findViewById(R.id.EditText02);		
		Ext2.setText(globals.IdPws);
		Ext3 = (EditText) findViewById(R.id.EditText03);		
		Ext3.setText(globals.Mac);		
		
		
		Btn1 =(Button) findViewById(R.id.Button01);
		Btn1.setText("儲存");
		Btn2 =(Button) findViewById(R.id.Button02);
		Btn2.setText("取消");
		
	  	Btn1.setOnClickListener(new View.OnClickListener()
	  	{	  
	  		@Override
		public void onClick(View v)	{
			  // The first field is trimmed and upper-cased, while the second is only trimmed.
			  globals.IdPws = Ext2.getText().toString().trim().toUpperCase();
			  globals.Mac = Ext3.getText().toString().trim();
			  
			// 資料存入 Preference
			SharedPreferences user = getSharedPreferences("info", MODE_PRIVATE);
			SharedPreferences.Editor editor = user.edit();			
			// Ips is written back unchanged, so all three keys are rewritten on each save, and
			// commit writes them synchronously before finish is called.
			editor.putString("IPNAME", globals.Ips); 
			editor.putString("PASSWORD", globals.IdPws);
			editor.putString("MAC", globals.Mac);					
			editor.commit(); 
			
			Setup1.this.finish();
    		}   
	  	});  
    
	  	Btn2.setOnClickListener(new View.OnClickListener()
	  	{
	  		@Override
            public void onClick(View v)	{ 
	  			Setup1.this.finish();
            }   
	  	});  
		
	  
	  	T1 =new Thread(mRunnable);
	  	T1.setPriority(Thread.MAX_PRIORITY);
	  	T1.start();
	  
	}

	@Override
	protected void onDestroy() {
		// Interrupting makes the pending or next sleep throw, which ends the loop so it stops
		// posting messages to a finished screen.
		T1.interrupt();
		super.onDestroy();
	}

	 private Runnable mRunnable =new Runnable(){
		  public void run()	{
	        while (true) {
	         try	{
	           Thread.sleep(750);
	         } catch(InterruptedException  ie)	{
	    	     return; // onDestroy stops the clock
	         }
	         mHandler.sendMessage(mHandler.obtainMessage());
		   }
		  }
	  };
	  
	  
      /**
       * Created with the activity on the main thread, so handleMessage runs there and may update
       * views even though the messages come from the clock thread.
       */
      Handler mHandler = new Handler()   {
    	  public void handleMessage(Message msg)		{
    	    super.handleMessage(msg); 
		    
    	    Txt2.setText(globals.clientSkt.getMessage() );
    	    
    	    // InTrade 0x30 colors the time white, 0x31 red and any other value green; hours 9,
    	    // minutes 5 and seconds 3 show as 09:05:03.
    	    if (globals.InTrade==0x30) {
    	      Txt3.setTextColor(Color.WHITE);
    	    }
    	    else 
    	    if (globals.InTrade==0x31) {
    		  Txt3.setTextColor(Color.RED); 
    	    }
    	    else {
    		  Txt3.setTextColor(Color.GREEN); 	
    	    }
			
    	    Txt3.setText(String.format("%02d:%02d:%02d", globals.Hour,globals.Min,globals.Sec));
		   }
	  };
	
}
