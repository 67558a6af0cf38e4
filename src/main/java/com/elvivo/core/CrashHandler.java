/*
 * Installs itself as the process-wide handler for uncaught exceptions, and appends a timestamped
 * header and the stack trace of each such exception to a log file. init both installs the handler
 * and sets the file path the handler writes to.
 */
package com.elvivo.core;

import android.os.Environment;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CrashHandler implements Thread.UncaughtExceptionHandler{
	private static CrashHandler m_instance;
	private static String LOGPATH = "";
	
	
	public static CrashHandler getInstance(){
		if (m_instance == null) {
			m_instance = new CrashHandler();
		}
		return m_instance;
	}
	
	public void init(String path) {
		Thread.setDefaultUncaughtExceptionHandler(this);
		// A null or blank path falls back to external storage when it is mounted, else the app's
		// files directory. For example "/data/files" becomes "/data/files/xiyouCrashLog.log",
		// while a root that already ends in a separator gets only the file name.
		if (path == null || "".equals(path.trim())) {
			LOGPATH = getSDCardPath();
			if (LOGPATH.endsWith("/") || LOGPATH.endsWith("\\")) {
				LOGPATH += "xiyouCrashLog.log";
			} else {
				LOGPATH += "/xiyouCrashLog.log";
			}
		} else {
			LOGPATH = path;
		}
	}
	
	public static  String getSDCardPath() {
		String sdcard = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdcard)) {
			return Environment.getExternalStorageDirectory().toString();
		} else {
			return Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath();
		}
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (m_instance != null) {
			String header;
			try {
				Log.i("Android ====>.. ", " \u93c8\u590a\u7d13\u752f\ufffd path = " + LOGPATH);
				SimpleDateFormat sdf = new SimpleDateFormat(" yyyy-MM-dd   hh:mm:ss");
				header = sdf.format(new Date(System.currentTimeMillis()));
				header = "==============="+header+"================"+"\n \n";
				// Both writers open the file in append mode, so each crash adds to earlier
				// entries. FileNotFoundException and IOException are printed and otherwise
				// ignored.
				FileWriter fW = new FileWriter(LOGPATH,true);
				fW.write(header);
				fW.flush();
				fW.close();
				
				FileOutputStream outputStream = new FileOutputStream(LOGPATH,true);
				PrintStream writerStream = new PrintStream(outputStream);
				ex.printStackTrace(writerStream);
				writerStream.flush();
				writerStream.close();
				outputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {  
		       e.printStackTrace();  
		    } 
		}
	}
}
