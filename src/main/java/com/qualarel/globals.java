/*
 * Holds the client's shared state in static fields and decodes the binary packets a server pushes,
 * one byte at a time. TVMProcess appends each incoming byte to ADIdata, checks the frame markers
 * and checksum, then dispatches on byte 0 and, for one packet family, on byte 5 to a ProcessType
 * method. Those methods decode compact price and volume items and write them into per-stock arrays
 * indexed by stock id minus one. The tick, depth (b5s5) and fdat buffers are filled only for the
 * stock selected by tkid or fkid. Requests are built into Req by the bSendReq methods and sent
 * only by ProcessTypeTime on the next time packet, with sReq as the handoff flag.
 */
package com.qualarel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

/**
 * All members are static, so every caller shares one set of buffers; the decoders are not
 * reentrant because they read the shared ADIdata frame and write the shared arrays.
 */
class globals {
	public static boolean isconnect;
	public static ClientSocket clientSkt;
	/**
	 * The single byte that the caller sets before each TVMProcess call; TVMProcess appends it to
	 * the frame in ADIdata.
	 */
	public static byte indata;
	public static String IdPws;
	public static int KDate;
	public static int RDate;
	public static int TDate;
	public static byte InTrade;
	public static byte Hour;
	public static byte Min;
	public static byte Sec;
	/**
	 * Pending request text; built by the bSendReq methods and written to clientSkt by
	 * ProcessTypeTime.
	 */
	public static String Req;
	public static String Mac;
	public static int noserver;
	
	/**
	 * Upper bound for stock ids accepted from packets; ids above it make every decoder return
	 * before touching the arrays.
	 */
	public static int MaxStockNum = 4096;
	public static int StockNum = 4096;
	
	public static String Ips;
	public static int yesp;
	public static int upp;
	public static int dnp;
	
	/**
	 * Number of bytes collected so far for the current frame; when a frame is dispatched it equals
	 * the length byte plus 3, and ProcessTypeTable uses it to pick a record layout.
	 */
	public static int TVMDataLength = 0;
	/**
	 * Raised whenever a frame completes, fails a check or overflows; TVMProcess itself resets
	 * TVMDataLength only when more than 200 bytes pile up.
	 */
	public static int SearchHead = 1;
	
	public static int ShowT;

	/**
	 * Frame buffer: [0] packet id, [1] must be 0x02, [2] length byte, [3..4] big-endian stock id
	 * in most packets, [5] packet type, and the last byte must be 0x04.
	 */
	public static byte[] ADIdata = new byte[1024];
	
	public static byte TVId;
	/**
	 * Stock id from the most recently decoded packet; arrays are indexed with TVStockId-1, so id 1
	 * maps to slot 0.
	 */
	public static int TVStockId;
	public static int Value268;

	public static int id, total, ototal;	
	public static int width;
	public static int height;
	public static int show;


	/**
	 * Per-stock tables with 5*1024 slots, indexed by stock id minus one; MaxStockNum keeps decoded
	 * ids inside them.
	 */
	public static byte[][] StockCode = new byte[5*1024][8];
	public static byte[][] StockName = new byte[5*1024][8];
	public static byte[][] StockCodeL = new byte[5*1024][16];
	public static String[] StockCodeS = new String[5*1024];
	public static String[] StockCodeSL = new String[5*1024];
	public static String[] StockNameS = new String[5*1024];
	public static String[] StockName1 = new String[5*1024];
	public static byte[] TblClass = new byte[5*1024];
	public static byte[] TblType = new byte[5*1024];
	public static int[] yes = new int[5*1024];
	public static int[] up = new int[5*1024];
	public static int[] dn = new int[5*1024];
	public static int[] buy = new int[5*1024];
	public static int[] sell = new int[5*1024];
	public static int[] deal = new int[5*1024];
	public static int[] nowvol = new int[5*1024];
	public static int[] vol = new int[5*1024];
	public static int[] open = new int[5*1024];
	public static int[] high = new int[5*1024];
	public static int[] low = new int[5*1024];
	public static int[] buyvol = new int[5*1024];
	public static int[] sellvol = new int[5*1024];
	public static int[] weekhi = new int[5*1024];
	public static int[] weeklo = new int[5*1024];
	public static int[] monthhi = new int[5*1024];
	public static int[] monthlo= new int[5*1024];
	public static int[] yearhi = new int[5*1024];
	public static int[] yearlo= new int[5*1024];
	
	/**
	 * Index of the stock whose ticks and depth are collected, or -1 for none; tkin is the highest
	 * tick sequence number stored so far.
	 */
	public static int tkid = -1;	
	public static int tkin=0;
	/**
	 * Each row is one trade: [0] time as HHMMSS, [1] buy, [2] sell, [3] deal price, [4] volume;
	 * the row is the packet's sequence number minus one.
	 */
	public static int[][] tick = new int[64*1024 - 1][5];
	/**
	 * Depth rows: 0 is the best buy and 5 the best sell, both set by ProcessTypeS1; rows 1..4 and
	 * 6..9 come from ProcessType3C; rows 10..15 are not written here.
	 */
	public static int[][] b5s5 = new int[16][2];
	public static long stkstarttime;

	/**
	 * Index of the stock whose fdat rows are filled by ProcessTypeSK, or -1; fkin is the row
	 * number of the last record stored.
	 */
	public static int fkid = -1;
	public static int fkin=0;
	public static int[][] fdat = new int[2048][7];
	
	public static int ktid = -1;
	public static int ktin=0;
	public static int[][] kthl = new int[4][2];
	public static int[][] kdat = new int[2048][32];
	
	/**
	 * Id lists used to build requests: selList (bc 0), stockList (bc 1), serchList (bc 8, filled
	 * by ProcessTypeSW) and scrollList (any other bc).
	 */
	public static List<Integer> selList = new ArrayList<Integer>();
	public static List<Integer> stockList = new ArrayList<Integer>();
	public static List<Integer> scrollList = new ArrayList<Integer>();
	public static List<Integer> serchList = new ArrayList<Integer>();
	public static int reqtables=0;
	
	public static int macddif[] = new int[2048],macddea[] = new int[2048]; 
	public static int bias1[] = new int[2048],bias2[] = new int[2048]; 
	public static int kdk[] = new int[2048],kdd[] = new int[2048]; 
	public static int macdup, macddn;
	
	/**
	 * Linear scan of selList; the Integer element is unboxed for the comparison, so equal ids
	 * match even when they are distinct objects.
	 */
	public static boolean CheckSelfCodeIsIn(int sel)
	{
		int len = selList.size();
		int j;
		for(j=0 ; j<len ; j++){
			if(selList.get(j) == sel) return(true);
		}	
		return(false);
	}
	
	/**
	 * Marks noserver as -1 and starts a new ClientSocket to Ips on port 20002; it must run before
	 * ProcessTypeTime can send anything through clientSkt.
	 */
	public static void setClient(){
		noserver = -1;
		clientSkt = new ClientSocket(Ips, 20002);
		clientSkt.start();
	}
	
	/**
	 * Request handoff: 0 none, 1 plain request, 2 request whose reply refills tick, depth and
	 * fdat, so those are cleared just before sending.
	 */
	public static int sReq = 0;
	/**
	 * Builds "rSD" plus a two-digit count plus each id as four digits, from the list picked by bc;
	 * for example selList [12, 305] with bc 0 gives "rSD0200120305".
	 */
	public static void bSendReq(int bc){
		int count, i;
		if(bc==0)
			count = selList.size();
		else if(bc==1)
			count = stockList.size();
		else if(bc==8)
			count = serchList.size();
		else
			count = scrollList.size();
		// Caps the request at 48 ids, so the count always fits its two-digit field.
		if(count>48) count = 48;
		Req = String.format("rSD%02d", count);
		for(i=0;i<count;i++){
			if(bc==0)
				Req += String.format("%04d", selList.get(i));
			else if(bc==1)
				Req += String.format("%04d", stockList.get(i));
			else if(bc==8)
				Req += String.format("%04d", serchList.get(i));
			else
				Req += String.format("%04d", scrollList.get(i));
		}	
		sReq = 1;
	}
	
	/**
	 * Concatenates the period and the tracked stock's id with no padding: nPeriod 3 and tkid 11
	 * give "rSK312"; sReq 2 makes the send clear the tick, depth and fdat buffers.
	 */
	public static void bSendReqK(int nPeriod){
		Req = "";
		Req = "rSK" + nPeriod + (tkid+1);
		sReq = 2;
	}
	
	/**
	 * The kind index is written as one character by adding it to '0', so kindx 2 gives "rSSK2";
	 * values above 9 yield non-digit characters.
	 */
	public static void bSendReqS(int kindx){
		sReq = 0;
		Req = String.format("rSSK%c", kindx + '0');
		sReq = 2;
	}
	
	/**
	 * Reads four bytes little-endian, b[0] lowest; decoders that need big-endian wire fields swap
	 * bytes into b first, e.g. ADIdata[3]=0x01, ADIdata[4]=0x2C become b[0]=0x2C, b[1]=0x01,
	 * giving 300.
	 */
	public static int byteToInt(byte[] b) {
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 |
				(b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}
	
	/**
	 * Resets tkin and zeroes every tick row plus the ten used depth rows, ready for a fresh tick
	 * download.
	 */
	public static void clrtick(){
		int i;
		tkin = 0;
		for(i=0;i<tick.length;i++){
			tick[i][0] = 0;
			tick[i][1] = 0;
			tick[i][2] = 0;
			tick[i][3] = 0;
			tick[i][4] = 0;
		}
		for(i=0;i<10;i++){
			b5s5[i][0] = 0;
			b5s5[i][1] = 0;
		}	
	}	
	
	/**
	 * Clears depth rows 1..4 and 6..9 but keeps rows 0 and 5, which ProcessTypeS1 fills, so a new
	 * depth packet does not erase the best buy and sell.
	 */
	public static void clrb4s4(){
		int i;
		for(i=1;i<5;i++){
			b5s5[i][0] = 0;
			b5s5[i][1] = 0;
			b5s5[i+5][0] = 0;
			b5s5[i+5][1] = 0;
		}
	}
	public static void clrb5s5(){
		int i;
		for(i=0;i<10;i++){
			b5s5[i][0] = 0;
			b5s5[i][1] = 0;
		}	
	}
	
	/**
	 * Resets fkin and zeroes the first 1024 fdat rows.
	 */
	public static void clrfdat(){
		int i;
		fkin = 0;
		for(i=0;i<1024;i++){
			fdat[i][0] = 0;
			fdat[i][1] = 0;
			fdat[i][2] = 0;
			fdat[i][3] = 0;
			fdat[i][4] = 0;
			fdat[i][5] = 0;
			fdat[i][6] = 0;
		}
	}	
	
	/**
	 * Kind of the last request actually sent, copied from sReq at send time.
	 */
	public static int oReq = 0;
	
	/**
	 * Decodes a packet of summary prices (open, high, low, deal, week, month and year extremes)
	 * and total volume for one stock; items start at index 6, and a descriptor byte with bit 0x20
	 * set marks a price, otherwise a plain value.
	 */
	public static void ProcessTypeS7()
	{
		byte rcv_format,format;
		int ii,count,rcv_item=0,DataBlock,BaseValue=0,Value,Blen;
		byte[] b = new byte[24];
		byte[] rcv_code = new byte[0x40];
		int[] Vp = new int[0x40];
		int[] Vv = new int[0x40];  
		// Only the low 8 bits of the length byte count; item parsing runs while the item start
		// index is at most this value.
		int DataLength = ADIdata[2] & 0xFF;
		
		b[0] = ADIdata[4];
		b[1] = ADIdata[3];
		b[2] = 0;
		b[3] = 0;
		TVStockId = byteToInt(b);
		// Ids outside 1..MaxStockNum are dropped before any array is written.
		if (TVStockId>MaxStockNum) return;
		if (TVStockId<1) return;
		count = TVStockId - 1;
		ii = 6;
		boolean base = true;
		while ((ii<=DataLength)&&(rcv_item<rcv_code.length)) {
			// The top two descriptor bits select one of four encodings; the same scheme is used by
			// ProcessTypeS1, ProcessType3B and ProcessType3C.
			rcv_format = (byte) (ADIdata[ii] & (byte)0xC0);
			rcv_code[rcv_item] = ADIdata[ii];
			if ((ADIdata[ii] & 0x20)==0x20) {
				// price item: the first non-zero price is the base for the following deltas
				ii++;
				// One byte: the low 7 bits are added to the base, or subtracted when bit 7 is set
				// and a base already exists; with base 2505, byte 0x83 gives 2502.
				if (rcv_format==0) {
					b[0] = (byte) (ADIdata[ii] & 0x7F);
					b[1] = 0;
					b[2] = 0;
					b[3] = 0;
					DataBlock = byteToInt(b);
					if (((ADIdata[ii] & 0x80)==0x80)&&(!base)) {
						Value = BaseValue - DataBlock;
					} else {
						Value = BaseValue + DataBlock;
					}
					ii+=1;
				} else if (rcv_format==(byte)0x40) {
					b[1] = ADIdata[ii];
					b[0] = ADIdata[ii+1];
					b[2] = 0;
					b[3] = 0;
					Blen = byteToInt(b);
					b[0] = (byte) (ADIdata[ii+2] & 0x7F);
					b[1] = 0;
					b[2] = 0;
					b[3] = 0;
					DataBlock = byteToInt(b);
					Value = Blen*100+DataBlock;
					ii+=3;
				} else if (rcv_format==(byte)0x80){
					Blen = ADIdata[ii];
					ii+=1;
					if (Blen==(byte)0x80) {
						Value = 0;
					} else {
						b[0] = (byte) (Blen & 0x7F);
						b[1] = 0;
						b[2] = 0;
						b[3] = 0;
						DataBlock = byteToInt(b);
						if (((byte)(Blen & 0x80)==(byte)0x80)&&(!base)) {
							Value = BaseValue - DataBlock*100;
						} else 
							Value = BaseValue + DataBlock*100;
					}
				} else {
					// Two bytes: an unsigned hundreds byte and a remainder byte whose bit 7 is the
					// sign; with base 2505, bytes 0x01,0x85 give 2505-105 = 2400.
					byte Blen2 = ADIdata[ii];
					byte DB = ADIdata[ii+1];					
					b[0] = Blen2;
					b[1] = 0;
					b[2] = 0;
					b[3] = 0;
					Blen = byteToInt(b); 
					b[0] = (byte) (DB & 0x7F);
					b[1] = 0;
					b[2] = 0;
					b[3] = 0;
					DataBlock = byteToInt(b);
					ii+=2;
					if (((byte)(DB & 0x80)==(byte)0x80)&&(!base)) {
						Value = BaseValue - (Blen*100 + DataBlock);
					} else
						Value = BaseValue + (Blen*100 + DataBlock);
				}
				Vp[rcv_item] = Value;
				// The first non-zero price becomes the base for later relative items; until then
				// the sign bit is ignored, so relative items before it are added to zero.
				if ((base)&&(Value!=0)) {
					BaseValue = Value;
					base = false;
				}
			} else {
				ii+=1;
		      	// Item code 16 is an unsigned big-endian number of 1 to 4 bytes chosen by the top
		      	// two descriptor bits; other codes carry a sign byte first.
		      	if ((rcv_code[rcv_item] & (byte)0x1F)==16){
					byte[] valstr = new byte[4];
					if (rcv_format==0) {
						valstr[0] = ADIdata[ii];
						valstr[1] = 0;
						valstr[2] = 0;
						valstr[3] = 0;
						ii+=1;
					} else if (rcv_format==(byte)0x40) {
						valstr[0] = ADIdata[ii+1];
						valstr[1] = ADIdata[ii];						
						valstr[2] = 0;
						valstr[3] = 0;
						ii+=2;
					} else if (rcv_format==(byte)0x80) {
						valstr[0] = ADIdata[ii+2];
						valstr[1] = ADIdata[ii+1];
						valstr[2] = ADIdata[ii];
						valstr[3] = 0;
						ii+=3;
					} else {
						valstr[0] = ADIdata[ii+3];
						valstr[1] =  ADIdata[ii+2];
						valstr[2] =  ADIdata[ii+1];
						valstr[3] =  ADIdata[ii];
						ii+=4;
					}
					Vv[rcv_item] = byteToInt(valstr);
				} else {
					// signed value: a leading sign byte, then the big-endian magnitude
					byte signv=0;
					byte val[] = new byte[6];
					if (rcv_format==0) {
						signv= ADIdata[ii];
						val[0] = ADIdata[ii+1];
						val[1] = 0;
						val[2] = 0;
						val[3] = 0;
						ii+=2;
					} else if (rcv_format==(byte)0x40) {
						signv = ADIdata[ii];
						val[0] = ADIdata[ii+2];
						val[1] = ADIdata[ii+1];
						val[2] = 0;
						val[3] = 0;
						ii+=3;
					} else if (rcv_format==(byte)0x80) {
						signv = ADIdata[ii];
						val[0] = ADIdata[ii+3];
						val[1] = ADIdata[ii+2];
						val[2] = ADIdata[ii+1];
						val[3] = 0;
						ii+=4;
					} else {
						signv = ADIdata[ii];
						val[0] = ADIdata[ii+4];
						val[1] =  ADIdata[ii+3];
						val[2] =  ADIdata[ii+2];
						val[3] =  ADIdata[ii+1];
						ii+=5;
					}
					// Any non-zero sign byte makes the value negative; the magnitude itself is
					// read as unsigned.
					if (signv!=0)
						Vv[rcv_item] = byteToInt(val) * -1;
					else
						Vv[rcv_item] = byteToInt(val);
				}
			}
			rcv_item++;
		}

		// Values are stored only after the whole packet is parsed; price codes without a case and
		// value codes other than 0x10 are decoded but dropped.
		for(ii=0;ii<rcv_item;ii++){
			if ((rcv_code[ii] & (byte)0x20)==0x20) {
		        format = (byte) (rcv_code[ii] & (byte)0x1F);
		        BaseValue = Vp[ii];
		        switch(format) {
		        case 0x0A :
		        	open[count] = BaseValue;
		        	break;
		        case 0x0B :
		        	high[count] = BaseValue;
		        	break;
		        case 0x0C :
		        	low[count] = BaseValue;
		        	break;
		        case 0x0D :
		        	deal[count] = BaseValue;
		        	break;
		        case 0x10 :
		        	weekhi[count] = BaseValue;
		        	break;
		        case 0x11 :
		        	weeklo[count] = BaseValue;
		        	break;
		        case 0x12 :
		        	monthhi[count] = BaseValue;
		        	break;
		        case 0x13 :
		        	monthlo[count] = BaseValue;
		        	break;
		        case 0x14 :
		        	yearhi[count] = BaseValue;
		        	break;
		        case 0x15 :
		        	yearlo[count] = BaseValue;
		        	break;
		        default :
		        	break;
		  		}
			} else {
				format = (byte) (rcv_code[ii] & (byte)0x1F);
				Value = Vv[ii];
				switch(format) {
				case 0x10 :
					vol[TVStockId-1] = Value;
					break;
				default :
					break;
				  }
			}
		}
	}
	
	/**
	 * Decodes one real-time trade packet: a big-endian sequence number, a packed time, then
	 * price-and-volume items whose descriptor low nibble says which field they update; hibit
	 * selects the hour offset.
	 */
	public static void ProcessTypeS1(int hibit) {
		byte [] b = new byte[24];
		byte[] rcv_format = new byte[0x40];
		int rcv_item;
		int[] Vp = new int[0x40];
		int[] Vv = new int[0x40];  
		byte format;
		byte bh;
		int ii,jj,DataBlock=0,BaseValue,Value,Blen;
		int Bcount;
			
		int DataLength = ADIdata[2] & 0xFF;
		b[0] = ADIdata[4];
		b[1] = ADIdata[3];
		b[2] = 0;
		b[3] = 0;
		TVStockId = byteToInt(b);
		if (TVStockId>MaxStockNum) return; 
		if (TVStockId<1) return;
		int count = TVStockId - 1;
		// dnp, yesp and upp are shared fields that this method overwrites with the stock index and
		// the last deal price and volume.
		dnp = count;
		
		b[0] = ADIdata[7];
		b[1] = ADIdata[6];
		b[2] = 0;
		b[3] = 0;
		// Sequence number of this trade for the day; 1 also sets the open price, and it picks the
		// tick row.
		int sn = byteToInt(b);

		// Bit 7 of byte 8 is kept as status; ticks are recorded only when it is clear.
		byte status = (byte) (ADIdata[8] & (byte)0x80);
		// The hour is a 3-bit offset: with hibit 0 it is added to 9; with hibit 1 offsets up to 5
		// get 17 and larger ones get 1, e.g. 3 becomes 20 and 7 becomes 8.
		byte Hour = (byte) ((ADIdata[8] & (byte)0x70) / 16 & 7);
		if (hibit == 0)
			Hour += 9;
		else {
			if (Hour<=5)
				Hour += 17;
			else
				Hour++;
		}
		// Minute = low nibble of byte 8 times 4 plus the top two bits of byte 9, seconds = low six
		// bits of byte 9; bytes 0x25,0x4A with hibit 0 give 11:21:10.
		byte Min = (byte) (((ADIdata[8] & (byte)0x0F) * 4) & 60);
		Min += (byte) ((ADIdata[9] & (byte)0xC0) / 64 & 3);
		byte Sec = (byte) (ADIdata[9] & (byte)0x3F);
		ii=10;
		boolean base = true;
		rcv_item=0;
		BaseValue=DataBlock=0;
		Value=0;
		// Items are decoded with the same four price encodings as ProcessTypeS7, but each item is
		// followed by a volume field.
		while (ii<=DataLength) {
			jj=ii;
			format = (byte) (ADIdata[ii] & (byte)0xC0);
	      	rcv_format[rcv_item] = ADIdata[ii];
			ii+=1;
			// item type 0x0E carries no price, the previous one is kept
			if ((ADIdata[jj] & (byte)0x0F)!=0x0E){
		      	if (format==(byte)0x00) {
					b[0] = (byte) (ADIdata[ii] & 0x7F);
					b[1] = 0;
					b[2] = 0;
					b[3] = 0;
					DataBlock = byteToInt(b);
					if (((ADIdata[ii] & (byte)0x80)==(byte)0x80)&&(!base))
						Value = BaseValue - DataBlock;
					else
						Value = BaseValue + DataBlock;
					ii+=1;
		      	} else if (format==(byte)0x40) {
					byte[] Blen2 = new byte[4];
					Blen2[1] = ADIdata[ii];
					Blen2[0] = ADIdata[ii+1];
					Blen2[2] = 0;
					Blen2[3] = 0;
					Blen = byteToInt(Blen2); 
					b[0] = (byte) (ADIdata[ii+2] & 0x7F);
					b[1] = 0;
					b[2] = 0;
					b[3] = 0;
					DataBlock = byteToInt(b);
					Value = Blen*100+DataBlock;
					ii+=3;
		      	} else if (format==(byte)0x80) {
					Blen = ADIdata[ii];
					ii+=1;
					if (Blen==(byte)0x80) {
						Value = 0;
					} else {
						b[0] = (byte) (Blen & 0x7F);
						b[1] = 0;
						b[2] = 0;
						b[3] = 0;
						DataBlock = byteToInt(b);
						if (((Blen & (byte)0x80)==(byte)0x80)&&(!base))
							Value = BaseValue - DataBlock*100;
						else
							Value = BaseValue + DataBlock*100;
					}
				} else {
					byte Blen2 = ADIdata[ii];
					byte DB = ADIdata[ii+1];
					
					b[0] = Blen2;
					b[1] = 0;
					b[2] = 0;
					b[3] = 0;
					Blen = byteToInt(b); 
					b[0] = (byte) (DB & 0x7F);
					b[1] = 0;
					b[2] = 0;
					b[3] = 0;
					DataBlock = byteToInt(b);
					ii+=2;
					if (((DB & (byte)0x80)==(byte)0x80)&&(!base))
						Value = BaseValue - (Blen*100 + DataBlock);
					else
						Value = BaseValue + (Blen*100 + DataBlock);
				}
			}
			Vp[rcv_item] = Value;
			if ((base)&&(Value!=0)) {
				BaseValue = Value;
				base = false;
			}
			// Bits 0x30 of the descriptor give the volume width: 1, 2, 3 or 4 bytes, read
			// big-endian.
			bh = (byte) (rcv_format[rcv_item] & (byte)0x30);
			if (bh==(byte)0x00) {
				b[0] = ADIdata[ii];
				b[1] = 0;
				b[2] = 0;
				b[3] = 0;
				ii+=1;
			} else if (bh==(byte)0x10) {
				b[0] = ADIdata[ii+1];
				b[1] = ADIdata[ii];						
				b[2] = 0;
				b[3] = 0;
				ii+=2;
			} else if (bh==(byte)0x20) {
				b[0] = ADIdata[ii+2];
				b[1] = ADIdata[ii+1];
				b[2] = ADIdata[ii];
				b[3] = 0;
				ii+=3;
			} else {
				b[0] = ADIdata[ii+3];
				b[1] = ADIdata[ii+2];
				b[2] = ADIdata[ii+1];
				b[3] = ADIdata[ii];
				ii+=4;
			}
			Vv[rcv_item] = byteToInt(b);
			rcv_item+=1;
			// Stops at 64 items so the local arrays cannot overflow.
			if (rcv_item>=rcv_format.length) break;
		}
	
		for(ii=0;ii<rcv_item;ii++){	      	
			format = (byte) (rcv_format[ii] & (byte) 0x0F);			
			BaseValue = Vp[ii];
			Bcount = Vv[ii];
			// Low-nibble codes 0x00..0x0B are deal items; codes 0x0A and 0x0B both update deal
			// here and then high or low in the switch below.
			if (format < 0x0C) {
				if (sn == 1) {
					open[count] = BaseValue;
				}	
				// High and low are widened only when the cumulative volume grew, so a repeated
				// packet with the same volume does not move them; a low of zero counts as unset.
				if(vol[count] < Bcount) {
					if(BaseValue>high[count]) high[count] = BaseValue;
					if((BaseValue<low[count])||(low[count]==0)) low[count] = BaseValue;
					vol[count] = Bcount;
				}
				vol[count] = Bcount;
	  			deal[count] = BaseValue;
	  			yesp = Vp[ii];
				upp = Bcount;
		        dnp = count;
			}	
			switch(format) {
			case 0x01 :
			case 0x05 :
			case 0x09 :
				open[count] = BaseValue;
				break;
	        case 0x02 :
	        case 0x06 :
	        case 0x0A :
	        	high[count] = BaseValue;
	        	break;
	        case 0x03 :
	        case 0x07 :
	        case 0x0B :
	        	low[count] = BaseValue;
	        	break;
	        // Code 0x0C is the best buy with its volume, mirrored to depth row 0 for the tracked
	        // stock; 0x0D below goes to row 5.
	        case 0x0C :	        	
	        	buy[count] = BaseValue;
	        	buyvol[count] = Bcount;
	        	if(count==tkid){
	                b5s5[0][0] = buy[count];
	                b5s5[0][1] = buyvol[count];
	        	}
	        	break;
	        case 0x0D :
	        	sell[count] = BaseValue;
	        	sellvol[count] = Bcount;
	        	if(count==tkid){
	                b5s5[5][0] = sell[count];
	                b5s5[5][1] = sellvol[count];
	        	}
	        	break;
	        case 0x0E :
	        	nowvol[count] = Bcount;
				// The tick row takes buy, sell and deal as they stand after the earlier items in
				// this packet, so items must arrive before the 0x0E item for the row to be
				// current.
				if ((count==tkid) && (status == 0) && (sn>0) && (sn<=tick.length)) {
					tick[sn-1][0] = Hour*10000 + Min*100 + Sec;
					tick[sn-1][1] = buy[count];
					tick[sn-1][2] = sell[count];
					tick[sn-1][3] = deal[count];
					tick[sn-1][4] = nowvol[count];
					tkin = sn;
				}
	        	break;
	        default :
	        	break;
			}
		}
	}
	
	/**
	 * Decodes a batch of consecutive trades for one stock, starting at the packet's sequence
	 * number; each item carries its own packed time, a price, a volume and buy and sell offsets
	 * from that price.
	 */
	public static void ProcessType3B(int hibit) {
		byte format;
		int ii,jj,Bcount;
		byte[] b = new byte[24];
		int rcv_item=0;
		int Vt[] = new int[0x40]; 
		int Vp[] = new int[0x40];
		int Vv[] = new int[0x40];  
		int Vb[] = new int[0x40]; 
		int Vs[] = new int[0x40];
		int count,sn;
		int BaseValue = 0;
		int Value;
		int Blen,DataBlock=0;
		byte Hour,Min,Sec;
		int DataLength = ADIdata[2] & 0xFF;
		b[0] = ADIdata[4];
		b[1] = ADIdata[3];
		b[2] = 0;
		b[3] = 0;
		TVStockId = byteToInt(b);
		if (TVStockId>MaxStockNum) return;
		if (TVStockId<1) return;
		count = TVStockId - 1;
		dnp = count;
		
		b[0] = ADIdata[7];
		b[1] = ADIdata[6];
		b[2] = 0;
		b[3] = 0;
		sn = byteToInt(b);
		ii=8;
		rcv_item=0;
		boolean base = true;
		BaseValue=DataBlock=0;
		while (ii<=DataLength) {
			// Same time packing as ProcessTypeS1, two bytes per item, stored as HHMMSS in Vt.
			Hour = (byte) ((ADIdata[ii] & (byte)0x70) / 16 & 7);
			if (hibit == 0)
				Hour += 9;
			else {
				if (Hour<=5)
					Hour += 17;
				else
					Hour++;
			}
			Min = (byte) (((ADIdata[ii] & (byte)0x0F) * 4) & 60);
			Min += (byte) ((ADIdata[ii+1] & (byte)0xC0) / 64 & 3);
			Sec = (byte) (ADIdata[ii+1] & (byte)0x3F);
			Vt[rcv_item] = Hour*10000 + Min*100 + Sec;
			ii=ii+2;
			jj=ii;
			format = (byte) (ADIdata[jj] & (byte)0xC0);
			ii+=1;
	      	if (format==(byte)0x00) {
				b[0] = (byte) (ADIdata[ii] & 0x7F);
				b[1] = 0;
				b[2] = 0;
				b[3] = 0;
				DataBlock = byteToInt(b);
				if (((ADIdata[ii] & (byte)0x80)==(byte)0x80)&&(!base))
					Value = BaseValue - DataBlock;
				else
					Value = BaseValue + DataBlock;
				ii+=1;
	      	} else if (format==(byte)0x40) {
				byte[] Blen2 = new byte[4];
				Blen2[1] = ADIdata[ii];
				Blen2[0] = ADIdata[ii+1];
				Blen2[2] = 0;
				Blen2[3] = 0;
				Blen = byteToInt(Blen2);
				b[0] = (byte) (ADIdata[ii+2] & 0x7F);
				b[1] = 0;
				b[2] = 0;
				b[3] = 0;
				DataBlock = byteToInt(b);
				Value = Blen*100+DataBlock;
				ii+=3;
	      	} else if (format==(byte)0x80) {
				Blen = ADIdata[ii];
				ii+=1;
				if (Blen==(byte)0x80) {
					Value = 0;
				} else {
					b[0] = (byte) (Blen & 0x7F);
					b[1] = 0;
					b[2] = 0;
					b[3] = 0;
					DataBlock = byteToInt(b);
					if (((Blen & (byte)0x80)==(byte)0x80)&&(!base))
						Value = BaseValue - DataBlock*100;
					else
						Value = BaseValue + DataBlock*100;
				}
			} else {
				byte Blen2 = ADIdata[ii];
				byte DB = ADIdata[ii+1];
				b[0] = Blen2;
				b[1] = 0;
				b[2] = 0;
				b[3] = 0;
				Blen = byteToInt(b);
				b[0] = (byte) (DB & 0x7F);
				b[1] = 0;
				b[2] = 0;
				b[3] = 0;
				DataBlock = byteToInt(b);
				ii+=2;
				if (((DB & (byte)0x80)==(byte)0x80)&&(!base))
					Value = BaseValue - (Blen*100 + DataBlock);
				else
					Value = BaseValue + (Blen*100 + DataBlock);
			}

			Vp[rcv_item] = Value;
			if ((base)&&(Value!=0)) {
				BaseValue = Value;
				base = false;
			}
			// Volume width comes from bits 0x30 of the item descriptor, as in ProcessTypeS1.
			byte bh = (byte) (ADIdata[jj] & (byte)0x30);
			if (bh==(byte)0x00) {
				b[0] = ADIdata[ii];
				b[1] = 0;
				b[2] = 0;
				b[3] = 0;
				ii+=1;
			} else if (bh==(byte)0x10) {
				b[0] = ADIdata[ii+1];
				b[1] = ADIdata[ii];						
				b[2] = 0;
				b[3] = 0;
				ii+=2;
			} else if (bh==(byte)0x20) {
				b[0] = ADIdata[ii+2];
				b[1] = ADIdata[ii+1];
				b[2] = ADIdata[ii];
				b[3] = 0;
				ii+=3;
			} else {
				b[0] = ADIdata[ii+3];
				b[1] = ADIdata[ii+2];
				b[2] = ADIdata[ii+1];
				b[3] = ADIdata[ii];
				ii+=4;
			}
			// Bit 0x02 of the descriptor makes the buy offset two big-endian bytes; otherwise it
			// is one byte where 0xFF means no buy price. With deal 2505 and byte 0x05 the buy is
			// 2500.
			Vv[rcv_item] = byteToInt(b);
			// buy price below the deal price
			if ((byte) (ADIdata[jj] & 0x02)==0){
				if (ADIdata[ii]==(byte)0xFF){
					Vb[rcv_item] = 0;
				} else {
					b[0] = ADIdata[ii];
					b[1] = 0;
					b[2] = 0;
					b[3] = 0;
					Bcount = byteToInt(b);
					Vb[rcv_item] = Value-Bcount;
				}
				ii+=1;
			} else {
				b[0] = ADIdata[ii+1];
				b[1] = ADIdata[ii];
				b[2] = 0;
				b[3] = 0;
				Bcount = byteToInt(b);
				Vb[rcv_item] = Value-Bcount;
				ii+=2;
			}
			// sell price above the deal price
			if ((byte) (ADIdata[jj] & 0x01)==0){
				if (ADIdata[ii]==(byte)0xFF){
					Vs[rcv_item] = 0;					
				} else {
					b[0] = ADIdata[ii];
					b[1] = 0;
					b[2] = 0;
					b[3] = 0;
					Bcount = byteToInt(b);
					Vs[rcv_item] = Value+Bcount;
				}
				ii+=1;
			} else {
				b[0] = ADIdata[ii+1];
				b[1] = ADIdata[ii];
				b[2] = 0;
				b[3] = 0;
				Bcount = byteToInt(b);
				Vs[rcv_item] = Value+Bcount;
				ii+=2;
			}
			rcv_item++;
		}			
		// Ticks are written only for the tracked stock, starting at row sn-1; rows outside the
		// tick table are skipped, and tkin only grows.
		if(count==tkid){
			for(jj=0;jj<rcv_item;jj++){
				if ((sn+jj<1)||(sn+jj>tick.length)) continue;
				tick[sn-1+jj][0] = Vt[jj];
				tick[sn-1+jj][1] = Vb[jj];
				tick[sn-1+jj][2] = Vs[jj];
				tick[sn-1+jj][3] = Vp[jj];
				tick[sn-1+jj][4] = Vv[jj];
				if(tkin<sn+jj) tkin=sn+jj;
			}
		}
	}

	/**
	 * Decodes a depth packet for one stock: each item is a price (same encodings as ProcessTypeS7)
	 * and a volume, and the descriptor's low nibble names the level.
	 */
	public static void ProcessType3C() {
		int DataBlock=0;
		byte[] b = new byte[24];
		byte format;
		int Vp[] = new int[0x40];
		int Vv[] = new int[0x40];  
		int rcv_item;
		byte[] Ft = new byte[0x40];
		int BaseValue;
		int Value;
		int DataBlock2,ii,Blen;
		int DataLength = ADIdata[2] & 0xFF;
		b[0] = ADIdata[4];
		b[1] = ADIdata[3];
		b[2] = 0;
		b[3] = 0;
		TVStockId = byteToInt(b);
		if (TVStockId>MaxStockNum) return;
		if (TVStockId<1) return;
		int count = TVStockId - 1;
		ii=6;
		rcv_item=0;
		boolean base = true;
		BaseValue=DataBlock=0;
		// Items start at index 6; a price base set by the first non-zero price applies to the
		// later levels.
		while (ii<=DataLength) {
			int jj=ii;
			Ft[rcv_item] = ADIdata[jj];
			format = (byte) (ADIdata[jj] & (byte)0xC0);
			ii+=1;
	      	if (format==(byte)0x00) {
				b[0] = (byte) (ADIdata[ii] & 0x7F);
				b[1] = 0;
				b[2] = 0;
				b[3] = 0;
				DataBlock = byteToInt(b);
				if (((ADIdata[ii] & (byte)0x80)==(byte)0x80)&&(!base))
					Value = BaseValue - DataBlock;
				else
					Value = BaseValue + DataBlock;
				ii+=1;
	      	} else if (format==(byte)0x40) {
				byte[] Blen2 = new byte[4];
				Blen2[1] = ADIdata[ii];
				Blen2[0] = ADIdata[ii+1];
				Blen2[2] = 0;
				Blen2[3] = 0;
				Blen = byteToInt(Blen2); 
				b[0] = (byte) (ADIdata[ii+2] & 0x7F);
				b[1] = 0;
				b[2] = 0;
				b[3] = 0;
				DataBlock = byteToInt(b);
				Value = Blen*100+DataBlock;
				ii+=3;
	      	} else if (format==(byte)0x80) {
				Blen = ADIdata[ii];
				ii+=1;
				if (Blen==(byte)0x80) {
					Value = 0;
				} else {
					b[0] = (byte) (Blen & 0x7F);
					b[1] = 0;
					b[2] = 0;
					b[3] = 0;
					DataBlock = byteToInt(b);
					if (((Blen & (byte)0x80)==(byte)0x80)&&(!base))
						Value = BaseValue - DataBlock*100;
					else
						Value = BaseValue + DataBlock*100;
				}
			} else {
				byte Blen2 = ADIdata[ii];
				byte DB = ADIdata[ii+1];
				b[0] = Blen2;
				b[1] = 0;
				b[2] = 0;
				b[3] = 0;
				Blen = byteToInt(b); 
				b[0] = (byte) (DB & 0x7F);
				b[1] = 0;
				b[2] = 0;
				b[3] = 0;
				DataBlock2 = byteToInt(b);
				ii+=2;
				if (((DB & (byte)0x80)==(byte)0x80)&&(!base)) {
					Value = BaseValue - (Blen*100 + DataBlock2);
				} else {
					Value = BaseValue + (Blen*100 + DataBlock2);
				}
			}

			Vp[rcv_item] = Value;
			if ((base)&&(Value!=0)) {
				BaseValue = Value;
				base = false;
			}
			byte bh = (byte) (ADIdata[jj] & (byte)0x30);
			if (bh==(byte)0x00) {
				b[0] = ADIdata[ii];
				b[1] = 0;
				b[2] = 0;
				b[3] = 0;
				ii+=1;
			} else if (bh==(byte)0x10) {
				b[0] = ADIdata[ii+1];
				b[1] = ADIdata[ii];						
				b[2] = 0;
				b[3] = 0;
				ii+=2;
			} else if (bh==(byte)0x20) {
				b[0] = ADIdata[ii+2];
				b[1] = ADIdata[ii+1];
				b[2] = ADIdata[ii];
				b[3] = 0;
				ii+=3;
			} else {
				b[0] = ADIdata[ii+3];
				b[1] = ADIdata[ii+2];
				b[2] = ADIdata[ii+1];
				b[3] = ADIdata[ii];
				ii+=4;
			}
			Vv[rcv_item] = byteToInt(b);
			rcv_item++;
		}

		if(count==tkid){
			// Levels are cleared first so depth entries missing from this packet do not linger
			// from the last one.
			clrb4s4();
			for(ii=0;ii<rcv_item;ii++){
				// low nibble selects the depth level: buy levels 1..4, sell levels 6..9
				int kk = (Ft[ii]) & 0x0F;
				// Level numbers map to rows by shifting: level 2 goes to row 3, level 9 to row 7.
				if(kk>7){
					b5s5[kk-2][0] = Vp[ii];
					b5s5[kk-2][1] = Vv[ii];
				} else {
					b5s5[kk+1][0] = Vp[ii];
					b5s5[kk+1][1] = Vv[ii];
				}
			}
		}
	}
	
	/**
	 * Decodes one fdat record for the stock in fkid: a big-endian row number at [7..8] and
	 * little-endian four-byte values from index 10.
	 */
	public static void ProcessTypeSK(){
		int jj;
		byte[] b = new byte[24];
		int[] Vp = new int[0x40];
		int rcv_item=0;
		
		b[0] = ADIdata[4];
		b[1] = ADIdata[3];
		b[2] = 0;
		b[3] = 0;
		TVStockId = byteToInt(b);
		if (TVStockId>MaxStockNum) return;
		int count = TVStockId - 1;
				  
		// Bytes 5..6 are read and discarded, and byte 9 is read into ib but not used.
		b[0] = ADIdata[6];
		b[1] = ADIdata[5];
		b[2] = 0;
		b[3] = 0;
		byteToInt(b);
		
		b[0] = ADIdata[8];
		b[1] = ADIdata[7];
		b[2] = 0;
		b[3] = 0;
		int ik = byteToInt(b);
		byte ib = ADIdata[9];
		
		int DataLength = ADIdata[2] & 0xFF;
		int ii=10;
		// Each value is four bytes little-endian, unlike most other fields in these packets.
		while(ii<=DataLength){			
			b[0] = ADIdata[ii];
			b[1] = ADIdata[ii+1];
			b[2] = ADIdata[ii+2];
			b[3] = ADIdata[ii+3];
			ii+=4;
			Vp[rcv_item] = byteToInt(b);
			rcv_item++;
		}
		
		// Row ik is 1-based, so ik 0 stores nothing, though fkin is still set; values beyond seven
		// are ignored.
		if ((TVStockId>0) && (count==fkid) && (ik<=fdat.length)) {
			for(jj=0;(jj<rcv_item)&&(jj<fdat[0].length);jj++){
				if(ik>0){
					if(jj==0){
						// first value packs the date offset and the time
						long tdate = Vp[0] & 0xffffffffL;
						// Vp[0] read as unsigned splits into a low four-digit part and a higher
						// part offset by 19860000; 3050930 gives 930 in column 0 and 19860305 in
						// column 6.
						fdat[ik-1][0] = (int) (tdate % 10000);
						fdat[ik-1][6] = 19860000 + (int) (tdate / 10000);
					}
					else
						fdat[ik-1][jj] = Vp[jj];	
				}
			}			
			fkin = ik;
		}
	}

	/**
	 * Appends the ids in the packet to serchList without clearing it, so the caller must empty the
	 * list before a new search.
	 */
	public static void ProcessTypeSW(){
		int jj,rcv_item=0;
		int[] Vv = new int[0x40];		
		byte[] b = new byte[24];
		int DataLength = ADIdata[2] & 0xFF;
		int ii=3;
		while(ii<=DataLength){			
			// Ids are two bytes little-endian and reading starts at index 3, right after the
			// length byte.
			b[0] = ADIdata[ii];
			b[1] = ADIdata[ii+1];
			b[2] = 0;
			b[3] = 0;
			Vv[rcv_item] = byteToInt(b);
			ii+=2;
			rcv_item++;
			if (rcv_item>=Vv.length) break;
		}
		for(jj=0;jj<rcv_item;jj++){
			serchList.add(Vv[jj]);
		}
	}

	/**
	 * Decodes three prices for one stock from the descriptor at byte 6: bits 0xC0 give the
	 * reference k, stored in yes; bits 0x30 the up value and bits 0x0C the dn value, both mostly
	 * relative to k.
	 */
	public static void ProcessTypeS0(){
		int ii,k,Blen;
		int DataBlock=0;
		int BaseValue=0;
		int DnValue;
		byte b[] = new byte[24];
		
		b[0] = ADIdata[4];
		b[1] = ADIdata[3];
		b[2] = 0;
		b[3] = 0;
		TVStockId = byteToInt(b);
		if ((TVStockId<1)||(TVStockId>MaxStockNum)) return;
		// The reference price is absolute in every encoding here: one 7-bit byte, hundreds plus
		// remainder, hundreds only, or an unsigned hundreds byte plus a 7-bit remainder.
		ii=7;
		// reference price, followed by two prices coded relative to it
		if ((byte)(ADIdata[6] & 0xC0)==(byte)0x00) {
			b[0] = (byte) (ADIdata[ii] & 0x7F);
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			DataBlock = byteToInt(b);
			Blen = 0;
			ii+=1;
		} else if ((byte)(ADIdata[6] & 0xC0)==(byte)0x40) {
			b[1] = ADIdata[ii];
			b[0] = ADIdata[ii+1];
			b[2] = 0;
			b[3] = 0;
			Blen = byteToInt(b);
			b[0] = (byte) (ADIdata[ii+2] & 0x7F);
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			DataBlock = byteToInt(b);
			ii+=3;
		} else if ((byte)(ADIdata[6] & 0xC0)==(byte)0x80) {
			b[0] = ADIdata[ii];
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			Blen = byteToInt(b);
			DataBlock = 0;
			ii+=1;
		} else {
			b[0] = ADIdata[ii];
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			Blen = byteToInt(b);
			b[0] = (byte) (ADIdata[ii+1] & 0x7F);
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			DataBlock = byteToInt(b);
			ii+=2;
		}
		k = Blen*100 + DataBlock;
		// The second price uses the four encodings of ProcessTypeS7 with k as the base; the 0x10
		// form is absolute. With k 2500 and byte 0x02 in the 0x20 form, up is 2700.
		if ((byte)(ADIdata[6] & 0x30)==(byte)0x00) {
			b[0] = (byte) (ADIdata[ii] & 0x7F);
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			Blen = byteToInt(b);
			if ((byte)(ADIdata[ii] & 0x80)==(byte)0x80) {
				BaseValue = k - Blen;
			} else {
				BaseValue = k + Blen;
			}
			ii+=1;
		} else if ((byte)(ADIdata[6] & 0x30)==(byte)0x10) {
			b[1] = ADIdata[ii];
			b[0] = ADIdata[ii+1];
			b[2] = 0;
			b[3] = 0;
			Blen = byteToInt(b);
			b[0] = (byte) (ADIdata[ii+2] & 0x7F);
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			DataBlock = byteToInt(b);
			BaseValue = Blen*100+DataBlock;
			ii+=3;
		} else if ((byte)(ADIdata[6] & 0x30)==(byte)0x20) {
			byte Blen2 = ADIdata[ii];
			ii+=1;
			if (Blen2==(byte)0x80) {
				BaseValue = 0;
			} else {
				b[0] = (byte) (Blen2 & 0x7F);
				b[1] = 0;
				b[2] = 0;
				b[3] = 0;
				Blen = byteToInt(b);
				if ((byte)(Blen2 & 0x80)==(byte)0x80) {
					BaseValue = k - Blen*100;
				} else {
					BaseValue = k + Blen*100;
				}
			}
		} else {
			byte Blen2 = ADIdata[ii];
			byte DB = ADIdata[ii+1];
			
			b[0] = Blen2;
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			Blen = byteToInt(b);
			b[0] = (byte) (DB & 0x7F);
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			DataBlock = byteToInt(b);
			ii+=2;
			if ((byte)(DB & 0x80)==(byte)0x80) {
				BaseValue =  k - (Blen*100 + DataBlock);
			} else {
				BaseValue =  k + (Blen*100 + DataBlock);
			}
		}
		// The third price uses the same encodings; with k 2500 and byte 0x82 in the 0x08 form, dn
		// is 2300. No index advance follows, since nothing is read after it.
		if ((byte)(ADIdata[6] & 0x0C)==(byte)0x00) {
			b[0] = (byte) (ADIdata[ii] & 0x7F);
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			Blen = byteToInt(b);
			if ((byte)(ADIdata[ii] & 0x80)==(byte)0x80) {
				DnValue = k - Blen;
			} else {
				DnValue = k + Blen;
			}
		} else if ((byte)(ADIdata[6] & 0x0C)==(byte)0x04) {
			b[1] = ADIdata[ii];
			b[0] = ADIdata[ii+1];
			b[2] = 0;
			b[3] = 0;
			Blen = byteToInt(b);
			b[0] = (byte) (ADIdata[ii+2] & 0x7F);
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			DataBlock = byteToInt(b);
			DnValue = Blen*100+DataBlock;
		} else if ((byte)(ADIdata[6] & 0x0C)==(byte)0x08) {
			byte Blen2 = ADIdata[ii];
			if (Blen2==(byte)0x80) {
				DnValue = 0;
			} else {
				b[0] = (byte) (Blen2 & 0x7F);
				b[1] = 0;
				b[2] = 0;
				b[3] = 0;
				Blen = byteToInt(b);
				if ((byte)(Blen2 & 0x80)==(byte)0x80) {
					DnValue = k - Blen*100;
				} else {
					DnValue = k + Blen*100;
				}
			}
		} else {
			byte Blen2 = ADIdata[ii];
			byte DB = ADIdata[ii+1];
			
			b[0] = Blen2;
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			Blen = byteToInt(b);
			b[0] = (byte) (DB & 0x7F);
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			DataBlock = byteToInt(b);
			if ((byte)(DB & 0x80)==(byte)0x80) {
				DnValue =  k - (Blen*100 + DataBlock);
			} else {
				DnValue =  k + (Blen*100 + DataBlock);
			}
		}
		yes[TVStockId-1] = k;
		up[TVStockId-1] = BaseValue;
		dn[TVStockId-1] = DnValue;
	}
	
	/**
	 * Decodes one stock table record; id 0 carries the table size instead, and the record layout
	 * is picked from the frame length, so the same bytes mean different fields in different
	 * layouts.
	 */
	public static void ProcessTypeTable()
	{
		int i;
		byte[] b = new byte[24];
		b[0] = ADIdata[4];
		b[1] = ADIdata[3];
		b[2] = 0;
		b[3] = 0;
		TVStockId = byteToInt(b);
		if (TVStockId>MaxStockNum) return;
		// id 0 carries the number of stocks in the table
		if (TVStockId == 0){
			b[0] = ADIdata[7];
			b[1] = ADIdata[6];
			b[2] = 0;
			b[3] = 0;
			int k = byteToInt(b);
			// A count above MaxStockNum is ignored, leaving StockNum unchanged.
			if (k>MaxStockNum) return;
			StockNum = k;
			return;
		}
		// The top two bits of byte 6 form the stock's class, used by the 35-byte layout to map the
		// code to TblType.
		TblClass[TVStockId-1] = (byte) ((ADIdata[6] & (byte)0xC0));
		for(i=0; i<5; i++){
			StockCode[TVStockId-1][i] = ADIdata[i+7];
		}
		StockCode[TVStockId-1][6] = 0;
		StockCode[TVStockId-1][7] = 0;
			
		for(i=0; i<6; i++){
			StockName[TVStockId-1][i] = ADIdata[i+12];
		}
		StockName[TVStockId-1][6] = 0x20;
		StockName[TVStockId-1][7] = 0;	
		
		// A frame of 31 bytes has length byte 28; the layouts handled are 31, 34 and 35 bytes, and
		// any other length keeps only the code and name copied above.
		switch(TVMDataLength){
		case 31:
			// A code starting with '9' whose fifth character is 'X' gets type 0xFF and a fixed
			// long code, and the rest of the record is skipped.
			if((StockCode[TVStockId-1][0] == '9')&&(StockCode[TVStockId-1][4] == 'X')){
				TblType[TVStockId-1] = (byte)0xFF;
				StockCodeL[TVStockId-1][0] = '9';
				StockCodeL[TVStockId-1][1] = '9';
				StockCodeL[TVStockId-1][2] = '9';
				StockCodeL[TVStockId-1][3] = '9';	
				StockCodeL[TVStockId-1][4] = 'X';	
				StockCodeL[TVStockId-1][5] = ' ';
				StockCodeL[TVStockId-1][6] = ' ';
				StockCodeL[TVStockId-1][7] = ' ';
				StockCodeL[TVStockId-1][8] = ' ';							
				StockCodeL[TVStockId-1][9] = ' ';							
				StockCodeL[TVStockId-1][10] = ' ';							
				StockCodeL[TVStockId-1][11] = ' ';							
				StockCodeL[TVStockId-1][12] = ' ';							
				StockCodeL[TVStockId-1][13] = ' ';							
				StockCodeL[TVStockId-1][14] = ' ';														
				StockCodeL[TVStockId-1][15] = ' ';														
				return;
			}
			// The type packs the low nibbles of bytes 25 and 26; nibbles 3 and 4 give 0x34.
			byte bh = (byte) (0x0F & ADIdata[25]);
			byte bl = (byte) (0x0F & ADIdata[26]);
			b[0] = (byte) ((bh << 4)|bl);
			TblType[TVStockId-1] = b[0];
			
			for(i=0; i<6; i++){
				StockCode[TVStockId-1][i] = ADIdata[i+19];
			}
			StockCode[TVStockId-1][6] = ' ';
			StockCode[TVStockId-1][7] = 0;
			
			for(i=0; i<10; i++){
				StockCodeL[TVStockId-1][i] = ADIdata[i+19];
			}
			StockCodeL[TVStockId-1][10] = ' ';
			StockCodeL[TVStockId-1][11] = ' ';
			StockCodeL[TVStockId-1][12] = ' ';
			StockCodeL[TVStockId-1][13] = ' ';							
			StockCodeL[TVStockId-1][14] = ' ';														
			StockCodeL[TVStockId-1][15] = ' ';														
			break;
		case 34:
			// Bit 7 is forced on, so types from this layout are always at least 0x80 as unsigned
			// bytes.
			TblType[TVStockId-1] = (byte) (0x80 | ADIdata[18]);
			for(i=0; i<13; i++){
				StockCodeL[TVStockId-1][i] = ADIdata[i+19];
			}
			StockCodeL[TVStockId-1][13] = ' ';										
			StockCodeL[TVStockId-1][14] = ' ';														
			StockCodeL[TVStockId-1][15] = ' ';														
			break;
		case 35:
			 // Class and the first code character choose the type; characters outside the cases
			 // keep the previous TblType value for this slot.
			 switch(TblClass[TVStockId-1]) {
				case 0x00 :
					switch (ADIdata[19]) {
						case 0x30 : 
							if (ADIdata[20]=='0')
							TblType[TVStockId-1] = 15;
							else
								TblType[TVStockId-1] = 14;
							break;
						case 0x31 : TblType[TVStockId-1] = 1; break;
						case 0x32 : TblType[TVStockId-1] = 2; break;
						case 0x33 : TblType[TVStockId-1] = 3; break;
						case 0x34 : TblType[TVStockId-1] = 4; break;
						case 0x35 : TblType[TVStockId-1] = 5; break;
						case 0x36 : TblType[TVStockId-1] = 6; break;
						case 0x37 : TblType[TVStockId-1] = 7; break;
						case 0x38 : TblType[TVStockId-1] = 8; break;
						case 0x39 : TblType[TVStockId-1] = 9; break;
					}
					break;
				case 0x40 :
					switch (ADIdata[19]) {
						case 0x30 : TblType[TVStockId-1] = 22;	break;
						case 0x31 : TblType[TVStockId-1] = 30;	break;
						case 0x32 : TblType[TVStockId-1] = 25;	break;
						case 0x33 : 
							if (ADIdata[20]=='9')
								TblType[TVStockId-1] = 31;
							else
								TblType[TVStockId-1] = 19;
						break;
						case 0x34 : TblType[TVStockId-1] = 16;	break;
						case 0x35 : TblType[TVStockId-1] = 16;	break;
						case 0x36 : TblType[TVStockId-1] = 16;	break;
						case 0x37 : TblType[TVStockId-1] = 16;	break;				
						case 0x38 : TblType[TVStockId-1] = 16;	break;
						case 0x39 : TblType[TVStockId-1] = 16;	break;
						default :	break;
					 } break;
				default: break; 
			} 
			for(i=0; i<6; i++){
				StockCode[TVStockId-1][i] = ADIdata[i+19];
			}
			StockCode[TVStockId-1][7] = 0;
			
			for(i=0; i<8; i++){
				StockName[TVStockId-1][i] = ADIdata[i+25];
			}
			
			for(i=0; i<14; i++){
				StockCodeL[TVStockId-1][i] = ADIdata[i+19];
			}
			StockCodeL[TVStockId-1][14] = ' ';
			StockCodeL[TVStockId-1][15] = ' ';
			
			// Only the 35-byte layout converts the byte fields to Strings, decoding them with the
			// BIG5 charset.
			StockCodeS[TVStockId-1] = EncodingUtils.getString(StockCode[TVStockId-1], "BIG5");
			StockNameS[TVStockId-1] = EncodingUtils.getString(StockName[TVStockId-1], "BIG5");
			StockCodeSL[TVStockId-1] = EncodingUtils.getString(StockCodeL[TVStockId-1], "BIG5");
			break;
		default: break;
		}
	}

	/**
	 * Decodes a time packet into Hour, Min, Sec, TDate, KDate and InTrade, and is the only place
	 * that sends requests to the server.
	 */
	public static void ProcessTypeTime() {
		byte tp[] = new byte[24];
		int yy,mo,dd,ss;
		int mm,hh;
		
		// Byte 7 must be a character from '0' to '2'; anything else drops the packet before any
		// field changes.
		if ((ADIdata[7]<'0')||(ADIdata[7]>'2')) return;
		tp[0] = ADIdata[4];
		tp[1] = ADIdata[3];
		tp[2] = 0;
		tp[3] = 0;
		int iTp = byteToInt(tp);
		// Bits 12..15 hold the hour, 6..11 the minute and 0..5 the second; 0x9A1E gives 9:40:30.
		hh = (iTp & 0xF000) / 0x1000;
		// Packet id 36 is the 0x24 time packet, whose hours are shifted by 12.
		if (TVId==(byte)36) hh+=12;
		mm = (iTp & 0x0FC0) / 0x40;
		ss = iTp & 0x003F; 
		Hour = (byte)hh;
		Min = (byte)mm;
		Sec = (byte)ss;
		tp[0] = ADIdata[6];
		tp[1] = ADIdata[5];
		tp[2] = 0;
		tp[3] = 0;
		iTp = byteToInt(tp);
		// The date packs seven bits of years, four of month and five of day; the 19900000 offset
		// counts the years from 1990.
		yy = (iTp & 0xFE00) / 512; // 0000 1111 1110 0000 0000
		mo = (iTp &  0x01E0) / 32; // 0000 0000 0001 1110 0000
		dd = iTp &  0x001F; // 0000 0000 0000 0001 1111
		TDate = yy*10000 +mo*100 +dd +19900000;
		InTrade = ADIdata[7];
		// When byte 7 is '2' a second packed date in bytes 8..9 sets KDate; otherwise KDate
		// follows TDate.
		if (InTrade==(byte)0x32) {
			tp[0] = ADIdata[9];
			tp[1] = ADIdata[8];
			tp[2] = 0;
			tp[3] = 0;
			iTp = byteToInt(tp);
			yy = (iTp & 0xFE00) / 512; // 0000 1111 1110 0000 0000
			mo = (iTp &  0x01E0) / 32; // 0000 0000 0001 1110 0000
			dd = iTp &  0x001F; // 0000 0000 0000 0001 1111
			KDate = yy*10000 +mo*100 +dd +19900000;
		} else {
			KDate = TDate;
		}

		// a pending request is sent on the next time packet
		if (sReq>0) {
			// A type-2 request clears the tick, depth and fdat buffers just before sending, so
			// replies to it start from empty tables.
			if (sReq == 2) {
				clrtick();
				clrb5s5();
				clrfdat();
			}
	  	   	clientSkt.dataOutput(Req);
			oReq = sReq;
			sReq = 0;
		} else if ((RDate!=TDate)&&(Hour>=8)) {
			clientSkt.dataOutput("rS8");
			RDate = TDate;
		}
	}

	/**
	 * Frame assembler called once per received byte; the length byte counts everything after
	 * itself except the checksum byte and the 0x04 trailer.
	 */
	public static void TVMProcess()
	{
		// The byte is stored before the overflow check; with TVMDataLength capped at 201 the
		// 1024-byte buffer is never exceeded.
		ADIdata[TVMDataLength++] = indata;
		if (TVMDataLength > 200){
			globals.SearchHead = 1; // force search header
			TVMDataLength = 0;
		} else if (TVMDataLength ==1){
		} else if (TVMDataLength ==2){
			if (ADIdata[1]!=(byte)0x02) {
				globals.SearchHead = 1;
			}
		} else if (TVMDataLength ==3){//Check length
			// Length bytes of 150 or more cannot be valid frames and raise SearchHead.
			if ((ADIdata[2] & 0x0ff)>=150) {
				globals.SearchHead = 1;
			}
		} else if (TVMDataLength > ((ADIdata[2] & 0x0ff)+2)){
			if ((ADIdata[TVMDataLength-1]!=(byte)0x04) || ((ADIdata[2] & 0x0ff) != (TVMDataLength-3))){
			  globals.SearchHead = 1; // force search header
			  return;
			}
			// The byte sum from the length byte through the byte before the trailer must wrap to
			// zero, so the byte just before 0x04 balances the sum.
			byte chksum = 0x00;
			for (int i=2 ; i < TVMDataLength-1 ; i++){
				chksum += ADIdata[i];
			}
			if (chksum==0x00) {
				globals.TVId = ADIdata[0];
				// Byte 5 selects the decoder only within the 0x53 family; the other ids dispatch
				// on byte 0 alone.
				byte TVType = ADIdata[5];
				switch (TVId) {
				case (byte)0x53 :
					switch (TVType) {
					case (byte)0x30 :
						ProcessTypeS0();
						break;
					case (byte)0x31 :
						ProcessTypeS1(0);
						break;
					case (byte)0xB1 :
						ProcessTypeS1(1);			
						break;       
					case (byte)0xBB:
						ProcessType3B(1);
					  break;	  
					case (byte)0x37 :
						ProcessTypeS7();
						break;
					case (byte)0x38 :
						ProcessTypeTable();
						break;
					case (byte)0x3B :
						ProcessType3B(0);
						break;
					case (byte)0x3C :
						ProcessType3C();
						break;
					}
					break;
				case (byte)0x4B  :
			    	ProcessTypeSK();
					break;
				case (byte)0x57  :
					ProcessTypeSW();
					break;
				case (byte)0x23 : //time
					ProcessTypeTime();
					break;
				case (byte)0x24 :
					ProcessTypeTime();
					break;
				}
				// SearchHead is raised after every complete frame, decoded or not.
				globals.SearchHead = 1; 
			} else {
				globals.SearchHead = 1; 
			}
		}
	}
}
