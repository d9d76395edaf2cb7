/*
 * Watches a content source and, on each change notification, queues a save of media newer than the
 * last known id on a single-thread scheduled executor, half a second later. Subclasses supply how
 * the last known id is found and how the newest media are read. They call newPicture to attach a
 * picture to the waypoint or trip and savePicture to persist it. cleanup unregisters the observer
 * and, five seconds later on the same thread, runs one last save before stopping the executor and
 * the location provider.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Observes media changes and saves the newest media items for the current trip or waypoint.
 * Saving is scheduled on a single background thread; media without location is handed to the
 * {@link MediaLocationProvider}.
 */
public abstract class MediaSaver extends ContentObserver {

    protected static String TAG = "MediaSaver";

	/**
     * Always a static instance for all the medias.
     */
    protected static final Random sRandom = new Random(System.currentTimeMillis());

    /**
     * Existing media ids.
     */
    protected Set<Integer> knowIds;
    /**
     * Picture processing is single threaded.
     */
    private ScheduledExecutorService saverExecutorService = null;

    protected MediaLocationProvider photoLocationProvider;

    protected Context context;

    protected int tripId;
    protected int waypointId;

    protected int maxKnownId;

    abstract protected void setLastKnownId(Context context);

    abstract protected void saveNewestMedia(int startTime);

    public MediaSaver(int tripId, int waypointId, Context context,
			Handler handler, MediaLocationProvider photoLocationProvider) {
		super(handler);

		this.tripId = tripId;
		this.waypointId = waypointId;
		this.context = context;
		this.photoLocationProvider = photoLocationProvider;

		knowIds = new HashSet<Integer>();

		// With one thread, queued saves and the final shutdown run strictly one after another and
		// never overlap.
		saverExecutorService = Executors.newScheduledThreadPool(1);

		// This is called from the constructor, so a subclass override runs before the subclass's
		// own field initializers. It can rely only on the fields assigned above.
		setLastKnownId(context);
	}

	public void cleanup() {
        LoggingUtil.d(TAG, "Clean-up received.");
        // Unregistering first stops further change notifications from reaching onChange.
        context.getContentResolver().unregisterContentObserver(this);
        if (saverExecutorService != null) {
            // The delay lets saves already queued within their 500 ms window run first. ShutDown
            // then performs one more save itself.
            saverExecutorService.schedule(new ShutDown(), 5, TimeUnit.SECONDS);
        }
    }

	@Override
	public void onChange(boolean selfChange) {
		LoggingUtil.d(TAG, "onChange()" + selfChange);
		// maxKnownId is read now, not when the save runs 500 ms later. A burst of changes
		// therefore queues several saves that may all start from the same id.
		saverExecutorService.schedule(new SaverCallable(maxKnownId), 500, TimeUnit.MILLISECONDS);
	}

	/**
	 * Saves the pending media one last time, then stops the executor and the location provider.
	 */
	private class ShutDown implements Callable<Void> {
		@Override
		public Void call() throws Exception {
			// Both fields are nulled after use, so a second ShutDown finds them null and skips
			// each step.
			if (saverExecutorService != null) {
				LoggingUtil.d(TAG, "Forcing save for the last time");
				saveNewestMedia(maxKnownId);
				LoggingUtil.d(TAG, "Force shutdown.");
				saverExecutorService.shutdown();
				saverExecutorService = null;
			}
			if (photoLocationProvider != null) {
				LoggingUtil.d(TAG, "Shutdown the photo location provider");
				photoLocationProvider.cleanUp();
				photoLocationProvider = null;
			}
			return null;
		}
	}

	/**
	 * Saves the media newer than the given id.
	 */
	private class SaverCallable implements Callable<Void> {

		private int lastKnownId;

		public SaverCallable(int startTime) {
			this.lastKnownId = startTime;
		}

		@Override
		public Void call() throws Exception {
			saveNewestMedia(lastKnownId);
			return null;
		}
	}

	/**
	 * A null picture does nothing, and null data is only logged. The image size is read from the
	 * header alone, because inJustDecodeBounds skips decoding the pixels. Width, height and data
	 * are set before the DAO save. Any Throwable, including running out of memory, is logged and
	 * not rethrown, so callers never see a failure.
	 */
	protected void savePicture(Picture p, byte[] imageData) {
		long t = System.currentTimeMillis();
		if (p != null) {
			try {
				if (imageData != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

					LoggingUtil.d(TAG, "Picture width: " + options.outWidth + ", height: " + options.outHeight);
					p.setWidth(options.outWidth);
					p.setHeight(options.outHeight);
					p.setData(imageData);
					TripStatistics statistics = PersistenceClient.getDaoFactory().getStatisticsDao()
							.getTripStatistics(p.getTripId());
					// When no route is recording, each picture opens a new segment that is saved
					// at once. During recording, the picture joins the current last segment.
					if (!TrackRouteClient.getTrackRouteService().isRecording()) {
						statistics.incrementLastSegment();
						PersistenceClient.getDaoFactory().getStatisticsDao().saveTripStatistics(statistics);
					}
					p.setSegmentId(statistics.getLastSegment());
					Picture savedPic = PersistenceClient.getDaoFactory().getMediaDao().saveMediaItem(p, true);
					// The location check uses the unsaved picture p, while the provider receives
					// the copy returned by the DAO.
					if (p.getLocation() == null) {
						photoLocationProvider.handleMediaWithoutLocation(savedPic);
					}
					// The picture stops holding the image bytes once they are saved.
					p.setData(null);
				} else {
					LoggingUtil.d("take picture", "cannot load bitmap");
				}
			} catch (OutOfMemoryError oome) {
				LoggingUtil.e(TAG, "Oom error occured.", oome);
			} catch (Throwable e) {
				LoggingUtil.e(TAG, "Unexpected error occured.", e);
			}
		}

		LoggingUtil.d(TAG, "Save thumb: " + (System.currentTimeMillis() - t));
	}

	/**
	 * A non-negative waypointId attaches the picture to that waypoint. Any negative value falls
	 * back to the trip passed as the argument, not the tripId field.
	 */
	protected Picture newPicture(int tripId, Picture p) {
		Picture result = null;
		if (waypointId >= 0) {
			Waypoint waypoint = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(waypointId);
			result = waypoint.newPicture(p);
		} else {
			Trip crtTrip = PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);
			result = crtTrip.newPicture(p);
		}
		return result;

	}

}
