package com.fenlatro.mobile.tripjournal.photo.image.gallery;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * A file of fixed-size slots, each holding one mini-thumbnail (a small JPEG) under the magic
 * number of its picture. A position is a slot index. Slot 0 is never handed out, so callers can
 * use 0 for "no thumbnail".
 * <p>
 * Each slot starts with a header: one byte that tells a free slot (0) from a taken one (1), the
 * 8-byte magic and the 4-byte length of the data, which follows. The file is read and written
 * directly, with nothing cached, so several instances may use one file at once.
 */
public abstract class MiniThumbFile {

	/** The folder of the mini-thumbnail files. */
	public static final String APPLICATION_THUMBS_FOLDER = TripJournalApplication.APPLICATION_FOLDER + "/Thumbs";

	/** The largest mini-thumbnail a slot holds, in bytes. */
	private static final int MAX_DATA_SIZE = 16 * 1024;
	private static final int HEADER_SIZE = 1 + 8 + 4;
	/**
	 * 16,397 bytes a slot; slot 3, for example, starts at byte 49,191.
	 */
	private static final int SLOT_SIZE = HEADER_SIZE + MAX_DATA_SIZE;

	private static final byte SLOT_FREE = 0;
	private static final byte SLOT_TAKEN = 1;

	private final File file;
	private RandomAccessFile randomAccessFile;

	protected MiniThumbFile(String fileName) {
		file = new File(APPLICATION_THUMBS_FOLDER, fileName);
	}

	/**
	 * Opens the file on first use. For reading, a missing file is not created and null is
	 * returned.
	 */
	private RandomAccessFile open(boolean forWriting) throws IOException {
		if (randomAccessFile == null) {
			// Reading never creates the file, so looking up thumbnails that were never saved
			// leaves no empty file behind.
			if (!forWriting && !file.exists()) {
				return null;
			}
			file.getParentFile().mkdirs();
			// RandomAccessFile creates the file but not its folders, hence mkdirs; this one
			// read-write handle serves all calls until deactivate.
			randomAccessFile = new RandomAccessFile(file, "rw");
		}
		return randomAccessFile;
	}

	/**
	 * Returns the mini-thumbnail stored at pos under magic: in buf when it is large enough, else
	 * in a new array of the data's length. Returns null for an empty slot, a slot stored under
	 * another magic, or when the file cannot be read.
	 */
	public synchronized byte[] getMiniThumbFromFile(long pos, byte[] buf, long magic) {
		try {
			RandomAccessFile r = open(false);
			if (r == null || pos < 0) {
				return null;
			}
			byte[] header = new byte[HEADER_SIZE];
			// A position past the end of the file makes readFully throw, which yields null.
			r.seek(pos * SLOT_SIZE);
			r.readFully(header);
			ByteBuffer headerBuffer = ByteBuffer.wrap(header);
			byte state = headerBuffer.get();
			long storedMagic = headerBuffer.getLong();
			int length = headerBuffer.getInt();
			if (state != SLOT_TAKEN || storedMagic != magic || length <= 0 || length > MAX_DATA_SIZE) {
				return null;
			}
			// When buf is reused, only its first length bytes are the thumbnail.
			byte[] data = (buf != null && buf.length >= length) ? buf : new byte[length];
			r.readFully(data, 0, length);
			return data;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Stores data at pos under magic. Empty data frees the slot; null data is ignored.
	 */
	public synchronized void saveMiniThumbToFile(byte[] data, long pos, long magic) throws IOException {
		if (data == null) {
			return;
		}
		if (data.length > MAX_DATA_SIZE) {
			throw new IOException("Mini-thumbnail of " + data.length + " bytes is larger than " + MAX_DATA_SIZE);
		}
		ByteBuffer slot = ByteBuffer.allocate(HEADER_SIZE + data.length);
		slot.put(data.length == 0 ? SLOT_FREE : SLOT_TAKEN);
		slot.putLong(magic);
		slot.putInt(data.length);
		slot.put(data);
		RandomAccessFile r = open(true);
		r.seek(pos * SLOT_SIZE);
		// Only header and data are written; bytes left over from an older, longer thumbnail stay
		// in the slot but are ignored, since the length bounds every read.
		r.write(slot.array());
	}

	/**
	 * Takes the first free slot from position 1 on, freed ones first, and returns its position.
	 * The slot is marked taken, with no data, until a mini-thumbnail is saved in it.
	 */
	public synchronized int reclaimPosition() throws IOException {
		RandomAccessFile r = open(true);
		int pos = 1;
		// The cast keeps the offset from overflowing int; at the file's end the loop stops, and
		// the file grows by the new slot.
		while ((long) pos * SLOT_SIZE < r.length()) {
			r.seek((long) pos * SLOT_SIZE);
			if (r.readByte() != SLOT_TAKEN) {
				break;
			}
			pos++;
		}
		ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
		header.put(SLOT_TAKEN);
		// Magic 0 and length 0 make reads of this slot return null until data is saved.
		header.putLong(0);
		header.putInt(0);
		r.seek((long) pos * SLOT_SIZE);
		r.write(header.array());
		return pos;
	}

	/**
	 * Closes the file. It is opened again on the next use; closing twice does nothing.
	 */
	public synchronized void deactivate() {
		if (randomAccessFile != null) {
			try {
				randomAccessFile.close();
			} catch (IOException e) {
				// nothing more can be done with the file
			}
			randomAccessFile = null;
		}
	}

	/**
	 * Closes and deletes the file.
	 */
	public synchronized void remove() {
		deactivate();
		file.delete();
	}
}
