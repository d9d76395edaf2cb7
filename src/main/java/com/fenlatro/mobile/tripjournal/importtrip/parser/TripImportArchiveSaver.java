/*
 * Unpacks a trip archive read as a zip stream. The entry whose name contains ".xml" is written to
 * a fixed file under the application folder, and that file is returned for parsing. Every other
 * entry is decoded as a bitmap and inserted into the device media store, and its name is mapped to
 * the content URL that the media store returns. Progress text and percentages are posted through
 * the given Handler, so listeners run on that Handler's thread. The mapping is an instance field,
 * so it grows across calls.
 */
package com.fenlatro.mobile.tripjournal.importtrip.parser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.MediaStore;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.importtrip.service.NotificationListener;
import com.fenlatro.mobile.tripjournal.importtrip.service.TripImportService;
import com.fenlatro.mobile.tripjournalfull.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Read an inputStream and saved the items contained in it.
 */
public class TripImportArchiveSaver {
	
	private static final String TAG = "TripImportArchiveSaver";
	
	private static final String IMPORT_XML_FILE_NAME = "TripJournal.xml";
	private static final String IMPORT_XML_FOLDER = "/importXML";
	private static final String IMPORT_XML_FILE_EXTENSION = ".xml";
	
	/**
	 * Keyed by the entry name with its first folder removed; a later entry with the same name
	 * replaces the earlier URL.
	 */
	private Map<String, String> picturePathsMapping = new HashMap<String, String>();

	private List<NotificationListener> notificationListenersList = new ArrayList<NotificationListener>();

	/** Percentage display while extracting photos */
	private static final int START_EXTRACTING_PHOTOS_PERCENTAGE = 10;
	/** Percentage display time after extracting photos */
	private static final int EXTRACTING_PHOTOS_PERCENTAGE = 20;

	public File readTripArchive(InputStream in, final TripImportService context, Handler handler) throws Exception {
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifyTextListeners(context.getString(R.string.import_trip_extracting_photos));
				notifyProgressListeners(START_EXTRACTING_PHOTOS_PERCENTAGE);
			}
		});
		
		// Stays null, and null is returned, when no entry name contains ".xml".
		File xmlFile = null;
		ZipEntry zipEntry = null;
		ZipInputStream zipInputStream = new ZipInputStream(in);

		try {
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				byte[] buffer = new byte[1024];
				String name = zipEntry.getName();
				// Drops everything up to the first slash, so "trip/photo.jpg" becomes "photo.jpg".
				// A name with no slash gives indexOf -1, so the substring starts at 0 and the name
				// stays whole.
				name = name.substring(name.indexOf("/") + 1);

				// This is a contains test, not endsWith. If several entries match, each one
				// overwrites the same file and the last one is returned.
				if (name.contains(IMPORT_XML_FILE_EXTENSION)) {
					// xml case
					xmlFile = saveTripXmlToSDCard(zipInputStream);

				} else {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int count;

					while ((count = zipInputStream.read(buffer)) != -1) {
						baos.write(buffer, 0, count);
					}

					byte[] b = baos.toByteArray();
					Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
					zipInputStream.closeEntry();

					// The entry name is used as both the title and the description; the returned
					// string is the URL of the new media row.
					String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, name, name);
					picturePathsMapping.put(name, url);

					baos.flush();
					baos.close();
				}
			}
		} finally {
			// Closing the ZipInputStream also closes the input stream that was passed in.
			zipInputStream.close();
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifyProgressListeners(EXTRACTING_PHOTOS_PERCENTAGE);
			}
		});
		return xmlFile;
	}

	private File saveTripXmlToSDCard(ZipInputStream zipInputStream) throws Exception {
		FileOutputStream outputStream = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int count;
			byte[] buffer = new byte[1024];

			while ((count = zipInputStream.read(buffer)) != -1) {
				baos.write(buffer, 0, count);
			}

			byte[] b = baos.toByteArray();

			// The XML always goes to the same path, so each import overwrites the file from the
			// previous import.
			File file = new File(TripJournalApplication.APPLICATION_FOLDER + IMPORT_XML_FOLDER);
			file.mkdirs();
			File xmlFile = new File(file, IMPORT_XML_FILE_NAME);
			xmlFile.createNewFile();

			outputStream = new FileOutputStream(xmlFile);
			outputStream.write(b);
			return xmlFile;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					// A failed close is only logged, so the written file is still returned.
					LoggingUtil.e(TAG, "The stream could not be closed.", e);
				}
			}
		}
	}

	public Map<String, String> getPicturePathsMapping() {
		return picturePathsMapping;
	}
	
	/**
	 * Add a listener that needs to be updated when something imports data.
	 * 
	 * @param nl
	 *            the listener
	 */
	public void addListener(NotificationListener nl) {
		this.notificationListenersList.add(nl);
	}

	private void notifyTextListeners(String text) {
		for (NotificationListener nl : notificationListenersList) {
			nl.onProgressTextChanged(text);
		}
	}

	private void notifyProgressListeners(int progress) {
		for (NotificationListener nl : notificationListenersList) {
			nl.onProgressPercentageChanged(progress);
		}
	}

}
