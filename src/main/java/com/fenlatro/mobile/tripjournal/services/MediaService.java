/*
 * Runs as a bound Service whose IMediaService binder stub writes images into the application's
 * temp folder as JPEG files: either a photo decoded at reduced size and optionally rescaled, or a
 * single frame taken from a video. Both calls decode to a Bitmap, then compressBitmap writes it to
 * a new temp file and recycles it. Only the file's canonical path crosses the binder, and it is
 * null on failure. getPid exposes the service's process id so the client can kill that process.
 */
package com.fenlatro.mobile.tripjournal.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.photo.image.BitmapManager;
import com.fenlatro.mobile.tripjournal.photo.image.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class MediaService extends Service {
	private static final String TAG = "MediaService";
	private static final int PHOTO_QUALITY = 95;

	/**
	 * The one binder returned by onBind; each call runs in the service and hands back a file path
	 * rather than a bitmap.
	 */
	private IMediaService.Stub pictureScalerStub = new IMediaService.Stub() {
		@Override
		public String scale(String fileName, int width, int height, int quality, boolean fixSize) throws RemoteException {
			String picturePath = null;
			try {
				Bitmap originalBitmap = null;
				// With fixSize the image is rescaled to width and height when the decode is more
				// than 100 px too big; otherwise only the smaller of the two guides decode
				// sampling.
				if (fixSize) {
					originalBitmap = fullSizeBitmap(fileName, width, height);
				} else {
					// TODO: not sure that we need to have this as one parameter (minimum) here
					originalBitmap = fullSizeBitmap(fileName, Math.min(width, height));
				}
				if (originalBitmap != null) {
					File parentFolder = new File(TripJournalApplication.APPLICATION_FOLDER + "/temp");
					if(!parentFolder.exists()) {
						parentFolder.mkdirs();
					}
					try {
						// createTempFile adds its own random part to the timestamp prefix.
						// compressBitmap closes fout and recycles the bitmap, so neither is used
						// afterwards.
						File photoFile = File.createTempFile("" + System.currentTimeMillis(), ".jpg", parentFolder);
						FileOutputStream fout = new FileOutputStream(photoFile);
						compressBitmap(originalBitmap, fout, quality);
						picturePath = photoFile.getCanonicalPath();
					} catch (IOException e) {
						LoggingUtil.e(TAG, "Could not compress the bitmap to temporary file.", e);
					}
				} else {
					LoggingUtil.d(TAG, "Could not get scaled picture for: " + fileName);
				}
			} catch (Exception ex) {
				// Any Exception only yields a null path; other Throwables, such as errors, are
				// rethrown wrapped below.
				LoggingUtil.e(TAG, "An unexpected exception has occured.", ex);
			} catch (Throwable ex) {
				LoggingUtil.e(TAG, "An unrecovable exception has occured!", ex);
				throw new RuntimeException("The media service is going to die due to unexpected exception.", ex);
			}
			return picturePath;
		}

		@Override
		public String getVideoFrame(String path) {
			String picturePath = null;
		    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		    try {
		    	retriever.setDataSource(path);
			    Bitmap bmp = null;
			    try {
			    	// getFrameAtTime without arguments is looked up by reflection and invoked on
			    	// this retriever.
			    	Method getFrameAtTimeMethod = MediaMetadataRetriever.class.getDeclaredMethod("getFrameAtTime");
			    	bmp = (Bitmap) getFrameAtTimeMethod.invoke(retriever);
			    } catch (NoSuchMethodError ex) {
			    	Method getFrameAtTimeMethod = MediaMetadataRetriever.class.getDeclaredMethod("getFrameAtTime");
			    	bmp = (Bitmap) getFrameAtTimeMethod.invoke(retriever);
				}
			    if (bmp != null) {
			    	File parentFolder = new File(TripJournalApplication.APPLICATION_FOLDER + "/temp");
					if(!parentFolder.exists()) {
						parentFolder.mkdirs();
					}
					try {
						File photoFile = File.createTempFile("" + System.currentTimeMillis(), ".jpg", parentFolder);
						FileOutputStream fout = new FileOutputStream(photoFile);
						// Video frames always use PHOTO_QUALITY (95), not a caller-supplied
						// quality.
						compressBitmap(bmp, fout, PHOTO_QUALITY);
						picturePath = photoFile.getCanonicalPath();
					} catch (IOException e) {
						LoggingUtil.e(TAG, "Could not compress the bitmap to temporary file.", e);
					}
			    }
			} catch (IllegalArgumentException ex) {
				// An IllegalArgumentException, such as setDataSource rejecting the path, is logged
				// at debug level and the method returns null.
				LoggingUtil.d(TAG, "An exception has occured", ex);
			} catch (Throwable ex) {
				LoggingUtil.e(TAG, "An unrecovable exception has occured!", ex);
				throw new RuntimeException("The media service is going to die due to unexpected exception.", ex);
			} finally {
				  // release runs on every path; its own failure is logged so it cannot
				  // hide the result or the earlier exception.
				  try {
					retriever.release();
				  } catch (RuntimeException | IOException ex) {
					  LoggingUtil.d(TAG, "An exception has occured", ex);
				  }
			 }
			
			return picturePath;
		}

		@Override
		public int getPid() throws RemoteException {
			// The client stores this id to kill the service process later.
			return android.os.Process.myPid();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets this same stub instance.
		return pictureScalerStub;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LoggingUtil.e(TAG, "Low memory has been received. Probably the service will be closed soon.");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LoggingUtil.i(TAG, "Service is unbinded now.");
		pictureScalerStub = null;
		return super.onUnbind(intent);
	}

	/**
	 * Opens the file read-only; a missing file gives null instead of throwing.
	 */
	private ParcelFileDescriptor getPFD(String path) {
		ParcelFileDescriptor pfd = null;

		try {
			pfd = ParcelFileDescriptor.open(new File(path),
					ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (FileNotFoundException e) {
		}

		return pfd;
	}
	
	/**
	 * Decodes the image at path, downsampled unless targetWidthHeight is -1, in which case
	 * inSampleSize stays 1 and the image is decoded at full size. One descriptor serves a
	 * bounds-only pass and then the real decode, and it is closed before returning.
	 */
	private Bitmap fullSizeBitmap(String path, int targetWidthHeight) throws Exception {
		ParcelFileDescriptor pfdInput = getPFD(path);

		Bitmap bitmap = null;
		// first try to only parse into temp and not into memory.
		BitmapFactory.Options options = new BitmapFactory.Options();
		// In the bounds-only pass outWidth and outHeight are filled, so the sample size can be
		// chosen before any pixels are decoded.
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;

		BitmapManager.instance().decodeFileDescriptor(
				pfdInput.getFileDescriptor(), options);

		LoggingUtil.d(TAG, "Source w: " + options.outWidth
				+ ", h: " + options.outHeight);

		if (targetWidthHeight != -1) {
			options.inSampleSize = Util.computeSampleSize(options,
					targetWidthHeight);
		}

		// The second pass decodes pixels at the chosen sample size, in ARGB_8888 and without
		// dithering.
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		LoggingUtil.d(TAG, "samplesize = " + options.inSampleSize);

		bitmap = BitmapManager.instance().decodeFileDescriptor(
				pfdInput.getFileDescriptor(), options);

		if (bitmap != null) {
			LoggingUtil.d(TAG, "Scaled w: " + bitmap.getWidth()
					+ ", h: " + bitmap.getHeight());
		}

		pfdInput.close();

		return bitmap;
	}
	
	/**
	 * Writes bitmap as JPEG at quality (0 to 100), then recycles it, so the caller must not touch
	 * it afterwards. The stream is closed even when compress throws.
	 */
	private void compressBitmap(Bitmap bitmap, OutputStream os, int quality) throws IOException {
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
			bitmap.recycle();
		} finally {
			if(os != null) {
				os.close();
			}
		}
	}
	
	/**
	 * Decodes with the smaller target as the sampling guide, then rescales only if the result
	 * exceeds targetHeight or targetWidth by more than 100 px. For a landscape bitmap (height
	 * below width) the targets are swapped first. Example: targets 600x800 and a 1600x1200 decode
	 * (1200-800=400>100) swap to 800x600, which gives scales 0.5 and 0.5 and an 800x600 result.
	 */
	private Bitmap fullSizeBitmap(String path, int targetWidth, int targetHeight) throws Exception {
		Bitmap bitmap = fullSizeBitmap(path, Math.min(targetWidth, targetHeight));
		if (bitmap != null && (bitmap.getHeight() - targetHeight > 100 || bitmap.getWidth() - targetWidth > 100)) {
			if (bitmap.getHeight() < bitmap.getWidth()) {
				int temp = targetWidth;
				targetWidth = targetHeight;
				targetHeight = temp;
			}
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// Each axis is scaled on its own, so the aspect ratio changes unless both factors
			// match. The decoded bitmap itself is returned only when no rescale happens.
			float scaleWidth = ((float) targetWidth) / width;
			float scaleHeight = ((float) targetHeight) / height;
			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);
			LoggingUtil.d(TAG, "Rescale to: w: " + targetWidth + ", h: " + targetHeight);
			// recreate the new Bitmap
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
			return resizedBitmap;
		}

		return bitmap;
	}
}
