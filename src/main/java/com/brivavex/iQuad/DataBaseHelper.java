package com.brivavex.iQuad;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the DTC description database shipped in the assets as the app's DTCDB.sqlite, which
 * ReadDTCActivity opens by name.
 */
public class DataBaseHelper {

	public static final String DB_NAME = "DTCDB.sqlite";

	private Context ourContext;

	public DataBaseHelper(Context context) {
		ourContext = context;
	}

	/**
	 * Copies the asset once; an installed database is left as it is.
	 */
	public void createDataBase() throws IOException {
		File dbFile = ourContext.getDatabasePath(DB_NAME);
		if (dbFile.exists())
			return;

		File dbDir = dbFile.getParentFile();
		if (!dbDir.exists() && !dbDir.mkdirs())
			throw new IOException("Cannot create " + dbDir);

		InputStream input = ourContext.getAssets().open(DB_NAME);
		OutputStream output = new FileOutputStream(dbFile);
		byte[] buffer = new byte[4096];
		int length;
		while ((length = input.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}
		output.close();
		input.close();
	}
}
