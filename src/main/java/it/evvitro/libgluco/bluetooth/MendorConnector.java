/*
 * Downloads glucose readings from a meter over the streams that MeterConnector.connect opens, and
 * returns them as text between "[" and "]", with one comma-separated line per record. downloadData
 * sends an echo byte and goes on only if the reply byte is 0x80. It then reads a record count in
 * two halves and requests records at addresses that step by 8 from a fixed start. Each value
 * arrives as pairs of bytes, and the last hex digit of each byte is joined into one hex number,
 * using right and unsignedByteToInt. If a delegate is set, it is told when the download starts,
 * after each record and at the end.
 */
package it.evvitro.libgluco.bluetooth;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MendorConnector extends MeterConnector
{
    public MendorConnector(Context context)
    {
    	super(context);
    }
	/**
	 * Counts timer ticks in send. It is reset to 0 on each call and read and incremented on the
	 * Timer thread.
	 */
	private int counter;
	
	/**
	 * Needs connect to have set in and out, and throws IOException if out is null. Every in.read
	 * blocks until a byte arrives. If the echo reply is not 0x80, no records are requested and the
	 * result is "[\n]", though MeterDownloadComplete is still called.
	 */
	public String downloadData() throws IOException
	{
		
			  String result="[\n";
		
		Log.d(METER_TAG,"PASSOOOOOOOO1!");
		if(out==null)throw new IOException("out null");
		_write(GET_ECHO);
		
		Log.d(METER_TAG,"PASSOOOOOOOO2!");
		int byte_received=in.read();
		Log.d(METER_TAG,"BYTE!"+byte_received);	
		// in.read gives 0..255, or -1 at end of stream. The cast and mask turn -1 into 255, so
		// check is 128 only for a 0x80 byte.
		int check = unsignedByteToInt((byte) byte_received);
		Log.d(METER_TAG,"PASSOOOOOOOO3!"+check);		
		// These read the next two bytes after the echo reply, and their values are only logged.
		Log.d(METER_TAG,"PASSOOOOOOOO4!"+in.read());	
		Log.d(METER_TAG,"PASSOOOOOOOO5!"+in.read());	
	    //esco se è qualcosa diverso 80
		if(check==128){
			if(delegate!=null)delegate.MeterDownload();
		Log.d(METER_TAG,"TROVATOOOO!");
		//richiesta del numero di record (parte bassa)
		_write(new int[] {0x8B,0x11,0x20,0x18,0x26,0x10,0x21});
		//ricevo tutto il necessario 
	    in.read();
		// Only the last hex digit of each byte is kept, so 0x3A becomes "a". The byte read just
		// before is discarded.
		String prima2=Integer.toHexString(unsignedByteToInt((byte) in.read()));
		prima2=right(prima2,1);
		
		String seconda2=Integer.toHexString(unsignedByteToInt((byte) in.read()));
		seconda2=right(seconda2,1);
		
		// The two digits form the low byte of the record count.
		String prima001=prima2+seconda2;
		//richiesta del numero di record (parte alta)
		_write(new int[] {0x8B,0x11,0x20,0x18,0x27,0x10,0x21});
		in.read();
		String prima22=Integer.toHexString(unsignedByteToInt((byte) in.read()));
		prima22=right(prima22,1);
		String seconda22=Integer.toHexString(unsignedByteToInt((byte) in.read()));
		seconda22=right(seconda22,1);
		//prendo e formatto e connetto il numero di record in ingresso
		seconda22=prima22+seconda22;
		// The high pair is placed before the low pair and parsed as hex, so high "01" and low "2c"
		// give 0x012c = 300. The loop stops when g reaches this count.
		int c=Integer.parseInt(seconda22+prima001,16);
		
		Log.d(METER_TAG,prima001);
		Log.d(METER_TAG,seconda22);		
		Log.d(METER_TAG,String.valueOf(c));
		Log.d(METER_TAG,"c valeeeeeeeee");
		Log.d(METER_TAG,String.valueOf(byte_received));
		
		System.out.println("--------------"+c+"----------------");//inizia da 57856
		// Records are always read from this fixed address, whatever c is.
		int address= 57856;
		Log.d(METER_TAG,"address valeeeeeee");
		Log.d(METER_TAG,String.valueOf(address));
		
		Log.d(METER_TAG,"c valeeeeeeeee");
		int g=0;
		Log.d(METER_TAG,String.valueOf(g));
		
		 while(true){
				String tipo_stampa="";
			 
			 // At most 500 records are read, so the last address is 57856 + 499*8 = 61848, which
			 // is below 65536. hex therefore always has exactly the four digits the substrings
			 // below take.
			 String hex = Integer.toHexString(address);
			
			// ogni cifra esadecimale dell'indirizzo viene inviata in un byte separato
			_write(new int[] {0x8B,
					              Integer.parseInt("1"+hex.substring(0, 1), 16),
					              Integer.parseInt("2"+hex.substring(1,2), 16),
					              Integer.parseInt("1"+hex.substring(2,3), 16),
					              Integer.parseInt("2"+hex.substring(3,4), 16),
					              0x10,0x28});
			// Il primo valore che ritorna deve essere scartato
			in.read();
			
			// A record is read as eight fields: number, month, day, hour, minute, second, then the
			// value as two pairs. Each field is two digit bytes after one discarded byte. These
			// reads are not masked, but right keeps only the last digit, so -1 would add "f".
			String catturare12 = Integer.toHexString(in.read());
			String catturare13 = Integer.toHexString(in.read());
			
			catturare12=right(catturare12,1);
			catturare13=right(catturare13,1);
			
			// Stored in decimal, so "f"+"f" gives "255", which ends the loop.
			String numero_misurazione = ""+Integer.parseInt(catturare12+catturare13,16);
			in.read();
			String catturare33 = Integer.toHexString(in.read());
			String catturare34 = Integer.toHexString(in.read());
			catturare33=right(catturare33,1);
			catturare34=right(catturare34,1);
			// Padded to two digits: 5 gives "005", which right cuts to "05".
			String mese_misurazione= right("00"+Integer.parseInt(catturare33+catturare34, 16),2);
			in.read();
			String catturare37 = Integer.toHexString(in.read());
			String catturare38 = Integer.toHexString(in.read());
			catturare37=right(catturare37,1);
			catturare38=right(catturare38,1);
			String giorno_misurazione= right("00"+Integer.parseInt(catturare37+catturare38, 16),2);
			in.read();
			String catturare41 = Integer.toHexString(in.read());
			String catturare42 = Integer.toHexString(in.read());
			catturare41=right(catturare41,1);
			catturare42=right(catturare42,1);
			String ora_misurazione= right("00"+Integer.parseInt(catturare41+catturare42, 16),2);
			in.read();
			String catturare45 = Integer.toHexString(in.read());
			String catturare46 = Integer.toHexString(in.read());
			catturare45=right(catturare45,1);
			catturare46=right(catturare46,1);
			String minuti_misurazione= right("00"+Integer.parseInt(catturare45+catturare46, 16),2);
			in.read();
			String catturare49 = Integer.toHexString(in.read());
			String catturare50 = Integer.toHexString(in.read());
			catturare49=right(catturare49,1);
			catturare50=right(catturare50,1);
			String secondi_misurazione= right("00"+Integer.parseInt(catturare49+catturare50, 16),2);
			//STAMPO RISULTATI

			in.read();
	
					
			String risultato= Integer.toHexString(in.read());
			risultato=right(risultato,1);
			String risultato2= Integer.toHexString(in.read());
			risultato2=right(risultato2,1);
			
			risultato=risultato+risultato2;
			in.read();
			String risultato4= Integer.toHexString(in.read());
			risultato4=right(risultato4,1);
			String risultato5= Integer.toHexString(in.read());
			risultato5=right(risultato5,1);
			
			//la seconda coppia è la parte alta del valore
			risultato2=risultato4+risultato5+risultato;
			int risultato3=Integer.parseInt(risultato2, 16);
			
			// Values above 10000 lose 10000 and set the type field to "06", so 10120 becomes 120
			// with "06". All other values leave the type field empty.
			if(risultato3>10000)
		 	{
			    risultato3 =risultato3-10000;
		 	    tipo_stampa="06";
            }
			risultato2 =""+risultato3;

			//al massimo 4 cifre
			String resultfinal=right(risultato2,4);
			
			
			
			System.out.println("risultato->"+resultfinal);
			
			
			
			
			g++;
			address=address+8;
			
            // Each line reads "Glu, <value>, mg/dL,<type>,<number><month><day>,<hour><minute>".
            // The number, month and day are joined with no separator, and seconds are not written.
            result = result + "Glu, ";
            result = result + resultfinal + ", ";
            result = result + "mg/dL,";
            result = result + tipo_stampa;
            result = result + ",";
            result = result + numero_misurazione + mese_misurazione + giorno_misurazione + ",";
            result = result + ora_misurazione + minuti_misurazione + "\n";
			
            if(delegate!=null)delegate.MeterDownloaded(g);
		    // At least one record is always read. After that the loop stops at the end-of-log
		    // record (number 255) or once g reaches c or 500.
		    if(numero_misurazione.equals("255")||g>=c||g>=500)
		      {
			    break;
		      }		 
		}
		}
	    // Records are separated only by newlines and are not comma-separated.
	    result = result+"]";
		Log.d(METER_TAG,"esco da whileeeeeeeeeee");	
		if(delegate!=null)delegate.MeterDownloadComplete();
		return result;
	}
	/**
	 * Each int keeps only its low 8 bits, so 0x1FF becomes (byte)0xFF, which is -1.
	 */
	public static byte[] int2byte(int[]src) {
	    byte[] dst = new byte[src.length];

	    for (int i=0;i<src.length;i++)
	        dst[i] = (byte) (src[i]);

	    return dst;
	}
	/**
	 * Writes b at once and again every 10 s until the byte rec is read. Because the check is a
	 * post-increment, writes happen at 0, 10 and 20 s, and at 30 s the socket is closed and the
	 * task cancels itself.
	 */
	private void send(final int b,final int rec) throws IOException
	{
		counter=0;
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if(counter++==3)
				{
					try {
						sock.close();
					} catch (IOException e) {
					}
					cancel();
					return;
				}
				Log.d(METER_TAG,"Sending Request "+counter);
				try {
					out.write(b);
					out.flush();
				} catch (IOException e) {
					Log.e(METER_TAG,"Connection Error!");
					e.printStackTrace();
				}
			}
		}, 0, 10000);
		Log.d(METER_TAG,"Waiting answer...");
		while(in.read()!=rec);
		timer.cancel();
	}
	/**
	 * OutputStream.write sends the low 8 bits of each int as one byte, and the stream is flushed
	 * after every byte.
	 */
	protected void _write(int[]a) throws IOException
	{
		for(int i=0;i<a.length;i++)
		{
			out.write(a[i]);
			out.flush();
		}
	}
	 /**
	  * Returns the last length characters. Shorter or equal strings come back unchanged and null
	  * gives null, so right("3a",1) is "a" and right("005",2) is "05".
	  */
	 public String right (String value, int length) {

	        // To get right characters from a string, change the begin index.
	        if(value==null)return null;
	        if(value.length() <= length) return value;
	        else
	        return value.substring(value.length() - length);
	    }
	 /**
	  * Maps signed bytes -128..-1 to 128..255 and leaves 0..127 unchanged.
	  */
	 public int unsignedByteToInt(byte b) {

		    return b & 0xFF;

		  }
	/**
	 * The one byte downloadData sends first. A reply of 0x80 lets the download go on.
	 */
	public static final int[]GET_ECHO={0x80};
}
