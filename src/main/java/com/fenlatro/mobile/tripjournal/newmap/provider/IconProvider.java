/*
 * Maps a point to the drawable resource used for its map marker, with one subclass per kind of
 * point.
 */
package com.fenlatro.mobile.tripjournal.newmap.provider;

import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournalfull.R;

public abstract class IconProvider {

	public abstract int getIconResourceId(Track track);
	
	public static class PictureIconProvider extends IconProvider {

		@Override
		public int getIconResourceId(Track track) {
			int result = R.drawable.mps_photo_icon;
			if (track !=null) {
				// Any non-null track must be a Picture or this cast throws ClassCastException; a
				// null track gets the photo icon.
				Picture picture = (Picture)track;
				if (picture.isVideo()) {
					result = R.drawable.mps_video_icon;
				}
			}
			return result;
		}	
		
	}
	
	public static class WaypointIconProvider extends IconProvider {
		@Override
		public int getIconResourceId(Track track) {
			return R.drawable.mps_wp_icon;
		}
	}
	
	public static class TrackIconProvider extends IconProvider {
		@Override
		public int getIconResourceId(Track track) {
			return R.drawable.mps_current_position_frame_2;
		}
	}	
}
