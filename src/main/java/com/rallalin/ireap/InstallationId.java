/*
 * Gives this installation a stable identifier: a random UUID kept in a file named INSTALLATION in
 * the app's files directory, created on first use and read back afterwards. The value is cached in
 * a static field, and the static synchronized getter keeps concurrent first callers from both
 * creating the file.
 */
package com.rallalin.ireap;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public abstract class InstallationId {

	private static String installationId = null;
	
	public synchronized static String getInstallationId(Context context) {
		if (installationId == null) {
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!installation.exists()) {
					writeNewUuid(installation);
				}
				installationId = readFile(installation);
			}
			catch (Exception e) {
				// I/O failures surface as an unchecked RuntimeException, and installationId stays
				// null, so the next call tries again.
				throw new RuntimeException(e);
			}
		}
		return installationId;
	}
	
	private static String readFile(File f) throws IOException {
		RandomAccessFile file = new RandomAccessFile(f, "r");
		try {
			byte[] buffer = new byte[(int)file.length()];
			file.readFully(buffer);
			return new String(buffer);
		} finally {
			file.close();
		}
	}
	
	/**
	 * If writing fails, the stream is closed and the partial file deleted. The next call then
	 * writes a fresh UUID instead of reading a truncated one.
	 */
	private static void writeNewUuid(File f) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		boolean written = false;
		try {
			String uuid = UUID.randomUUID().toString();
			out.write(uuid.getBytes());
			out.close();
			written = true;
		} finally {
			if (!written) {
				try {
					out.close();
				} finally {
					f.delete();
				}
			}
		}
	}
}
