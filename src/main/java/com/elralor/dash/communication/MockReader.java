/*
 * Feeds the lines of the asset MockData.txt to the activity the same way BTReader does. It reopens
 * the file from the top each time it ends, until the thread is interrupted, then closes the log
 * file.
 */
package com.elralor.dash.communication;

import android.util.Log;

import com.elralor.dash.GaugeUpdater;
import com.elralor.dash.MainActivity;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MockReader extends Thread {
	private MainActivity mac = null;
	private Logger logger = new Logger();
	
	public MockReader(MainActivity activity) {
		mac = activity;
	}

	@Override
	public void run() {
		InputStream in = null;
		InputStreamReader ir = null;
		BufferedReader br = null;
		// interrupted() clears the flag while the inner loop uses isInterrupted, which does not.
		// An interrupt seen by the inner loop therefore still ends this outer loop.
		while(!interrupted()) {
			try {
				in = mac.getAssets().open("MockData.txt");
				ir = new InputStreamReader(in);
				br = new BufferedReader(ir);
				String line;
				while((line = br.readLine()) != null && !isInterrupted()) {
					Log.d("repulos", line);
					logger.write(line);
					mac.runOnUiThread(new GaugeUpdater(mac, line));
					// Blank lines set the pace: every line up to a blank one is posted at once,
					// then the thread sleeps one second.
					if(line.length() == 0) {
						Thread.sleep(1000);
					}
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// The exception clears the flag; set it again so the outer loop ends.
				interrupt();
			} finally {
				if(br != null) {
					try {
						br.close();
						ir.close();
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// The finally block has already closed the last pass's readers, so closing them again here
		// has no further effect. It only leads to the cancel message when a file was opened.
		try {
			if(br != null) {
				br.close();
				ir.close();
				in.close();
				System.out.println("***********MockReader cancelled*************");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		logger.closeLogFile();
	}	
	
    /* Stops the reading loop */
    public void cancel() {
    	// The interrupt either wakes a pending sleep with InterruptedException or is seen by the
    	// next loop check.
    	interrupt();
    }
}
