/*
 * Writes each uncaught exception to a per-day text file on external storage, then passes it on to
 * the handler that was the default before install. Loading the class creates the videoClip, _crash
 * and _logcat folders. uncaughtException adds device details to the stack trace and prints it to a
 * string. writeCrashFile picks that day's file, and writeLogLine appends the text to it.
 */
package com.dormefen.videoclip;

import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	static {
		String path = Environment.getExternalStorageDirectory().getPath();
		File appDir = new File(path + "/videoClip");
		File crashDir = new File(path + "/videoClip/_crash");
		File logcatDir = new File(path + "/videoClip/_logcat");
		if (!appDir.exists()) {
			appDir.mkdirs();
		}

		if (!crashDir.exists()) {
			crashDir.mkdirs();
		}

		if (!logcatDir.exists()) {
			logcatDir.mkdirs();
		}
	}

	/**
	 * Opened on the first write and kept open; later writes reuse it, so the File argument only
	 * takes effect on the first call.
	 */
	private static RandomAccessFile logFile;

	/**
	 * Captured when the handler is constructed. install does that before replacing the default, so
	 * this holds the previous default handler.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	public static void install() {
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
	}

	private static void writeLogLine(File logFile, String message) {

		try {
			if (CrashHandler.logFile == null) {
				CrashHandler.logFile = new RandomAccessFile(logFile, "rw");
			}

			String time = new SimpleDateFormat("HH:mm:ss").format(new Date());

			long length = CrashHandler.logFile.length();
			// Seeking to the end makes each entry append; writeUTF puts a two-byte length prefix
			// before the text.
			CrashHandler.logFile.seek(length);
			CrashHandler.logFile.writeUTF("19bo========================================\n" + time + message + "\r\n");

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void writeCrashFile(String message, String path) {
		// One file per calendar day, so every crash on the same day lands in the same file.
		String filePath = path + "/crash_" + DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()) + ".txt";

		try {
			File file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}

			writeLogLine(file, message);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		StackTraceElement[] stack = throwable.getStackTrace();
		// Three extra frames carry the model, OS release and build fingerprint; a line number of
		// -1 makes each print as Android.MODEL(<model>) with no line number.
		StackTraceElement[] newStack = new StackTraceElement[stack.length + 3];
		System.arraycopy(stack, 0, newStack, 0, stack.length);
		newStack[stack.length + 0] = new StackTraceElement("Android", "MODEL", Build.MODEL, -1);
		newStack[stack.length + 1] = new StackTraceElement("Android", "VERSION", Build.VERSION.RELEASE, -1);
		newStack[stack.length + 2] = new StackTraceElement("Android", "FINGERPRINT", Build.FINGERPRINT, -1);
		throwable.setStackTrace(newStack);
		throwable.printStackTrace(printWriter);
		String result = writer.toString();
		printWriter.close();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			writeCrashFile(result, Environment.getExternalStorageDirectory().getPath() + "/videoClip/_crash");
		}

		// Delegating after the write still lets the platform's normal crash handling run.
		defaultHandler.uncaughtException(thread, throwable);
	}
}
