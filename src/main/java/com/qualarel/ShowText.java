/*
 * Formats per-stock values from globals arrays, indexed by stock id, into TextViews by setting
 * both text and color. Prices are integers scaled by 1000 and are shown with 0 to 3 decimals,
 * fewer as the magnitude grows. Colors compare a price with yes[id]: red above, green below, white
 * when equal or when there is no reference. GetP63 and GetP73 are static and return fixed-width
 * strings instead of touching a view.
 */
package com.qualarel;

import android.graphics.Color;
import android.widget.TextView;

public class ShowText {
	  //  將股票資料顯顯式在各控制項
	  public ShowText()	{
		
	  }
	    
	  public void ShowTextStockCode(int id, TextView show,int cc)	{
	    show.setTextColor(cc); 
	    show.setText(globals.StockCodeS[id].trim());
	  }
	
      public void ShowTextStockName(int id, TextView show,int cc)	{
	    show.setTextColor(cc); 
    	show.setText(globals.StockNameS[id].trim()); 
	  }
    
      /**
       * Decimal count comes from the scaled magnitude: 123456789 gives 0, 12345678 gives 1,
       * 1234567 gives 2, and anything smaller, including every negative value, gives 3.
       */
      public int GetDec(int value) {
        if (value>=100000000)		{
          return 0; 
        }
        else
        if (value>=10000000)		{
          return 1;
        }
        else
        if (value>=1000000)		{
          return 2;
        }
        else
          return 3;
      }

      /**
       * Builds a price string about six characters wide, with separate bands for negative values;
       * zero and values of 1000000000 or more give dashes. For example, 12345 gives "12.345",
       * -12345 gives "-12.34" and 2345678 gives "2345.6".
       */
      public static String GetP63(int value)	{
        String Ps;

    	if (value==0)		{
    	      Ps = "  --  ";
    	}
    	else    
    	if (value <=-1000000)		{
    	      Ps = String.format("%6d",(value/1000));    //0
    	}
    	else
    	if (value<=-100000)		{
    	      // The fraction digits use -value so they stay positive while the integer part keeps
    	      // the sign.
    	      Ps = String.format("%4d.%d",value/1000,-value/100%10);      //1
    	}
    	else
    	if (value<=-10000)		{
    	      Ps = String.format("%3d.%02d",value/1000,-value/10%100);    //2
    	}
    	else
    	if (value<100000)		{
    	      // The sign is prefixed by hand because value/1000 is 0 between -999 and 999, so -500
    	      // still gives "-0.500".
    	      Ps = String.format("%2s.%03d",(value<0?"-":"")+Math.abs(value/1000),Math.abs(value%1000));      //3
    	}
        else
        if (value<1000000)		{
    	      Ps = String.format("%3d.%02d",value/1000,value/10%100);    //2
    	}
        else
        if (value<10000000)		{
          Ps = String.format("%4d.%d",value/1000,value/100%10);      //1
        }
        else
        if (value<1000000000)		{
          Ps = String.format("%6d",(value/1000));    //0
        }
        else {
          Ps = "  --  ";
        }      
       
        return Ps;
      }

      /**
       * Uses the same scheme as GetP63 but one character wider, so each decimal count covers ten
       * times the range; for example, 123456 gives "123.456", and zero or 1000000000 and above
       * give dashes.
       */
      public static String GetP73(int value)	{
        String Ps;
        
        if (value==0)		{
          Ps = "  ---  ";
        }
        else
        if (value<=-10000000)		{
          Ps = String.format("%7d",(value/1000));    //0
        }
        else
        if (value<=-1000000)		{
          Ps = String.format("%5d.%d",value/1000,-value/100%10);      //1
        }
        else
        if (value<=-100000)		{
          Ps = String.format("%4d.%02d",value/1000,-value/10%100);    //2
        }
        else
        if (value<1000000)		{
          Ps = String.format("%3s.%03d",(value<0?"-":"")+Math.abs(value/1000),Math.abs(value%1000));      //3
        }
        else
        if (value<10000000)		{
          Ps = String.format("%4d.%02d",value/1000,value/10%100);    //2
        }
        else
        if (value<100000000)		{
          Ps = String.format("%5d.%d",value/1000,value/100%10);      //1
        }
        else
        if (value<1000000000)		{
    	  Ps = String.format("%7d",(value/1000));    //0
    	}
    	else {
    	      Ps = "  ---  ";
        }      
     
        return Ps;          
      }

      /**
       * Decimals come only from GetDec, so 15250 gives "15.250" and 12345678 gives "12345.7".
       */
      public void ShowStockValue(int value, TextView show, int cc)	{
        show.setTextColor(cc);        
        int dec = GetDec(value);
        if (dec==0)		{                    //控制小數
          show.setText(String.format("%6d",value/1000));    //0
        }
        else if (dec==1)		{
          show.setText(String.format("%6.1f",value/1000.0));    //1
        }
        else if (dec==2)		{
          show.setText(String.format("%6.2f",value/1000.0));    //2
        }
        else {
          show.setText(String.format("%6.3f",value/1000.0));    //3
        }
      }      
           
      public void ShowTextUpdn(int value,int id, TextView show)	{
        //設定漲跌值之顯示格式
        int updn ;
        // The change is measured from yes[id] and is shown as a magnitude, with its direction
        // carried only by the color.
        updn  = value - globals.yes[id];   //計算漲跌
        
        // When the reference or the price is zero, a blank is shown instead of a change equal to
        // the full price.
        if (globals.yes[id]==0 || value==0)		{
          show.setTextColor(Color.WHITE);
          show.setText("   ");
        }
        else
        {    
          if (updn>0) 			{
            show.setTextColor(Color.RED);    //漲
          }
          else        
          if (updn<0)			{
            show.setTextColor(Color.GREEN);  //跌  
            updn *= -1;
          }
          else
            show.setTextColor(Color.WHITE);   //平
        
          // Decimals follow the price, not the change: price 10500 against yes 10000 gives updn
          // 500, drawn in red as " 0.500".
          int dec = GetDec(value);
          if (dec==0)
            show.setText(String.format("%6d",updn/1000));             //0
          else
          if (dec==1)
            show.setText(String.format("%6.1f",updn/1000.0));    //1
          else
          if (dec==2)
            show.setText(String.format("%6.2f",updn/1000.0));    //2
          else
            show.setText(String.format("%6.3f",updn/1000.0));    //3
        }
      }
  
      public void ShowTextStockValue(int value, int id, TextView show) {
        //顯示個股價格之顯示格式
        if (value>0) 		{
          // Without a positive reference, only the text color is set and the background is left as
          // it was.
          if (globals.yes[id]>0) {
          
          	 if (value>globals.yes[id]) {
        		 // Hitting up[id] exactly is marked with a red background and white text, and
        		 // hitting dn[id] with green and black; any other price resets the background to
        		 // transparent.
        		 if (value == globals.up[id]) {
        	          show.setBackgroundColor(Color.RED);
        	          show.setTextColor(Color.WHITE);        	  
        		 }
        		 else {
        	          show.setBackgroundColor(Color.TRANSPARENT); 
                 	  show.setTextColor(Color.RED);
        		 }
        	}
        	else
        	if (value<globals.yes[id]) {
        		 if (value == globals.dn[id]) {
        	          show.setBackgroundColor(Color.GREEN);
        	          show.setTextColor(Color.BLACK);          	  
        		 }
        		 else {
        	          show.setBackgroundColor(Color.TRANSPARENT); 
                 	  show.setTextColor(Color.GREEN);
        		 }
        	}
        	else {
        		  show.setBackgroundColor(Color.TRANSPARENT); 
                  show.setTextColor(Color.WHITE);
        	}
          }
          else {
                show.setTextColor(Color.WHITE);        	  
          }
          int dec = GetDec(value);
          if (dec==0)
        	  show.setText(String.format("%6d",(value/1000)));
            else	        
            if (dec==1)
            	show.setText(String.format("%6.1f",value/1000.0));
            else
            if (dec==2)
            	show.setText(String.format("%6.2f",value/1000.0));
            else
            	show.setText(String.format("%6.3f",value/1000.0));
        }
        else 	{
          show.setTextColor(Color.WHITE);
          show.setText("   ");
        }
        
      }
    
        public void ShowStockVol(int id, TextView show)		{  //成交量        
          show.setTextColor(Color.WHITE);
          // Masking with 0xffffffffL reads the stored int as unsigned 32 bits, so large counts
          // never print as negative; 250000 gives "  250K" and an unsigned 3000000000 gives "
          // 3000M".
          long vv = globals.vol[id] & 0xffffffffL;  
                        
          if (vv<100000) {
            show.setText(String.format("%6d",vv));
          }
          else         
          if (vv<100000000) {      
        	  show.setText(String.format("%5dK",vv/1000));
          }
          else {
  
        	  show.setText(String.format("%5dM",vv/1000000));
          }

        }
    
        /**
         * This signed variant uses higher thresholds, so 1500000 gives " 1500K", while zero or
         * negative values give six spaces.
         */
        public void ShowStockVolC(int value,TextView show,int cc)		{
          show.setTextColor(cc);            
          if (value>0)		{
            if (value<1000000) {
              show.setText(String.format("%6d",(value)));
            }
            else
            if (value<1000000000) {
              show.setText(String.format("%5dK",(value)/1000));
            }
            else {
              show.setText(String.format("%5dM",(value)/1000000));
            }	
          }
          else
          show.setText("      ");
        }

        //* 顯示漲跌幅度
        public void ShowStockPersion(int id, TextView show)	{
          if (globals.deal[id]==0 || globals.yes[id]==0)		{
            show.setText("    ");
          }
          else
          {         
            // The cast applies to the difference, so the multiply by 10000 is done in float and
            // cannot overflow int. The result is in hundredths of a percent, so deal 10500 and yes
            // 10000 give 500, shown as "5.00%".
            float val =(float)(globals.deal[id]- globals.yes[id])*10000/globals.yes[id];
            if (val >0) {
              show.setTextColor(Color.RED);
              show.setText(String.format("%4.2f%c",val/100.0,'%')); 
            }
            else         
            if (val<0)		{
              show.setTextColor(Color.GREEN);
              // Dividing by -100 shows a fall as a positive percentage, with the direction given
              // only by the green color.
              show.setText(String.format("%4.2f%c",val/-100.0,'%')); 
            }
            else      		{
              show.setTextColor(Color.WHITE);
              show.setText(String.format("%4.2f%c",val/100.0,'%')); 
            }
    	  }
        }  
}
