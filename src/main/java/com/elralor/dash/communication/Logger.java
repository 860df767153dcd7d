package com.elralor.dash.communication;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Collects lines in memory and writes them to avidash/log.txt on external storage once more than
 * 10000 characters have built up, and the rest when the file is closed.
 */
public class Logger {
	private FileWriter fw;
	private String buffer = "";

	@SuppressLint("NewApi")
	public Logger() {
		if(isExternalStorageWritable()) {
			File root = Environment.getExternalStorageDirectory();
			File dir = new File(root.getAbsolutePath() + "/avidash");
			dir.mkdirs();
			File file = new File(dir, "log.txt");
			try {
				// Opening without append truncates log.txt, so every new Logger starts an empty
				// file.
				fw = new FileWriter(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    if(Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}	
	
	public void write(String data) {
		// Without a log file (no writable external storage) no line is kept.
		if(fw == null) {
			return;
		}
		buffer += data + "\n";
		// Text below the threshold stays in memory until closeLogFile writes it out.
		if(buffer.length() > 10000) {
			try {
				fw.write(buffer);
				fw.flush();
				// Cleared only after a successful write. On failure, lines keep accumulating and
				// the write is retried on the next line.
				buffer = "";
				Log.i("repulos", "logged data to file");
			} catch(Exception ex) {
				Log.d("repulos", "Could not write to log file: avidash/log.txt");
			}
		}
	}

	public void closeLogFile() {
		try {
			if(fw != null) {
				fw.write(buffer);
				fw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
