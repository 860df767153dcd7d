/*
 * The constructor connects over RFCOMM to the paired device named HC-06, using the first service
 * UUID that device reports; connect blocks the calling thread. Run as a thread, it then reads the
 * input line by line. Each line goes to the Logger and is posted to the activity on the UI thread.
 * When the stream ends, fails or the thread is interrupted, it closes the log file, the streams
 * and the socket. isConnected shows whether setup succeeded, and that should be checked before
 * calling start or write.
 */
package com.elralor.dash.communication;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import com.elralor.dash.GaugeUpdater;
import com.elralor.dash.MainActivity;
import com.elralor.dash.MessageUpdater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;

public class BTReader extends Thread {
	private BluetoothSocket mmSocket;
	private InputStream mmInStream = null;
	private OutputStream mmOutStream = null;
	private MainActivity mac = null;
	private Logger logger = new Logger();
	
	@SuppressLint("NewApi")
	public BTReader(MainActivity activity) {
		mac = activity;
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if(ba == null) {
			Toast.makeText(mac, "No BT adapter.", Toast.LENGTH_LONG).show();
		} else {
			// enable returns before the adapter is actually on, so isEnabled just after it may
			// still report false.
			ba.enable();
			// Discovery is stopped first because a running discovery slows down a connection
			// attempt.
			ba.cancelDiscovery();
			boolean enabled = ba.isEnabled();
			Log.d("repulos", "Enabled: " + enabled);

			Set<BluetoothDevice> pairedDevices = ba.getBondedDevices(); 
			BluetoothDevice btd = null;
			Log.d("repulos", "paredDevices: " + pairedDevices);
			if(pairedDevices.size() > 0) {
				// Walk the paired devices until the HC-06 module is found.
				for(Iterator<BluetoothDevice> it = pairedDevices.iterator(); it.hasNext();) {
					btd = it.next();
					Log.d("repulos", "btd: " + btd.getName());
				    if(btd.getName().equalsIgnoreCase("HC-06")) {
				    	break;
				    }
				    // Another device is not the module
				    btd = null;
				}
			}
			// btd is non-null only when the loop stopped on a match.
			if(btd != null) {
				ParcelUuid[] puuids = btd.getUuids();
				if(puuids != null) {
			    	for(ParcelUuid uuid : puuids) {
		    			Log.d("repulos", uuid.toString());
		    		}

		    		Log.d("repulos", "CONNECTING...");
		    		try {
		    			mmSocket = btd.createRfcommSocketToServiceRecord(puuids[0].getUuid());
						mmSocket.connect();
						mmInStream = mmSocket.getInputStream();
						mmOutStream = mmSocket.getOutputStream();
					} catch (IOException e) {
						// A null socket is how isConnected reports a failed setup. This holds even
						// when the connect call itself had succeeded.
						mmSocket = null;
						e.printStackTrace();
					}	    		
				} else {
			    	Toast.makeText(mac, "Could not connect to Bluetooth adapter.", Toast.LENGTH_LONG).show();
				}
			} else {
		    	Toast.makeText(mac, "Could not connect to Bluetooth adapter.", Toast.LENGTH_LONG).show();
			}
		}
		
	}

	@Override
	public void run() {
		// read already closes the reader, the input stream and the socket. Closing them again here
		// also covers an exception thrown before or inside read. The Logger close writes out any
		// lines still buffered.
		try {
			read(mmInStream);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			getLogger().closeLogFile();
			try {
				if(mmInStream != null) { mmInStream.close(); }
				if(mmOutStream != null) { mmOutStream.close(); }
				if(mmSocket != null) { mmSocket.close(); }
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.d("repulos", "Bluetooth connection closed.");
	}
	
	/**
	 * Needs a successful connection, because mmOutStream stays null otherwise. Write errors are
	 * swallowed, so the caller gets no sign of a lost link.
	 */
	public void write(byte[] bytes) {
		try {
			mmOutStream.write(bytes);
		} catch(IOException ex) {}
	}
	
    /* Closes the Bluetooth socket */
    public void cancel() {
    	// Closing the socket from another thread makes the blocked readLine in read throw
    	// IOException. That ends the loop and also posts the connection-lost toast.
    	try {
    		if(mmSocket != null) {
    			mmSocket.close();
    		}
        } catch (IOException e) { 
        	e.printStackTrace();
        }
    }

	public void read(InputStream in) {
		Log.d("repulos", "Waiting for data...");
		BufferedReader isr = new BufferedReader(new InputStreamReader(in), 8096);
		try {
			String line;
			// interrupted() is checked only after readLine returns, so an interrupt takes effect
			// only when the next line arrives. The check also clears the flag.
			while((line = isr.readLine()) != null && !interrupted()) {
				getLogger().write(line);
				Log.d("repulos", line);
				// A new GaugeUpdater is made for each line, so each posted task carries its own
				// line even if the UI thread runs it later.
				mac.runOnUiThread(new GaugeUpdater(mac, line));
			}
		} catch(IOException ex) {
			Log.d("repulos", "Input stream read error.");
			mac.runOnUiThread(new MessageUpdater(mac));
			this.interrupt();
		} finally {
			try {
				isr.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			mmSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Logger getLogger() {
		return logger;
	}

	/**
	 * Stays true after cancel or after read has closed the socket, since the field is not cleared
	 * there.
	 */
	public boolean isConnected() {
		return mmSocket != null;
	}
}
