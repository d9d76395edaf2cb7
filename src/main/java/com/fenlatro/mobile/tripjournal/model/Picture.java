/*
 * Describes one photo or video taken during a trip, extending Track so it inherits the location,
 * creation time and trip id. It adds the image bytes, display metadata such as size and
 * orientation, thumbnail storage settings, and flags marking it as the default picture of its trip
 * or waypoint. Equality and hashing come from Track, so none of these extra fields take part in
 * them.
 */
package com.fenlatro.mobile.tripjournal.model;

import java.util.Arrays;
import java.util.Date;

public class Picture extends Track {

	private String comment;
	/**
	 * Image bytes held in memory; toString prints them one element at a time, so its output grows
	 * with the image.
	 */
	private byte[] data;
	private int orientation;
	private int miniThumbMagic;
	private long fullSizeId;
	private int waypointId;
	private int position;
	/**
	 * The two default flags are independent, so one picture can be the default for both its trip
	 * and its waypoint.
	 */
	private boolean isDefaultForTrip;
	private boolean isDefaultForWaypoint;
	private int width;
	private int height;
	private boolean isVideo;
	private boolean storeThumbInFile;
	private String thumbFile;
	
	
	public boolean isStoreThumbInFile() {
		return storeThumbInFile;
	}

	public void setStoreThumbInFile(boolean storeThumbInFile) {
		this.storeThumbInFile = storeThumbInFile;
	}

	public String getThumbFile() {
		return thumbFile;
	}

	public void setThumbFile(String thumbFile) {
		this.thumbFile = thumbFile;
	}

	public Picture() {
		// A new picture counts as automatically recorded and is stamped with the current time;
		// Track.setLocation with useTimestamp true can later replace that time with the timestamp
		// of the fix.
		super();
		trackType = TrackType.NOT_MANUAL;
		created = new Date();
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getOrientation() {
		return orientation;
	}

	
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Picture [comment=");
		builder.append(comment);
		builder.append(", data=");
		builder.append(Arrays.toString(data));
		builder.append(", fullSizeId=");
		builder.append(fullSizeId);
		builder.append(", height=");
		builder.append(height);
		builder.append(", isDefaultForTrip=");
		builder.append(isDefaultForTrip);
		builder.append(", isDefaultForWaypoint=");
		builder.append(isDefaultForWaypoint);
		builder.append(", isVideo=");
		builder.append(isVideo);
		builder.append(", miniThumbMagic=");
		builder.append(miniThumbMagic);
		builder.append(", orientation=");
		builder.append(orientation);
		builder.append(", position=");
		builder.append(position);
		builder.append(", storeThumbInFile=");
		builder.append(storeThumbInFile);
		builder.append(", thumbFile=");
		builder.append(thumbFile);
		builder.append(", waypointId=");
		builder.append(waypointId);
		builder.append(", width=");
		builder.append(width);
		builder.append("]");
		return builder.toString();
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getMiniThumbMagic() {
		return miniThumbMagic;
	}

	public void setMiniThumbMagic(int miniThumbMagic) {
		this.miniThumbMagic = miniThumbMagic;
	}

	public long getFullSizeId() {
		return fullSizeId;
	}

	public void setFullSizeId(long fullSizeId) {
		this.fullSizeId = fullSizeId;
	}

	public int getWaypointId() {
		return waypointId;
	}

	public void setWaypointId(int waypointId) {
		this.waypointId = waypointId;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setDefaultForWaypoint(boolean isDefaultForWaypoint) {
		this.isDefaultForWaypoint = isDefaultForWaypoint;
	}
	
	public boolean isDefaultForWaypoint() {
		return isDefaultForWaypoint;
	}
	
	public void setDefaultForTrip(boolean isDefaultForTrip) {
		this.isDefaultForTrip = isDefaultForTrip;
	}
	
	public boolean isDefaultForTrip() {
		return isDefaultForTrip;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	/**
	 * Decides from the stored width and height, not from the orientation, so a 4000 by 3000
	 * picture is landscape and a 3000 by 4000 one is not. Only for a square, for example 3000 by
	 * 3000 with orientation 90, does the orientation decide.
	 */
	public boolean isLandscape() {
		if (this.getHeight() != this.getWidth()) {
			//if it's not a square, then the bigger scale is the important one.
			return this.getHeight() < this.getWidth();
		} else {
			//for a square, a non-zero orientation counts as landscape
			return this.getOrientation() != 0;
		}
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

}
