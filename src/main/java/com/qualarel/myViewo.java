/*
 * Draws a live stock chart as an Android View: a price panel, a volume panel under it, a time
 * axis, a header with code, name and one bar's values and, when the screen is tall enough, a
 * five-level book, recent ticks and a row of touch keys. While no bar is selected, each redraw
 * rebuilds the shared globals.kdat bar table with DONOWKL, from globals.fdat history plus either
 * today's quote or globals.tick folded into bars of windowSizes[WTYPE] minutes. Each panel is
 * drawn in two passes: the first scans the visible bars and sets panelRanges and BASE, the second
 * plots against them, so the first must run before the second. Key and chart taps set MOVE and
 * SHOW, which freeze the table and pick the visible window and cursor bar, and a background thread
 * asks for a redraw every second until the view is detached.
 */
package com.qualarel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

/**
 * Market data is read from static globals fields; the view writes globals.ktin and the rows of
 * globals.kdat, including the moving-average columns from 7 up, on every draw that runs DONOWKL or
 * a first-pass moving-average routine.
 */
public class myViewo extends View{

	private int stockId;
	/**
	 * WIN is the number of stacked chart panels and both constructor branches set it to 2 (price,
	 * then volume). WDAY is the number of bar slots across the plot. WTYPE indexes windowSizes and
	 * timeLabels: 0 draws a close line, 1 to 6 draw minute candles, and 7 and up are period
	 * candles whose boundaries CheckDate decides with WTYPE-7.
	 */
	private int WIN,WDAY,WTYPE;
	/**
	 * Recomputed in every onDraw from the shorter screen side: cellWidth is a fifth of it and
	 * fontSize is a quarter of cellWidth minus 2.
	 */
	private int fontSize, fontHeight, cellWidth;
	private int viewWidth, viewHeight;
	/**
	 * panelHeight is the height given to the charts; keyTop is where the eight list rows would
	 * start if they were placed at the bottom of the view.
	 */
	private int panelHeight,keyTop;
	/**
	 * columnX[0] is the left edge of the plot and columnX[1] its right edge; the range labels and
	 * period name are drawn to the right of columnX[1].
	 */
	private int[] columnX=new int[4];
	/**
	 * rowY[0] is the top of the price panel, rowY[3] the bottom of the chart area, rowY[1] and
	 * rowY[2] the inner grid steps, and rowY[4] the y origin for the book, tick list and keys.
	 */
	private int[] rowY=new int[5];
	private float gridStep;
	/**
	 * Candle and bar half-width is barWidth/barRatio; with barWidth 40 the half-width is 17,
	 * giving a 34 px body inside a 40 px slot.
	 */
	private float barRatio=2.25f,barWidth;
	/**
	 * onDraw sets WDAY to (width-6)/(width/zoomFactor)/DDAY, so the width nearly cancels and the
	 * slot count is about 240/DDAY.
	 */
	private float zoomFactor=240.0f;
	/**
	 * Per panel: [0] top y, [1] bottom y, [2] largest and [3] smallest value among the visible
	 * bars, set by the first drawing pass.
	 */
	private long[][] panelRanges = new long[4][4];
	/**
	 * Value per pixel for each panel, (max-min) divided by the panel height less two font rows and
	 * 4 px; second-pass routines divide values by it to get pixel offsets.
	 */
	private float[] BASE = new float[4];
	//顯示天數
	private int DDAY=9;
	//拖曳
	private int MOVE=0,SHOW=0;
	//交易時間
	private int[][] sessionTable = {
			{570,690,780,900,240},
			{525,825,825,825,300},
			{525,830,830,830,305},
			{525,830,885,1375,795},
			{360,1440,1440,1800,1440},
			{525,825,825,825,300},
	};
	/**
	 * Minutes per bar for each WTYPE; DONOWKL uses it as tmin only when building intraday bars, so
	 * the entries for WTYPE 7 to 9 do not affect aggregation.
	 */
	private int windowSizes[]={1,5,10,15,20,30,60,1440,1440,1440};
	private String buyLabels[]={"買一賣","買二賣","買三賣","買四賣","買五賣"};
	static String timeLabels[]={"走勢","五分","10分","15分","20分","30分","60分","日線","週線","月線"};
	/**
	 * Number of keys drawn by CDKey and the number of equal touch slots in onTouchEvent; the
	 * constructor sets it to 6 or 8.
	 */
	private int KEYN=7;
	/**
	 * Index i is the label of key i and matches case i in onTouchEvent; KEYN is at most 8, so the
	 * ninth entry is not drawn.
	 */
	private String KEY[]={"放大","縮小 "," 一 "," 五 "," 八 ","取消","左移","右移","    "};
	/**
	 * One Paint is shared by all drawing helpers; each sets the color, size or style it needs and
	 * puts the stroke width back to 0 after thick lines, so any setting a helper does not make is
	 * inherited from the previous helper.
	 */
	Paint paint=new Paint();
	/**
	 * Background thread that runs mRunnable for the view's lifetime.
	 */
	private Thread T1;
	
	/**
	 * wday seeds WDAY, but onDraw or DONOWKL replaces it before drawing. Intraday gets six keys,
	 * so the scroll keys at indexes 6 and 7 are neither drawn nor hit by taps.
	 */
	public myViewo(Context context,int wday,int wtype) {
		super(context);
		WDAY=wday;WTYPE=wtype;
		if(WTYPE==0) {
			KEYN=6;
			WIN = 2;
		}else {
			KEYN=8;
			WIN = 2;
		}
		//啟動執行緒
		T1 = new Thread(mRunnable);
		T1.setPriority(Thread.MAX_PRIORITY);
		// Started in the constructor, so redraw ticks begin before the view is attached; they
		// reach the UI through mHandler, which is bound to the constructing thread's Looper.
		T1.start();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Interrupting makes the sleep in mRunnable throw and the loop return; without it the
		// thread would keep posting redraws for a view no longer on screen.
		T1.interrupt();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Index 0 is neutral white, 1 red for a rise, 2 green for a fall, 5 to 8 are the
	 * moving-average colors picked as colors[m+4], and 13 to 15 have half alpha; 15 draws the grid
	 * lines.
	 */
	private int colors[]={
			Color.WHITE,Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
			0xFF00DDDD,0xFFDD00DD,0xFFDDDD00,0xFFDDDDDD,0xFF003A3A,
			0xFF3A003A,0xFF3A3A00, 0xFF00FFFF,0x80FF0000,0x8000FF00,0x800000FF,
	};
	@Override
	protected void onDraw(Canvas canvas) {
		int kdayE,kdayS;
		super.onDraw(canvas);
		stockId=globals.tkid;
		viewWidth=getWidth();
		viewHeight=getHeight();
		// MOVE or SHOW above zero means the user is browsing: DONOWKL is skipped so the table
		// stays as last built. With ktin 100 and WDAY 26, MOVE 30 gives kdayS 70 (bars 70 to 95,
		// cursor on the first), while MOVE 10 keeps the newest 26 bars with kdayS 74.
		if(MOVE>0||SHOW>0) {
			kdayE= globals.ktin;
			// Intraday keeps the slot count DONOWKL took from the session table; other types
			// recompute it since DDAY may have changed.
			if(WTYPE>0)WDAY=(int)(((viewWidth-6)/(viewWidth/zoomFactor))/DDAY);
			if (kdayE > WDAY){
				kdayE=WDAY;
				if(MOVE>kdayE) {
					kdayS=globals.ktin-MOVE;
				}else {
					kdayS=globals.ktin-kdayE;
				}
			}else{
				kdayE= globals.ktin;
				kdayS=0;
			}
		}else{
			// Example: width 1080 gives 1074/(1080/240)=238.7, divided by DDAY 9 gives 26 slots;
			// for intraday DONOWKL overwrites WDAY on the next line, before kdayE is chosen.
			WDAY=(int)(((viewWidth-6)/(viewWidth/zoomFactor))/DDAY);
			// Rebuilds the bars and stores their count; kdayE is the number of bars drawn and
			// kdayS the index of the first, so the newest min(ktin, WDAY) bars are shown.
			globals.ktin=DONOWKL(stockId,windowSizes[WTYPE]) ;
			if(globals.ktin>WDAY) {
				kdayE= WDAY;
				kdayS=globals.ktin-kdayE;
			}else {
				kdayE= globals.ktin;
				kdayS=0;
			}
		}
		//版面大小
		if(viewWidth>viewHeight) panelHeight=viewHeight;
		else panelHeight=viewWidth;
		// Example 1080x1920: cellWidth 216, fontSize 52, keyTop 1920-417=1503; since 1503 is not
		// below 1080 the charts get 1503 px and the lists and keys go below them. In landscape
		// 1920x1080 keyTop is 663, so the charts take the full height and only the keys are drawn.
		fontSize=panelHeight/5;
		cellWidth=fontSize;
		fontSize=fontSize/4-2;
		fontHeight=fontSize+4;
		// Eight font rows are reserved under the charts: five book rows and three tick rows.
		keyTop=viewHeight-fontSize*8-1;
		if(keyTop<panelHeight) {
			panelHeight=viewHeight;
		}else {
			panelHeight=keyTop;
		}
		//顯示x軸
		columnX[0]=1;
		columnX[1]=viewWidth-fontSize*3;
		// The plot width less 4 px of padding is split evenly into WDAY slots; bar lx is centred
		// between barWidth*lx and barWidth*(lx+1).
		barWidth=(float)(columnX[1]-columnX[0]-4)/(float)WDAY;
		//顯示y軸
		rowY[0]=fontSize+fontSize+4;
		rowY[3]=panelHeight-fontSize*2-8;
		rowY[4]=panelHeight-fontSize-1-8;
		// The chart area is cut into three equal steps; the integer casts can leave the last step
		// a pixel short.
		gridStep=(rowY[3]-rowY[0])/3.0f;
		rowY[1]=(int)gridStep+rowY[0];
		rowY[2]=(int)gridStep+rowY[1];
		// Panel 0 takes two steps and panel 1 one, each starting where the previous ends, so the
		// price panel gets two thirds of the height.
		for (int i=0;i<WIN;i++) {
			if(i==0) {
				panelRanges[i][0]=rowY[0];
				panelRanges[i][1]=(int)gridStep+(int)gridStep+panelRanges[i][0];
			}else {
				panelRanges[i][0]=panelRanges[i-1][1];
				panelRanges[i][1]=(int)gridStep+panelRanges[i][0];
			}
		}
		paint.setAntiAlias(true);
		//顯示代碼名稱
		CDTextC(paint,canvas,stockId,fontSize,0,fontSize);
		CDTextS(paint,canvas,stockId,fontSize,cellWidth*1,fontSize);
    	//日期 價 量
		if(globals.ktin>0) {
			int i;
			if(SHOW>0) {
				if(SHOW>kdayE) {
					i=kdayS+kdayE-1;
				}else {
					i=kdayS+kdayE-SHOW;
				}
			}else if(MOVE>0) {
				i=globals.ktin-MOVE;
			}else {
				i=globals.ktin-1;
			}
			CDTextDD(paint,canvas,i,fontSize,0,fontSize*2);
			// The close is colored by comparing it with the same bar's open, column 1.
			if(globals.kdat[i][4]>globals.kdat[i][1]) {
				CDTextPCT(paint, canvas, colors[1], 3, globals.kdat[i][4],fontSize,cellWidth*2,fontSize);
			}else if(globals.kdat[i][4]<globals.kdat[i][1]) {
				CDTextPCT(paint, canvas, colors[2], 3, globals.kdat[i][4],fontSize,cellWidth*2,fontSize);
			}else {
				CDTextPCT(paint, canvas, colors[0], 3, globals.kdat[i][4],fontSize,cellWidth*2,fontSize);
			}
			CDTextPCT(paint,canvas,colors[0],0,globals.kdat[i][1],fontSize,cellWidth*2,fontSize*2);
			CDTextPCT(paint,canvas,colors[1],1,globals.kdat[i][2],fontSize,cellWidth*3+cellWidth/2,fontSize);
			CDTextPCT(paint,canvas,colors[2],2,globals.kdat[i][3],fontSize,cellWidth*3+cellWidth/2,fontSize*2);
		}
    	//顯示x軸時間
		CDDLine(paint, canvas, stockId,WIN,kdayS,kdayE,WTYPE);
    	//顯示價與均線
		if(WTYPE==0) {
			// Pass 0 sets the range and scale and pass 1 plots with them, so swapping the calls
			// would plot with the previous draw's values.
			DRAW00(paint, canvas, stockId,0,kdayS,kdayE,0);
			DRAW00(paint, canvas, stockId,0,kdayS,kdayE,1);
		}else {
			DRAW01(paint, canvas, stockId,0,kdayS,kdayE,0);
			DRAW01(paint, canvas, stockId,0,kdayS,kdayE,1);
		}
    	//顯示量與均線
		if(WTYPE==0) {
			DRAW0V(paint, canvas, stockId,1,kdayS,kdayE,0);
			DRAW0V(paint, canvas, stockId,1,kdayS,kdayE,1);
		}else {
			DRAW02(paint, canvas, stockId,1,kdayS,kdayE,0);
			DRAW02(paint, canvas, stockId,1,kdayS,kdayE,1);
		}
    	//顯示key和五檔
		if(panelHeight<viewHeight) {
			// The book and tick list only fit when charts leave room below; otherwise the keys sit
			// right under the chart area.
			DOLIST5(paint, canvas, stockId,0,rowY[4],5);
			DOLISTT(paint, canvas, stockId,0,rowY[4],3);
			CDKey(paint,canvas,stockId,KEYN,viewWidth,rowY[4]+fontSize*8);
		}else {
			CDKey(paint,canvas,stockId,KEYN,viewWidth,rowY[4]);
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Only ACTION_UP acts, but the method returns true for every event so the view keeps
		// receiving the gesture after ACTION_DOWN.
		float x=(int)event.getX();
		float y=(int)event.getY();

		switch(event.getAction()){
		case MotionEvent.ACTION_UP:
			// The band of eight list rows under rowY[3] is ignored; the keys are drawn below it,
			// so a lower tap falls through to the key branch.
			if (panelHeight<viewHeight&&y>rowY[3]&&y<rowY[3]+fontSize*8) {
				// 五檔和明細列不是按鍵
			}else if (y>rowY[3]) {
				// Key index is x divided by the slot width viewWidth/KEYN, the same slots CDKey
				// lays the buttons in.
				switch((int)(x/(viewWidth/KEYN))) {
				case 0:
					if(WTYPE!=0) {
						// DDAY steps through 3, 5, ... 15 and wraps; a larger DDAY means fewer,
						// wider bars, 9 to 11 taking the window from 26 to 21 slots. Intraday
						// ignores these keys because its slot count is fixed.
						DDAY+=2;
						if(DDAY>15)DDAY=3;
						SHOW=0;
						invalidate();
					}
					break;
				case 1:
					if(WTYPE!=0) {
						DDAY-=2;
						if(DDAY<3)DDAY=15;
						SHOW=0;
						invalidate();
					}
					break;
				case 2:
					// MOVE counts bars back from the newest; clamping to ktin keeps ktin-MOVE at
					// or above index 0.
					MOVE++;
					if(MOVE>globals.ktin)MOVE=globals.ktin;
					SHOW=0;
					invalidate();
					break;
				case 3:
					MOVE+=5;
					if(MOVE>globals.ktin)MOVE=globals.ktin;
					SHOW=0;
					invalidate();
					break;
				case 4:	
					MOVE+=8;
					if(MOVE>globals.ktin)MOVE=globals.ktin;
					SHOW=0;
					invalidate();
				    break;
				case 5:
					// Back to live mode: the next draw runs DONOWKL again.
					MOVE=0;
					SHOW=0;
					invalidate();
				    break;
				case 6:
					// Once the cursor is at the window's left edge each press shifts the window
					// one bar older; from inside the window it jumps to WDAY+1, which starts
					// scrolling at once, and with too few bars it goes to the oldest bar.
					if(MOVE>=WDAY) {
						MOVE++;
						if(MOVE>globals.ktin)MOVE=globals.ktin;
					}else if(globals.ktin>WDAY) {
						MOVE=WDAY+1;
					}else {
						MOVE=globals.ktin;
					}
					SHOW=0;
					invalidate();
				    break;
				case 7:
					// Stops at 1, so this key never leaves browsing mode; only key 5 does.
					if(MOVE>1)MOVE--;
					SHOW=0;
					invalidate();
				    break;	    	
				default:
					break;
			    }
		    }else if (y>rowY[0]){
				// Slot under the finger, counted from the left; SHOW counts from the right end of
				// the window. Example: WDAY 26, tap in slot 20 gives SHOW 6, and kdayS+kdayE-6 is
				// the bar drawn at lx 20. Taps past the last bar select the newest.
				int xv=(int)(x/barWidth);
				if(xv>=WDAY) {
					SHOW=1;
				}else if(globals.ktin>WDAY){
					SHOW=WDAY-xv;
				}else {
					if(xv>=globals.ktin) {
						SHOW=1;
					}else {
						SHOW=globals.ktin-xv;
					}
				}
				invalidate();
	        }
			break;
		default:
			break;
		}
		return true;
	}
	/**
	 * Volume panel for the intraday chart: pass 0 scans volumes for the range and draws the frame,
	 * pass 1 draws bars and the cursor.
	 */
	private void DRAW0V(Paint p, Canvas ca,int id,int w,int kdayS,int kdayE,int m) {
		
    	if(m==0){
    		for(int lx=0;lx<kdayE;lx++) {
    			int i=lx+kdayS;
        		// Masking reads the stored volume as an unsigned 32-bit value.
        		long vv=globals.kdat[i][5]&0xFFFFFFFFL;
				if(lx==0) {
    				panelRanges[w][2]=vv;
    				panelRanges[w][3]=vv;
    			}else {
    				if(panelRanges[w][2]<vv)panelRanges[w][2]=vv;
    				if(panelRanges[w][3]>vv)panelRanges[w][3]=vv;
    			}
    		}
    		// BASE is units per pixel over the panel height less a font row at each edge and 4 px.
    		BASE[w]=(float)(panelRanges[w][2]-panelRanges[w][3])/(float)(panelRanges[w][1]-panelRanges[w][0]-fontSize-fontSize-4);
    		p.setColor(colors[15]);
    		p.setStyle(Style.FILL);
            // Inner grid lines one font row inside the panel and a vertical line at the plot's
            // right edge.
            ca.drawLine(columnX[0], panelRanges[w][0]+fontSize, viewWidth-1, panelRanges[w][0]+fontSize, p);
            ca.drawLine(columnX[0], panelRanges[w][1]-fontSize, viewWidth-1, panelRanges[w][1]-fontSize, p);
            ca.drawLine(columnX[1], panelRanges[w][0]+fontSize, columnX[1], panelRanges[w][1]-fontSize, p);

            p.setColor(colors[0]);
            p.setStyle(Style.FILL);
            ca.drawLine(columnX[0], panelRanges[w][0], viewWidth-1, panelRanges[w][0], p);
            ca.drawLine(columnX[0], panelRanges[w][1], viewWidth-1, panelRanges[w][1], p);
            // Largest value labelled near the top and smallest near the bottom, right of the plot.
            CDTextVI(p, ca, (int)panelRanges[w][2],fontSize*7/10,columnX[1]+2,(int)panelRanges[w][0]+fontSize-4);
            CDTextVI(p, ca, (int)panelRanges[w][3],fontSize*7/10,columnX[1]+2,(int)panelRanges[w][1]-fontSize+fontSize*7/10);    		
    	}else{
    		CDBLine(p, ca, id, w, kdayS, kdayE);    
    		if(MOVE>0||SHOW>0) {
    			CDXLine(p,ca,MOVE,w,kdayS,kdayE);
    		}
		}
	}
	/**
	 * Called with w=WIN, so y1 is the bottom of the last panel and the axis text sits in the font
	 * row under it.
	 */
	private void CDDLine(Paint p, Canvas ca,int id,int w,int kdayS,int kdayE,int wtype) {
		
		String s = null;
		int wx=columnX[0]+2;
		int lm=0;
        int y1=(int)panelRanges[w-1][1];
        int y2=y1+fontSize;
        p.setColor(colors[0]);
        p.setStyle(Style.FILL);
        ca.drawLine(columnX[0], y2, viewWidth-1, y2, p);
		for(int lx=0;lx<kdayE;lx++) {
			int i=lx+kdayS;
			int x1=(int)(barWidth*lx)+wx+2;
			int x2=(int)(barWidth*(lx+1))+wx-1;
			int x3=(x1+x2)/2;
			int xb=x3+cellWidth;
			// A label is drawn only when it fits left of columnX[1] and starts right of the
			// previous label's end, so crowded bars skip labels while every drawn label also gets
			// a grid line in all panels.
			if(xb<=columnX[1] && x3>lm){
				for(int j=0;j<w;j++) {
					p.setColor(colors[15]);
					p.setStyle(Style.FILL);
					ca.drawLine(x3, panelRanges[j][0]+fontSize, x3, panelRanges[j][1]-fontSize, p);	
				}
				p.setColor(colors[0]);
				p.setStyle(Style.FILL);
				ca.drawLine(x3, y1, x3, y2, p);
				int v;
				// Intraday shows the date's last two digits before the four-digit time; CDTextDI
				// keeps six digits, so period charts show the date without its first two digits.
				if(wtype<7) {
			        v=globals.kdat[i][6]%100*10000+globals.kdat[i][0]%10000;
				}else {
			        v=globals.kdat[i][6];
				}
				CDTextDI(p, ca, v, fontSize, x3+2, y2-2);
				lm=x3+cellWidth;
			}
		}
		//週期名稱
        p.setTextSize(fontSize);
        p.setColor(colors[4]);
        p.setTypeface(Typeface.MONOSPACE);
        ca.drawText(timeLabels[wtype], columnX[1], y2-3, p);
		//時間
		switch(globals.Sec%4) {
	    case 0:s="＼";break;
	    case 1:s="｜";break;
	    case 2:s="／";break;
	    case 3:s="－";break;
	    default:break;
		}
        p.setTextSize(fontSize);
        p.setColor(0xFFFF00FF);
        p.setTypeface(Typeface.MONOSPACE);
        ca.drawText(s,columnX[1]+fontSize+fontSize,y2-3, p);  
	}
	/**
	 * Vertical cursor on the selected bar: SHOW counts back from the window's right end; MOVE
	 * counts back from the newest bar and sits on slot 0 once the window has scrolled, since kdayS
	 * then equals ktin-MOVE.
	 */
	private void CDXLine(Paint p, Canvas ca,int m,int w,int kdayS,int kdayE) {
		int l;
		int wx=columnX[0]+2;
		if(SHOW>0){
			if(SHOW>kdayE)l=kdayE-1;
			else l=kdayE-SHOW;
			p.setColor(0xFFFFBBFF);//淡紫
		}else{
			if(m>kdayE)l=0;
			else l=kdayE-m;
			p.setColor(Color.YELLOW);
		}
		int x1=(int)(barWidth*l)+wx+2;
		int x2=(int)(barWidth*(l+1))+wx-1;
		int x3=(x1+x2)/2;
		p.setStyle(Style.FILL);
		p.setStrokeWidth(1.618f);
		ca.drawLine(x3, panelRanges[w][0]+fontSize, x3, panelRanges[w][1]-fontSize, p);
		p.setStrokeWidth(0f);
	}
	/**
	 * Like CDXLine but also draws a horizontal line at the selected bar's close; i is the table
	 * index and l the slot, both derived from SHOW or MOVE.
	 */
	private void CDXYLine(Paint p, Canvas ca,int m,int w,int kdayS,int kdayE) {
		int i,l;
		if(kdayE!=0) {
			int wx=columnX[0]+2;
	        int wy=(int)(panelRanges[w][1]-fontSize-2);
	        // Shifts the baseline down by min/BASE so that a value v lands at wy-v/BASE, putting
	        // the minimum on the panel's bottom inner line.
	        wy=wy+(int)(panelRanges[w][3]/BASE[w]);
			if(SHOW>0){
				i=kdayS+kdayE-SHOW;
				if(SHOW>kdayE)l=kdayE-1;
				else l=kdayE-SHOW;
				p.setColor(0xFFFFBBFF);//淡紫
			}else{
				if(MOVE>0)i=globals.ktin-MOVE;
				else i=globals.ktin-1;
				if(m>kdayE)l=0;
				else l=kdayE-m;
				p.setColor(Color.YELLOW);
			}
			int x1=(int)(barWidth*l)+wx+2;
			int x2=(int)(barWidth*(l+1))+wx-1;
			int x3=(x1+x2)/2;
			int vc=globals.kdat[i][4];
			int yc=wy-(int)(vc/BASE[w]);	
			p.setStyle(Style.FILL);
			p.setStrokeWidth(1.618f);
			ca.drawLine(x3, panelRanges[w][0]+fontSize, x3, panelRanges[w][1]-fontSize, p);
			ca.drawLine(columnX[0], yc, columnX[1], yc, p);
			p.setStrokeWidth(0f);
		}
	}
	/**
	 * Each key is centred in a slot of width x/n and is about x/(n+1) wide. Example x 1080, n 8:
	 * w2 135, w1 120, w3 7, so each button is 121 px wide.
	 */
	private void CDKey(Paint p, Canvas ca,int id,int n,int x,int y) {
		int w1=x/(n+1);
		int w2=x/n;
		int w3=(w2-w1)/2;
		RectF r2=new RectF();
		for(int i=0;i<n;i++) {
			p.setColor(Color.LTGRAY);
			p.setStyle(Style.FILL_AND_STROKE);
			r2.left=w2*i+w3+2;
			r2.top=y+5;
			r2.right=(i+1)*w2-w3+2;
			r2.bottom=fontSize+y+5;
			ca.drawRoundRect(r2, fontSize/4, fontSize/4, p);
			//走勢圖不顯示放大縮小的文字
			if(WTYPE==0&&i>1||WTYPE>0) {
				p.setTextSize(fontSize);
				p.setColor(Color.BLACK);
				p.setTypeface(Typeface.MONOSPACE);
				ca.drawText(KEY[i], (i+1)*w2-w2/2-cellWidth/4+2, fontSize+y+1, p);
			}
		}
	}
	/**
	 * Rows 0 to 4 of globals.b5s5 fill the left columns and rows 5 to 9 the right, each row a
	 * price in [0] and a volume in [1].
	 */
	private void DOLIST5(Paint p, Canvas ca,int id,int x1,int y1,int n) {
 
		for(int kk=0;kk<n;kk++) {
    		CDTextPI(p, ca, stockId, globals.b5s5[kk][0], fontSize, x1,y1+(kk+1)*fontSize);
			CDTextVI(p, ca, globals.b5s5[kk][1], fontSize, x1+cellWidth,y1+(kk+1)*fontSize);
			CDText5C(p, ca, kk, fontSize, x1+cellWidth*2+4,y1+(kk+1)*fontSize);
			CDTextPI(p, ca, stockId, globals.b5s5[kk+5][0], fontSize, x1+cellWidth*3,y1+(kk+1)*fontSize);
			CDTextVI(p, ca, globals.b5s5[kk+5][1], fontSize, x1+cellWidth*4,y1+(kk+1)*fontSize);
		}
	}
	private void CDText5C(Paint p, Canvas ca,int i,int fS,int x,int y) {
	    
        p.setTextSize(fS);
		// The level label is red when the left volume is larger, green when the right is larger,
		// white when equal.
		if(globals.b5s5[i][1]>globals.b5s5[i+5][1]) {
			p.setColor(colors[1]);
		}else if(globals.b5s5[i][1]<globals.b5s5[i+5][1]) {
			p.setColor(colors[2]);
		}else {
			p.setColor(colors[0]);
		}	
        p.setTypeface(Typeface.MONOSPACE);
        ca.drawText(buyLabels[i], x,y, p);
	}
	private void DOLISTK(Paint p, Canvas ca,int id,int x,int y,int n) {
		int ii=globals.ktin;
		if(ii>0) {
			int cc,nn;
			if(ii>n) {
				cc=ii-n;
				nn=n;
			}else {
				cc=0;
				nn=ii;
			}
			for(int kk=0;kk<nn;kk++) {
				if(globals.kdat[kk+cc][3]!=0) {
					CDTextVI(p, ca, globals.kdat[kk+cc][6], 12, x+0, y+(kk+1)*12);
					CDTextPI(p, ca, stockId, globals.kdat[kk+cc][1], 12, x+80, y+(kk+1)*12);
					CDTextPI(p, ca, stockId, globals.kdat[kk+cc][2], 12, x+128, y+(kk+1)*12);
					CDTextPI(p, ca, stockId, globals.kdat[kk+cc][3], 12, x+176, y+(kk+1)*12);
					CDTextPI(p, ca, stockId, globals.kdat[kk+cc][4], 12, x+224, y+(kk+1)*12);
					CDTextVI(p, ca, globals.kdat[kk+cc][5], 12, x+272, y+(kk+1)*12);
				}
			}
		}
	}
	private void DOLISTF(Paint p, Canvas ca,int id,int x,int y,int n) {
		int ii=globals.fkin;
		if(ii>0) {
			int cc,nn;
			if(ii>n) {
				cc=ii-n;
				nn=n;
			}else {
				cc=0;
				nn=ii;
			}
			for(int kk=0;kk<nn;kk++) {
				CDTextVI(p, ca, globals.fdat[kk+cc][0], 12, x+0, y+(kk+1)*12);
				CDTextPI(p, ca, stockId, globals.fdat[kk+cc][1], 12, x+80, y+(kk+1)*12);
				CDTextPI(p, ca, stockId, globals.fdat[kk+cc][2], 12, x+128, y+(kk+1)*12);
				CDTextPI(p, ca, stockId, globals.fdat[kk+cc][3], 12, x+176, y+(kk+1)*12);
				CDTextPI(p, ca, stockId, globals.fdat[kk+cc][4], 12, x+224, y+(kk+1)*12);
				CDTextVI(p, ca, globals.fdat[kk+cc][5], 12, x+272, y+(kk+1)*12);
			}
		}
	}
	/**
	 * Shows the last n ticks starting at the sixth font row, under the five book rows; rows whose
	 * column 3 is zero are skipped but still use their row.
	 */
	private void DOLISTT(Paint p, Canvas ca,int id,int x,int y,int n) {
		
		int ii=globals.tkin;
		if(ii>0) {
			int cc,nn;
			if(ii>n) {
				cc=ii-n;
				nn=n;
			}else {
				cc=0;
				nn=ii;
			}
			for(int kk=0;kk<nn;kk++) {
				if(globals.tick[kk+cc][3]!=0) {
					CDTextVI(p, ca, globals.tick[kk+cc][0], fontSize, x+0, y+(kk+6)*fontSize);
					CDTextPI(p, ca, stockId, globals.tick[kk+cc][1], fontSize, x+cellWidth, y+(kk+6)*fontSize);
					CDTextPI(p, ca, stockId, globals.tick[kk+cc][2], fontSize, x+cellWidth*2, y+(kk+6)*fontSize);
					CDTextPI(p, ca, stockId, globals.tick[kk+cc][3], fontSize, x+cellWidth*3, y+(kk+6)*fontSize);
					CDTextVI(p, ca, globals.tick[kk+cc][4], fontSize, x+cellWidth*4, y+(kk+6)*fontSize);
				}
			}
		}
	}
	/**
	 * Volume panel for candle charts: pass 0 also writes 5- and 10-bar volume averages into
	 * columns 11 and 12 (w*4+7 and w*4+8 with w 1), which pass 1 plots and labels.
	 */
	private void DRAW02(Paint p, Canvas ca,int id,int w,int kdayS,int kdayE,int m) {
		if(m==0){
			int ix1=5,ix2=10;
    		for(int kdayx=0;kdayx<kdayE;kdayx++) {
    			int i=kdayx+kdayS;
    			int n;
    			// The average is written only once a full window exists; index 3 with a 5-bar
    			// window has 4 bars, so it gets 0, which CDLLineC then leaves unplotted when 0 is
    			// below the visible minimum.
    			if(i<ix1) {
    				n=i+1;
    			}else {
    				n=ix1;
    			}
    			if(n==ix1) {
        			long vlong=0;
        			for(int kk=i-n+1;kk<=i;kk++) {
        				vlong+=globals.kdat[kk][5]&0xFFFFFFFFL;
        			}
        			globals.kdat[i][w*4+7]=(int)(vlong/n);        				
    			}else {
    				globals.kdat[i][w*4+7]=0;
    			}
    			if(i<ix2) {
    				n=i+1;
    			}else {
    				n=ix2;
    			}
    			if(n==ix2) {
        			long vlong=0;
        			for(int kk=i-n+1;kk<=i;kk++) {
        				vlong+=globals.kdat[kk][5]&0xFFFFFFFFL;
        			}
        			globals.kdat[i][w*4+8]=(int)(vlong/n);        				
    			}else {
    				globals.kdat[i][w*4+8]=0;
    			}
    			long vv=globals.kdat[i][5]&0xFFFFFFFFL;
				if(kdayx==0) {
    				panelRanges[w][2]=vv;
    				panelRanges[w][3]=vv;
    			}else {
    				if(panelRanges[w][2]<vv)panelRanges[w][2]=vv;
    				if(panelRanges[w][3]>vv)panelRanges[w][3]=vv;
    			}
    		}
    		BASE[w]=(float)(panelRanges[w][2]-panelRanges[w][3])/(float)(panelRanges[w][1]-panelRanges[w][0]-fontSize-fontSize-4);
    		p.setColor(colors[15]);
    		p.setStyle(Style.FILL);
            ca.drawLine(columnX[0], panelRanges[w][0]+fontSize, viewWidth-1, panelRanges[w][0]+fontSize, p);
            ca.drawLine(columnX[0], panelRanges[w][1]-fontSize, viewWidth-1, panelRanges[w][1]-fontSize, p);
            ca.drawLine(columnX[1], panelRanges[w][0]+fontSize, columnX[1], panelRanges[w][1]-fontSize, p);

            p.setColor(colors[0]);
            p.setStyle(Style.FILL);
            ca.drawLine(columnX[0], panelRanges[w][0], viewWidth-1, panelRanges[w][0], p);
            ca.drawLine(columnX[0], panelRanges[w][1], viewWidth-1, panelRanges[w][1], p);
            CDTextVI(p, ca, (int)panelRanges[w][2],fontSize*7/10,columnX[1]+2,(int)panelRanges[w][0]+fontSize-4);
            CDTextVI(p, ca, (int)panelRanges[w][3],fontSize*7/10,columnX[1]+2,(int)panelRanges[w][1]-fontSize+fontSize*7/10);    		
    	}else{
    		CDBLine(p, ca, id, w, kdayS, kdayE);  
    		CDLLineC(p, ca, id, w, 1, kdayS, kdayE);  
    		CDLLineC(p, ca, id, w, 2, kdayS, kdayE);
    		CDTextVC(p,ca,id,w,1,fontSize,kdayS,kdayE);
    		CDTextVC(p, ca, id,w,2, fontSize, kdayS,kdayE);
    		if(MOVE>0||SHOW>0) {
    			CDXLine(p,ca,MOVE,w,kdayS,kdayE);
    		}
		}
	}
	private void CDBLine(Paint p, Canvas ca,int id,int w,int kdayS,int kdayE) {
		int wd=(int)(barWidth/barRatio);
		int wx=columnX[0]+2;
        int wy=(int)(panelRanges[w][1]-fontSize-2);
        int y1=wy;
        // Baseline shifted by min/BASE so the smallest visible volume has zero height and larger
        // ones rise from the bottom inner line.
        wy=wy+(int)(panelRanges[w][3]/BASE[w]);
		for(int kdayx=0;kdayx<kdayE;kdayx++) {
			int	i=kdayx+kdayS;
			int vo=globals.kdat[i][1];
			int vc=globals.kdat[i][4];
			int vv=globals.kdat[i][5];
			int x1=(int)(barWidth*kdayx)+wx+2;
			int x2=(int)(barWidth*(kdayx+1))+wx-1;
			int x3=(x1+x2)/2;
			x1=x3-wd;
			x2=x3+wd;
			// Bar top for this volume; a bar with no width or height is drawn as a line so it
			// still shows.
			int y2=wy-(int)(vv/BASE[w]);			
			if(vo<vc) {
				p.setColor(colors[1]);
				p.setStyle(Style.FILL);
				if(x1!=x2&&y1!=y2){
					ca.drawRect(x1,y2, x2, y1, p);
				}else{
					ca.drawLine(x1,y2, x2, y1, p);
				}
			}else if(vo>vc) {
				p.setColor(Color.WHITE);//白色
				p.setStyle(Style.FILL);
				if(x1!=x2&&y1!=y2){
					ca.drawRect(x1,y2, x2, y1, p);
				}else{
					ca.drawLine(x1,y2, x2, y1, p);
				}
			}else {
				p.setColor(colors[0]);
				p.setStyle(Style.FILL);
				if(x1!=x2&&y1!=y2){
					ca.drawRect(x1,y2, x2, y1, p);
				}else{
					ca.drawLine(x1,y2, x2, y1, p);
				}
			}
		}		
	}
	/**
	 * Shows average m of panel w at the cursor bar, or at the newest visible bar in live mode, in
	 * the same color as its line.
	 */
	private void CDTextVC(Paint p, Canvas ca,int id,int w,int m,int fS,int kdayS,int kdayE) {
    	if(kdayE!=0){
    		String s;
    		int k;
			if(SHOW>0){
				k=kdayS+kdayE-SHOW;
			}else if(MOVE>0){
				k=globals.ktin-MOVE;
			}else{
				k=kdayS+kdayE-1;
			}
    		// Read unsigned; values under 1,000,000 print in full, under 100,000,000 in thousands
    		// with K, others in millions with M.
    		int v=globals.kdat[k][w*4+6+m];
    		long vv=v&0xFFFFFFFFL;
    		if (vv<=-1000000L){
    			s=String.format("%5dM",vv/1000000L);
    		}else if(v<=-100000L){
    			s=String.format("%5dK",vv/1000L);
    		}else if(v<1000000L){
    			s=String.format("%6d",vv);
    		}else if(v<100000000L){
    			s=String.format("%5dK",vv/1000L);
    		}else{
    			s=String.format("%5dM",vv/1000000L);
    		}
    		int x,y;
    		if(m<5) {
    			x=cellWidth*m;
    			y=(int)panelRanges[w][0]+fontSize-2;
    		}else{
    			x=cellWidth*(m-4);
    			y=(int)panelRanges[w][1]-2;
    		}
            p.setTextSize(fS);
            p.setColor(colors[m+4]);
            p.setTypeface(Typeface.MONOSPACE);
            ca.drawText(s, x,y, p);
    	}
	}
	/**
	 * Example: 2,345,678 prints as 2345 with a K suffix; a negative int is read as its unsigned
	 * 32-bit value.
	 */
	private void CDTextVI(Paint p, Canvas ca,int v,int fS,int x,int y) {
		
        p.setTextSize(fS);
        p.setColor(Color.CYAN);
        p.setTypeface(Typeface.MONOSPACE);
	    String s;
    	long vv=v&0xFFFFFFFFL;
		if(vv<1000000L){
    		s=String.format("%6d",vv);
    	}else if(vv<100000000L){
    		s=String.format("%5dK",vv/1000L);
    	}else{
    		s=String.format("%5dM",vv/1000000L);
    	}
        ca.drawText(s, x,y, p);
	}
	/**
	 * Price panel for candle charts: pass 0 writes 25-, 50-, 100- and 200-bar close averages into
	 * columns 7 to 10 and takes the range from highs and lows; pass 1 draws candles, average lines
	 * and their labels.
	 */
	private void DRAW01(Paint p, Canvas ca,int id,int w,int kdayS,int kdayE,int m) {
    	
		if(m==0){
			int ix1=25,ix2=50,ix3=100,ix4=200;
    		for(int kdayx=0;kdayx<kdayE;kdayx++) {
    			int i=kdayx+kdayS;
    			int n;
    			if(i<ix1) {
    				n=i+1;
    			}else {
    				n=ix1;
    			}
    			if(n==ix1) {
        			long vlong=0;
        			for(int kk=i-n+1;kk<=i;kk++) {
        				vlong+=globals.kdat[kk][4];
        			}
        			// Rows with fewer than ix1 bars before them get 0 instead of a partial
        			// average.
        			globals.kdat[i][w*4+7]=(int)(vlong/n);        				
    			}else {
    				globals.kdat[i][w*4+7]=0;
    			}
    			if(i<ix2) {
    				n=i+1;
    			}else {
    				n=ix2;
    			}
    			if(n==ix2) {
        			long vlong=0;
        			for(int kk=i-n+1;kk<=i;kk++) {
        				vlong+=globals.kdat[kk][4];
        			}
        			globals.kdat[i][w*4+8]=(int)(vlong/n);   				
    			}else {
    				globals.kdat[i][w*4+8]=0;
    			}
    			if(i<ix3) {
    				n=i+1;
    			}else {
    				n=ix3;
    			}
    			if(n==ix3) {
        			long vlong=0;
        			for(int kk=i-n+1;kk<=i;kk++) {
        				vlong+=globals.kdat[kk][4];
        			}
        			globals.kdat[i][w*4+9]=(int)(vlong/n);  				
    			}else {
    				globals.kdat[i][w*4+9]=0;
    			}
    			if(i<ix4) {
    				n=i+1;
    			}else {
    				n=ix4;
    			}
    			if(n==ix4) {
        			long vlong=0;
        			for(int kk=i-n+1;kk<=i;kk++) {
        				vlong+=globals.kdat[kk][4];
        			}
        			globals.kdat[i][w*4+10]=(int)(vlong/n);   				
    			}else {
    				globals.kdat[i][w*4+10]=0;
    			}
    			if(kdayx==0) {
    				panelRanges[w][2]=globals.kdat[i][2];
    				panelRanges[w][3]=globals.kdat[i][3];
    			}else {
    				if(panelRanges[w][2]<globals.kdat[i][2])panelRanges[w][2]=globals.kdat[i][2];
    				if(panelRanges[w][3]>globals.kdat[i][3])panelRanges[w][3]=globals.kdat[i][3];
    			}
    		}
    		BASE[w]=(float)(panelRanges[w][2]-panelRanges[w][3])/(float)(panelRanges[w][1]-panelRanges[w][0]-fontSize-fontSize-4);
    		p.setColor(colors[15]);
    		p.setStyle(Style.FILL);
            ca.drawLine(columnX[0], panelRanges[w][0]+fontSize, viewWidth-1, panelRanges[w][0]+fontSize, p);
            ca.drawLine(columnX[0], panelRanges[w][1]-fontSize, viewWidth-1, panelRanges[w][1]-fontSize, p);
            ca.drawLine(columnX[1], panelRanges[w][0]+fontSize, columnX[1], panelRanges[w][1]-fontSize, p);

            p.setColor(colors[0]);
            p.setStyle(Style.FILL);
            ca.drawLine(columnX[0], panelRanges[w][0], viewWidth-1, panelRanges[w][0], p);
            ca.drawLine(columnX[0], panelRanges[w][1], viewWidth-1, panelRanges[w][1], p);
            CDTextPI(p, ca, id, (int)panelRanges[w][2],fontSize*7/10,columnX[1]+2,(int)panelRanges[w][0]+fontSize-4);
            CDTextPI(p, ca, id, (int)panelRanges[w][3],fontSize*7/10,columnX[1]+2,(int)panelRanges[w][1]-fontSize+fontSize*7/10);    		
    	}else{
    		CDKLine(p, ca, id, w, kdayS, kdayE);    
    		CDLLineC(p, ca, id, w, 1, kdayS, kdayE);  
    		CDLLineC(p, ca, id, w, 2, kdayS, kdayE);
    		CDLLineC(p, ca, id, w, 3, kdayS, kdayE);  
    		CDLLineC(p, ca, id, w, 4, kdayS, kdayE);
    		CDTextPC(p,ca,id,w,1,fontSize,kdayS,kdayE);
    		CDTextPC(p,ca, id,w,2, fontSize, kdayS,kdayE);
    		CDTextPC(p,ca, id,w,3, fontSize, kdayS,kdayE);
    		CDTextPC(p,ca, id,w,4, fontSize, kdayS,kdayE);
    		if(MOVE>0||SHOW>0) {
    			CDXYLine(p,ca,MOVE,w,kdayS,kdayE);
    		}
		}
	}
	/**
	 * Draws average m of panel w as a polyline; values outside the panel's range, including the
	 * zero placeholders, break the line and the next in-range value starts a new segment.
	 */
	private void CDLLineC(Paint p, Canvas ca,int id,int w,int m,int kdayS,int kdayE) {
		
		int wd=(int)(barWidth/barRatio);
		int wx=columnX[0]+2;
        int wy=(int)(panelRanges[w][1]-fontSize-2);
        int xo=0,yo=0;
        wy=wy+(int)(panelRanges[w][3]/BASE[w]);
        p.setStrokeWidth(1.618f);
        boolean lineup=false;
		for(int kdayx=0;kdayx<kdayE;kdayx++) {
			int	kk=kdayx+kdayS;
			int vv=globals.kdat[kk][w*4+6+m];
			if(vv<=panelRanges[w][2]&&vv>=panelRanges[w][3]) {
    			int x1=(int)(barWidth*kdayx)+wx+2;
    			int x2=(int)(barWidth*(kdayx+1))+wx-1;
    			int x3=(x1+x2)/2;
    			x1=x3-wd;
    			x2=x3+wd;
    			int y1=wy-(int)(vv/BASE[w]);
    			if(lineup==false) {
    				xo=x3;
    				yo=y1;
    			}
    			p.setColor(colors[m+4]);
            	p.setStyle(Style.FILL);
            	ca.drawLine(xo, yo, x3, y1, p);
            	xo=x3;
            	yo=y1;
            	lineup=true;
			}else {
				lineup=false;
			}
		}
		p.setStrokeWidth(0f);
	}
	/**
	 * Price panel for the intraday chart: range from highs and lows, then a polyline of column 4,
	 * the close.
	 */
	private void DRAW00(Paint p, Canvas ca,int id,int w,int kdayS,int kdayE,int m) {
		
    	if(m==0){
    		for(int lx=0;lx<kdayE;lx++) {
    			int i=lx+kdayS;
    			if(lx==0) {
    				panelRanges[w][2]=globals.kdat[i][2];
    				panelRanges[w][3]=globals.kdat[i][3];
    			}else {
    				if(panelRanges[w][2]<globals.kdat[i][2])panelRanges[w][2]=globals.kdat[i][2];
    				if(panelRanges[w][3]>globals.kdat[i][3])panelRanges[w][3]=globals.kdat[i][3];
    			}
    		}
    		BASE[w]=(float)(panelRanges[w][2]-panelRanges[w][3])/(float)(panelRanges[w][1]-panelRanges[w][0]-fontSize-fontSize-4);
    		p.setColor(colors[15]);
    		p.setStyle(Style.FILL);
            ca.drawLine(columnX[0], panelRanges[w][0]+fontSize, viewWidth-1, panelRanges[w][0]+fontSize, p);
            ca.drawLine(columnX[0], panelRanges[w][1]-fontSize, viewWidth-1, panelRanges[w][1]-fontSize, p);
            ca.drawLine(columnX[1], panelRanges[w][0]+fontSize, columnX[1], panelRanges[w][1]-fontSize, p);

            p.setColor(colors[0]);
            p.setStyle(Style.FILL);
            ca.drawLine(columnX[0], panelRanges[w][0], viewWidth-1, panelRanges[w][0], p);
            ca.drawLine(columnX[0], panelRanges[w][1], viewWidth-1, panelRanges[w][1], p);
            CDTextPI(p, ca, id, (int)panelRanges[w][2],fontSize*7/10,columnX[1]+2,(int)panelRanges[w][0]+fontSize-4);
            CDTextPI(p, ca, id, (int)panelRanges[w][3],fontSize*7/10,columnX[1]+2,(int)panelRanges[w][1]-fontSize+fontSize*7/10);    		
    	}else{
    		CDLLine(p, ca, id, w, 4, kdayS, kdayE);    
    		if(MOVE>0||SHOW>0) {
    			CDXLine(p,ca,MOVE,w,kdayS,kdayE);
    		}
		}
	}
	/**
	 * Candles: body between open and close, wick from high to low at the slot centre, red when
	 * close is above open, white when below, a flat line or a point when equal.
	 */
	private void CDKLine(Paint p, Canvas ca,int id,int w,int kdayS,int kdayE) {
		int wd=(int)(barWidth/barRatio);
		int wx=columnX[0]+2;
        int wy=(int)(panelRanges[w][1]-fontSize-2);
        wy=wy+(int)(panelRanges[w][3]/BASE[w]);
		for(int kdayx=0;kdayx<kdayE;kdayx++) {
			int	i=kdayx+kdayS;
			int vo=globals.kdat[i][1];
			int vh=globals.kdat[i][2];
			int vl=globals.kdat[i][3];
			int vc=globals.kdat[i][4];
			int x1=(int)(barWidth*kdayx)+wx+2;
			int x2=(int)(barWidth*(kdayx+1))+wx-1;
			int x3=(x1+x2)/2;
			x1=x3-wd;
			x2=x3+wd;
			int yo=wy-(int)(vo/BASE[w]);
			int yh=wy-(int)(vh/BASE[w]);
			int yl=wy-(int)(vl/BASE[w]);
			int yc=wy-(int)(vc/BASE[w]);			
			if(vo<vc) {
				p.setColor(colors[1]);
				p.setStyle(Style.FILL);
				// A body with no height is drawn as a thick line so an open equal to the close
				// after rounding still shows.
				if(x1!=x2&&yc!=yo){
					ca.drawRect(x1,yc, x2, yo, p);
				}else{
					p.setStrokeWidth(1.618f);
					ca.drawLine(x1,yc, x2, yo, p);
					p.setStrokeWidth(0f);
				}
				p.setStrokeWidth(1.618f);
				ca.drawLine(x3,yh, x3, yl, p);
				p.setStrokeWidth(0f);
			}else if(vo>vc) {
				p.setColor(Color.WHITE);
				p.setStyle(Style.FILL);
				if(x1!=x2&&yc!=yo){
					ca.drawRect(x1,yo, x2, yc, p);
				}else{
					p.setStrokeWidth(1.618f);
					ca.drawLine(x1,yo, x2, yc, p);
					p.setStrokeWidth(0f);
				}
				p.setStrokeWidth(1.618f);
				ca.drawLine(x3,yh, x3, yl, p);
				p.setStrokeWidth(0f);
			}else {
				p.setColor(colors[0]);
				p.setStyle(Style.FILL);
				if(x1==x2&&yc==yo){
					p.setStrokeWidth(1.618f);
					ca.drawPoint(x1,yc, p);
					p.setStrokeWidth(0f);
				}else{
					p.setStrokeWidth(1.618f);
					ca.drawLine(x1,yo, x2, yc, p);
					p.setStrokeWidth(0f);
				}
				p.setStrokeWidth(1.618f);
				ca.drawLine(x3,yh, x3, yl, p);
				p.setStrokeWidth(0f);
			}
		}
	}
	/**
	 * Each segment is colored by its end bar's open-to-close move, so the line changes color bar
	 * by bar.
	 */
	private void CDLLine(Paint p, Canvas ca,int id,int w,int m,int kdayS,int kdayE) {
		int xo=0,yo=0,wd=(int)(barWidth/barRatio);
		int wx=columnX[0]+2;
        int wy=(int)(panelRanges[w][1]-fontSize-2);
        wy=wy+(int)(panelRanges[w][3]/BASE[w]);
        p.setStrokeWidth(1.618f);
        boolean lineup=false;
		for(int kdayx=0;kdayx<kdayE;kdayx++) {
			int	kk=kdayx+kdayS;
			int vo=globals.kdat[kk][1];
			int vc=globals.kdat[kk][4];
			int vv=globals.kdat[kk][m];
			int x1=(int)(barWidth*kdayx)+wx+2;
			int x2=(int)(barWidth*(kdayx+1))+wx-1;
			int x3=(x1+x2)/2;
			x1=x3-wd;
			x2=x3+wd;
			int y1=wy-(int)(vv/BASE[w]);
			if(lineup==false) {
				xo=x3;
				yo=y1;
			}
			if(vo<vc) {			
				p.setColor(colors[1]);
				p.setStyle(Style.FILL);
			}else if(vo>vc) {			
				p.setColor(colors[2]);
				p.setStyle(Style.FILL);
			}else {			
				p.setColor(colors[0]);
				p.setStyle(Style.FILL);
			}
			ca.drawLine(xo, yo, x3, y1, p);
			xo=x3;
			yo=y1;
			lineup=true;
		}
		p.setStrokeWidth(0f);
	}
	/**
	 * ti selects the label prefix: 0 open, 1 high, 2 low, 3 close, 4 volume.
	 */
	private void CDTextPCT(Paint p, Canvas ca,int ci,int ti,int v,int
		fS,int x,int y) {
		String s1[]={" 開:"," 高:"," 低:"," 收:"," 量:"};
        p.setTextSize(fS);
        p.setColor(ci);
        String s=ShowText.GetP73(v);
        s=s1[ti]+s;
        ca.drawText(s, x,y, p);
	}
	private void CDTextPC(Paint p, Canvas ca,int id,int w,int m,int fS,int kdayS,int kdayE) {

		int k;
    	if(kdayE!=0){
			if(SHOW>0){
				k=kdayS+kdayE-SHOW;
			}else if(MOVE>0){
				k=globals.ktin-MOVE;
			}else{
				k=kdayS+kdayE-1;
			}
        	String s=ShowText.GetP73(globals.kdat[k][w*4+6+m]);
            int x,y;
    		// Averages 1 to 3 print along the panel's top row; average 4 goes to the bottom row at
    		// cellWidth.
    		if(m<4) {
    			x=cellWidth*m;
    			y=(int)panelRanges[w][0]+fontSize-2;
    		}else{
    			x=cellWidth*(m-3);
    			y=(int)panelRanges[w][1]-2;
    		}
            p.setTextSize(fS);
            p.setColor(colors[m+4]);
            p.setTypeface(Typeface.MONOSPACE);
        	ca.drawText(s, x,y, p);
    	}
	}
	/**
	 * Colored against globals.yes[id]: red above, green below, white if equal or either is not
	 * positive; a value equal to globals.up or globals.dn also gets a filled cell behind it.
	 */
	private void CDTextPI(Paint p, Canvas ca,int id,int v,int fS,int x,int y) {
		
		String s;
    	p.setTextSize(fS);
		if(globals.yes[id]>0&&v>0){
			if(v>globals.yes[id]){		//上漲
				if(v==globals.up[id]){
					p.setColor(colors[1]);
				    p.setStyle(Style.FILL);
					ca.drawRect(x, y-fontSize+3, x+cellWidth, y+1, p);
					p.setColor(Color.WHITE);
				}else{
					p.setColor(colors[1]);
				}
			}else if(v<globals.yes[id]){		//下跌
				if(v==globals.dn[id]){
					p.setColor(colors[2]);
				    p.setStyle(Style.FILL);
					ca.drawRect(x, y-fontSize+3, x+cellWidth, y+1, p);
					p.setColor(Color.BLACK);
				}else{
					p.setColor(colors[2]);
				}
			}else{
				p.setColor(colors[0]);
			}
		}else{
			p.setColor(colors[0]);
		}
        p.setTypeface(Typeface.MONOSPACE);
    	s=ShowText.GetP73(v);
        ca.drawText(s, x,y, p);
	}
	private void CDTextV(Paint p, Canvas ca,int id,int fS,int x,int y) {
		
		String s;
        p.setTextSize(fS);
        p.setColor(Color.CYAN);
        p.setTypeface(Typeface.MONOSPACE);
    	long vv=globals.vol[id]&0xFFFFFFFFL;
		if(vv<1000000L){
    		s=String.format("%6d",vv);
    	}else if(vv<100000000L){
    		s=String.format("%5dK",vv/1000L);
    	}else{
    		s=String.format("%5dM",vv/1000000L);
    	}
        ca.drawText(s, x,y, p);
	}
	private void CDTextB(Paint p, Canvas ca,int id,int fS,int x,int y) {
		
		String s;
        p.setTextSize(fS);
		if(globals.yes[id]>0&&globals.deal[id]>0){
			int v;
			byte type;
			if(globals.deal[id]>globals.yes[id]){		//上漲
				v=globals.deal[id]-globals.yes[id];
				type='+';
				p.setColor(colors[1]);
			}else if(globals.deal[id]<globals.yes[id]){		//下跌
				v=globals.yes[id]-globals.deal[id];
				type='-';
				p.setColor(colors[2]);
			}else{
				v=0;
				type='=';
				p.setColor(colors[0]);
			}
			s=String.format("%c",type);
			s+=ShowText.GetP63(v);
        }else{
        	s="  --  ";
			p.setColor(colors[0]);
        }
        p.setTypeface(Typeface.MONOSPACE);
        ca.drawText(s, x,y, p);
	}
	private void CDTextP(Paint p, Canvas ca,int id,int fS,int x,int y) {
		
		String s;
        p.setTextSize(fS);
		if(globals.yes[id]>0&&globals.deal[id]>0){
			if(globals.deal[id]>globals.yes[id]){		//上漲
				p.setColor(colors[1]);
			}else if(globals.deal[id]<globals.yes[id]){		//下跌
				p.setColor(colors[2]);
			}else{
				p.setColor(colors[0]);
			}
        }else{
        	p.setColor(colors[0]);
        }
        p.setTypeface(Typeface.MONOSPACE);
    	s=ShowText.GetP73(globals.deal[id]);
        ca.drawText(s, x,y, p);
	}
	private void CDTextS(Paint p, Canvas ca,int id,int fS,int x,int y) {
		
        p.setTextSize(fS);
        p.setColor(0xFFFFA500);
        // A name starting with that prefix is shown as a fixed label instead.
        if(globals.StockNameS[id].indexOf("台股指")==0){
        	ca.drawText("大　盤", x,y, p);        	
        }else{
        	ca.drawText(globals.StockNameS[id], x,y, p);
        }
	}
	private void CDTextC(Paint p,Canvas ca,int id,int fS,int x,int y) {
		
        p.setTextSize(fS);
        p.setColor(colors[0]);
        ca.drawText(globals.StockCodeS[id], x,y, p);
	}
	/**
	 * Period charts show only the eight-digit date; others add the four-digit time from column 0.
	 */
	private void CDTextDD(Paint p,Canvas ca,int kx,int fS,int x,int y) {
		String s;
		p.setTextSize(fS);
	    p.setColor(0xFFFF00FF);
	    p.setTypeface(Typeface.MONOSPACE);
	    if(WTYPE>6) {
		    s=String.format("%08d     ",globals.kdat[kx][6]);
	    }else {
		    s=String.format("%08d %04d",globals.kdat[kx][6],globals.kdat[kx][0]%10000);
	    }
	    ca.drawText(s,x, y, p);
	}
	private void CDTextDI(Paint p,Canvas ca,int time,int fS,int x,int y) {
		String s;
		p.setTextSize(fS);
	    p.setColor(colors[0]);
	    p.setTypeface(Typeface.MONOSPACE);
	    s=String.format("%06d",time%1000000);
	    ca.drawText(s,x, y, p);
	}
	/**
	 * Rebuilds globals.kdat and returns the bar count. Columns 0 to 6 are time, open, high, low,
	 * close, volume and date. History rows are copied first; if the last history date is before
	 * globals.KDate, today is added either as one period bar or as minute bars folded from ticks,
	 * tmin minutes per row.
	 */
	private int  DONOWKL(int id,int tmin){

		int j=0,k=0,fdate=0;
		int kt=0;
		// Picks the sessionTable row: 0 by default, 1 or 2 when TblClass is -128, decided by the
		// characters of the stock code.
		if(globals.TblClass[id]==-128){
		   	if(globals.StockCode[id][1]==49){
		   		if(globals.StockCode[id][2]<50){
		   			kt=2;
		   		}else if(globals.StockCode[id][2]==50&&globals.StockCode[id][3]<54){
		   			kt=2;
		   		}else{
		   			kt=1;
		   		}
		   	}else{
		   		kt=1;
		   	}
	    }
	    if(WTYPE==0){
			// Column 4 of each sessionTable row equals ([1]-[0])+([3]-[2]), the session minutes
			// without the break, so intraday gets one slot per minute.
			WDAY=sessionTable[kt][4];
		}
		int ts=sessionTable[kt][0];
		int te;
		int m,l=0,n=0;
		int i=0,tday=0,tnow=0,tope=0,thig=0,tlow=0,tclo=0;
		int tvol=0,clo;
		for(i=0;i<globals.fkin;i++) {
			globals.kdat[i][0]=globals.fdat[i][0];
			globals.kdat[i][1]=globals.fdat[i][1];
			globals.kdat[i][2]=globals.fdat[i][2];
			globals.kdat[i][3]=globals.fdat[i][3];
			globals.kdat[i][4]=globals.fdat[i][4];
			globals.kdat[i][5]=globals.fdat[i][5];
			globals.kdat[i][6]=globals.fdat[i][6];
			fdate=globals.kdat[i][6];
		}
		// Only history rows are used when history already reaches KDate; i then equals fkin.
		if(fdate<globals.KDate) {
			if(WTYPE>6) {
				if(globals.deal[id]>0) {
					// A new period appends a bar from today's open, high, low, deal and volume;
					// otherwise today is merged into the last bar, widening its range and adding
					// the volume.
					if(CheckDate(WTYPE-7,fdate,globals.KDate)) {
						i++;
						globals.kdat[i-1][0]=900;
						globals.kdat[i-1][1]=globals.open[id];
						globals.kdat[i-1][2]=globals.high[id];
						globals.kdat[i-1][3]=globals.low[id];
						globals.kdat[i-1][4]=globals.deal[id];
						globals.kdat[i-1][5]=globals.vol[id];
						globals.kdat[i-1][6]=globals.KDate;
					}else {
						globals.kdat[i-1][0]=900;
						if(globals.kdat[i-1][2]<globals.high[id])
							globals.kdat[i-1][2]=globals.high[id];
						if(globals.kdat[i-1][3]>globals.low[id])
							globals.kdat[i-1][3]=globals.low[id];
						globals.kdat[i-1][4]=globals.deal[id];
						globals.kdat[i-1][5]+=globals.vol[id];
						globals.kdat[i-1][6]=globals.KDate;						
					}
				}					
			}else {
				// When InTrade is 50 the whole session is built; otherwise bars run to the current
				// minute plus one.
				if(globals.InTrade == 50) {
					te=sessionTable[kt][3];
				}else {
					te=globals.Hour*60+globals.Min+1;
				}
				// A time inside the break is pulled back to the break's start so no bars are made
				// for it.
				if(te>sessionTable[kt][1]&&te<sessionTable[kt][2]){
					te=sessionTable[kt][1];
				}
				// Minutes without ticks repeat the last price with zero volume; the previous close
				// seeds the first minute.
				clo=globals.yes[id];
				int count=globals.tkin;
				for(m=ts;m<te;m++){
					tvol=0;
					//非連續集中交易時間
					if(m==sessionTable[kt][1]){
						m=sessionTable[kt][2];
					}
					n=0;tday=m+1;
					// Minute count to hhmm, e.g. 571 becomes 931.
					tday=tday/60*100+tday%60;
					tope=clo;
					thig=clo;
					tlow=clo;
					tclo=clo;
					for(k=l;k<count;k++) {
						if(globals.tick[k][3]>0){
							tnow=globals.tick[k][0];
					        // hhmmss to minutes: 93015 gives 570, which then counts for minute 570
					        // and is stamped 571.
					        tnow=tnow/10000*60+tnow/100%100;
							// Ticks inside the break are counted in the last minute before it.
							if(tnow>=sessionTable[kt][1]&&tnow<sessionTable[kt][2])tnow=sessionTable[kt][1]-1;
							if(tnow<=m){
								tnow++;
								clo=globals.tick[k][3];
								if(n==0) {
									tday=tnow;
									tday=tday/60*100+tday%60;
									tope=clo;
									thig=clo;
									tlow=clo;
									tclo=clo;
									tvol=globals.tick[k][4];
									n++;
								}else {
									tday=tnow;
									tday=tday/60*100+tday%60;
									if(clo>thig)thig=clo;
									if(clo<tlow)tlow=clo;
									tclo=clo;
									tvol+=globals.tick[k][4];
									n++;
								}
							}else{
								break;
							}
						}
					}
					// Ticks are consumed in order, so the next minute resumes at the first tick
					// not yet used.
					l=k;
					// j counts minutes in the current row: at 0 a new row starts, later minutes
					// merge, and it resets at tmin. With tmin 5, minutes 1 to 5 form one row; with
					// tmin 1 each minute is its own row.
					if(j==0) {
						i++;j++;
						globals.kdat[i-1][0]=tday;
						globals.kdat[i-1][1]=tope;
						globals.kdat[i-1][2]=thig;
						globals.kdat[i-1][3]=tlow;
						globals.kdat[i-1][4]=tclo;
						globals.kdat[i-1][5]=tvol;
						globals.kdat[i-1][6]=globals.KDate;
						if(j>=tmin)j=0;
					}else {
						j++;
						globals.kdat[i-1][0]=tday;
						if(thig>globals.kdat[i-1][2])globals.kdat[i-1][2]=thig;
						if(tlow<globals.kdat[i-1][3])globals.kdat[i-1][3]=tlow;
						globals.kdat[i-1][4]=tclo;
						globals.kdat[i-1][5]+=tvol;
						globals.kdat[i-1][6]=globals.KDate;
						if(j>=tmin)j=0;
					}
				}
			}
		}
		return i;
	}
	/**
	 * True when date2 starts a new period after date1: i 0 any new day, 1 a weekday not later than
	 * date1's, 2 a new month, 3 a new year; a gap of seven or more days counts for every i.
	 */
	private boolean CheckDate(int i,int date1,int date2) {
		return ((i == 0 && (date2 != date1)) ||
		(i == 1 && (DayofWeek(date2) <= DayofWeek(date1))) ||
		(DiffDate(date1,date2) >= 7) ||
		(i == 2 && date1%10000/100 != date2%10000/100) ||
		(i == 3 && date1/10000 != date2/10000));
	}
	private int DiffDate(int d1,int d2) {
		long dat1=CnvDate(d1);
		long dat2=CnvDate(d2);
		return (int)(dat2-dat1);
	}
	/**
	 * Day count of a yyyymmdd date with years starting in March, so February's length only matters
	 * at the year's end; DiffDate subtracts two counts to get days between dates.
	 */
	private long CnvDate(int d1) {
		long t1,t2,t3,y,m,d;
		y=d1/10000;
		m=d1%10000/100;
		d=d1%100;
		if(m>2)m=m-3;
		else {
			m=m+9;
			y=y-1;
		}
		t1=146097*(y/100)/4;
		t2=1461*(y-100*(y/100))/4;
		t3=(153*m+2)/5;
		y=d+t1+t2+t3+1721119;
		return y;
	}
	/**
	 * Weekday number 0 to 6 for a yyyymmdd date, again with January and February counted in the
	 * previous year; adding 77, a multiple of 7, keeps w positive before the remainder.
	 */
	private int DayofWeek(int date) {
		int y,m,d,w,c;
		y=date/10000;
		m=date%10000/100;
		d=date%100;
		if(m>2)m=m-2;
		else {
			m=m+10;
			y=y-1;
		}
		c=y/100;
		y=y-c*100;
		w=d+(m*13-1)/5+y+y/4+c/4-c-c;
		w=w+77;
		w=w-w/7*7;
		return w;
	}

	private Runnable mRunnable = new Runnable() {
	       @Override
	       public void run()
	       {
	    	   while (true) {
	    		    // An interrupt during the sleep ends the thread; each wake-up queues one
	    		    // message.
	    		    try {Thread.sleep(1000);} catch (InterruptedException e){return;};
	    		    mHandler.sendMessage(mHandler.obtainMessage());
	    	   }
	       }
	 };	 
	Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message e_msg) {
	    	super.handleMessage(e_msg);
			// Runs on the handler's thread, so invalidate is called on the UI thread and each tick
			// causes one onDraw.
			invalidate();//強迫重繪
	    }
	};
}
