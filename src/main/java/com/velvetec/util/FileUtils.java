/*
 * Reads, appends, rewrites and queries small text files in the app's private files directory, one
 * String per line. Every method is static synchronized on the class, so the read, delete and
 * re-append inside replace cannot interleave with another caller's append. readData answers null
 * on any IO failure, and replace then does nothing.
 */
package com.velvetec.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Line-based text files in the app's files directory. Failures are logged to logcat only, since
 * GCLogger itself writes through this class.
 */
public class FileUtils {

	private static File file(Context context, String fileName) {
		return new File(context.getFilesDir(), fileName);
	}

	public static synchronized void delete(Context context, String fileName) {
		file(context, fileName).delete();
	}

	public static synchronized boolean exists(Context context, String fileName) {
		// Only this method tolerates a null context; the others call getFilesDir on it.
		return context != null && file(context, fileName).exists();
	}

	public static synchronized long lastModified(Context context, String fileName) {
		// java.io.File gives 0 when the file does not exist.
		return file(context, fileName).lastModified();
	}

	/** Appends each element as one line. */
	public static synchronized void append(Context context, String fileName, String[] lines) {
		// The true flag opens the file in append mode and creates it if it is missing.
		try (FileWriter writer = new FileWriter(file(context, fileName), true)) {
			for (String line : lines) {
				// Newlines become spaces and null becomes an empty line, so one element cannot be
				// split into several lines when read back.
				writer.write(line == null ? "" : line.replace('\n', ' '));
				writer.write('\n');
			}
		} catch (IOException e) {
			android.util.Log.e("FileUtils", "append " + fileName + ": " + e);
		}
	}

	/** @return one element per line, or null when the file cannot be read */
	public static synchronized String[] readData(Context context, String fileName) {
		List<String> lines = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file(context, fileName)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			return null;
		}
		return lines.toArray(new String[0]);
	}

	public static synchronized void replace(Context context, String fileName, String oldText, String newText) {
		String[] lines = readData(context, fileName);
		if (lines == null)
			return;
		for (int i = 0; i < lines.length; i++) {
			// Plain substring replacement, not a regex; every occurrence on every line changes.
			lines[i] = lines[i].replace(oldText, newText);
		}
		// Rewrites the whole file. The nested synchronized calls proceed because the class lock
		// held here is reentrant.
		delete(context, fileName);
		append(context, fileName, lines);
	}
}
