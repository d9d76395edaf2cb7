/*
 * Shows trips from a database cursor in a ListView and pads the list with blank filler rows so it
 * fills the screen. The constructor works out from the display height how many rows fit. It then
 * wraps the trip cursor, plus enough single-row placeholder cursors, into one MergeCursor. getView
 * binds each trip row, mapped through ObjectMapper, with its dates, counts and a mini thumbnail
 * read from the thumbnail file. Placeholder rows, whose _id is -1, get a blanked-out item instead.
 * The merged cursor is shared state moved by getView, getCount and getItem.
 */
package com.fenlatro.mobile.tripjournal.trip.widgets;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripDefaultPhotosMinithumbFile;
import com.fenlatro.mobile.tripjournalfull.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TripListAdapter extends BaseAdapter {
		
	private LayoutInflater mInflater;
	private Cursor cursor;
	private TripDefaultPhotosMinithumbFile file;
	private SimpleDateFormat dateFormater;
	/**
	 * Number of rows that fit on screen, overwritten by each constructor call; it is static
	 * because the static buildMergeCursor reads it.
	 */
	private static int maxEmptyItems = 0;
	private static int EMPTY_ITEM_ID = -1;
	
	public TripListAdapter(Context context, Cursor tripCursor, TripDefaultPhotosMinithumbFile dpFile) {
		mInflater = LayoutInflater.from(context);
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Allows about 70 pixels per row: a display 800 pixels high gives 800 / 70 = 11 rows after
		// integer truncation.
		maxEmptyItems = (int)((display.getHeight()) / 70);
		// Must run after maxEmptyItems is assigned, since buildMergeCursor uses it to decide how
		// many filler rows to append.
		this.cursor = buildMergeCursor(tripCursor);
		dateFormater = new SimpleDateFormat(context.getText(R.string.Trip_date_format).toString());
		file = dpFile;
	}
	
	/**
	 * Looks up and caches the child views of one trip item on first use, and carries the trip id
	 * and default picture position of the row last bound to it.
	 */
	static class TripViewHolder {
		private View baseView;
		private int tripId;
		/**
		 * Default picture position of the bound trip; updateTripItem passes it to the thumbnail
		 * file when loading the mini thumbnail.
		 */
		private int position;
		
		private View itemLayout;
		
		private ImageView imgView;
		private TextView title;
		private TextView start;
		private TextView end;
		private TextView photos;
		private TextView waypoints;
		
		public TripViewHolder(View baseView) {
			super();
			this.baseView = baseView;
		}

		public View getItemLayout() {
			if(itemLayout == null){
				itemLayout = baseView.findViewById(R.id.trip_archive_item_text_layout);
			}
			return itemLayout;
		}		
		
		public int getTripId() {
			return tripId;
		}
		public void setTripId(int tripId) {
			this.tripId = tripId;
		}
		public void setPosition(int position) {
			this.position = position;
		}
		public int getPosition() {
			return position;
		}
		public ImageView getImgView() {
			if(imgView == null){
				imgView = (ImageView)baseView.findViewById(R.id.trip_archive_item_img);
			}
			return imgView;
		}
		public TextView getTitle() {
			if(title == null){
				title = (TextView)baseView.findViewById(R.id.trip_archive_trip_title);
			}
			return title;
		}
		public TextView getStart() {
			if(start == null){
				start = (TextView)baseView.findViewById(R.id.trip_archive_start);
			}
			return start;
		}
		public TextView getEnd() {
			if(end == null){
				end = (TextView)baseView.findViewById(R.id.trip_archive_end);
			}
			return end;
		}
		public TextView getPhotos() {
			if(photos == null){
				photos = (TextView)baseView.findViewById(R.id.trip_archive_photos);
			}
			return photos;
		}
		public TextView getWaypoints() {
			if(waypoints == null){
				waypoints = (TextView)baseView.findViewById(R.id.trip_archive_waypoints);
			}
			return waypoints;
		}
		
		
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		TripViewHolder holder;
		
		int id = EMPTY_ITEM_ID;
		// Re-runs the merged cursor's query, then moves to this position; on filler rows, reading
		// _id yields the EMPTY_ITEM_ID held by their EmptyItemCursor.
		cursor.requery();
		if(cursor.moveToPosition(position)){
		    id = cursor.getInt(cursor.getColumnIndex("_id"));
		}		
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.trip_archive_item, parent, false);
			
			holder = new TripViewHolder(convertView);
			convertView.setTag(holder);				
		}		
		else{
			holder = (TripViewHolder)convertView.getTag();
		}
		if(EMPTY_ITEM_ID != id){
			
			// Made visible again because a recycled view may last have been a filler row whose
			// text layout was hidden.
			holder.getItemLayout().setVisibility(View.VISIBLE);


		  Trip currentItem = ObjectMapper.mapTrip(cursor);		  
		    
		    holder.setTripId(id);
		    // Stored before updateTripItem, which reads it back from the holder to locate the
		    // thumbnail bytes.
		    holder.setPosition(currentItem.getDefaultPicturePosition());
		    updateTripItem(currentItem, holder);
		    
		    	// Alternates stripes: odd positions such as 3 get the _1 background, even ones
		    	// such as 4 the _2 background.
		    	convertView.setBackgroundResource(position % 2 == 1 ? R.drawable.tas_list_element_1 : R.drawable.tas_list_element_2);
		}
		else{					
			// empty item - clear previous content of the recycled view
			holder.getItemLayout().setVisibility(View.INVISIBLE);
			// The resource is set and then replaced by a null bitmap, leaving no image, and the
			// background switches to the blank frame, so no earlier thumbnail stays on a recycled
			// view.
			holder.getImgView().setImageResource(R.drawable.tas_no_picture);
			holder.getImgView().setImageBitmap(null);            
			holder.getImgView().setBackgroundResource(R.drawable.tas_foto_frame_blank);

			// Filler rows get no striped background at all.
			convertView.setBackgroundDrawable(null);
		}
		
		return convertView;
	}

	
	/**
	 * Updates trip Item description (in list)
	 * @param currentItem
	 */
	private void updateTripItem(Trip currentItem, TripViewHolder holder) {
		// Each view is written in every branch, so nothing from the holder's previous trip
		// remains; a missing start or end date becomes empty text.
		if(holder != null){
			holder.getTitle().setText(currentItem.getName());
			String start;
			if(currentItem.getStartDate() != null){
				start = dateFormater.format(currentItem.getStartDate());
				holder.getStart().setText(start);
			}
			else{
				holder.getStart().setText("");
			}
			String end;
			if(currentItem.getEndDate() != null){
				end = dateFormater.format(currentItem.getEndDate());
				holder.getEnd().setText(end);
			}
			else{
				holder.getEnd().setText("");
			}
			holder.getPhotos().setText(""+currentItem.getNumberOfPictures());
			holder.getWaypoints().setText(""+currentItem.getNumberOfWaypoints());
			
            // put photo iff trip has it set, clear this entry iff trip has NO photo thumb
			
			holder.getImgView().setBackgroundResource(R.drawable.tas_foto_frame);

			// A magic of 0 is treated as having no default thumbnail. Otherwise the bytes are read
			// from the file at the holder's stored position and decoded into the image. When no
			// bytes come back, the placeholder picture is shown instead.
			if (currentItem.getDefaultPictureThumbMagic() != 0) {
			    byte miniThumbBytes[] = file.getMiniThumbFromFile(holder.getPosition(), null, currentItem.getDefaultPictureThumbMagic());
			    if(miniThumbBytes != null){
			        BitmapFactory.Options options = new BitmapFactory.Options();                        
			        Bitmap thumb = BitmapFactory.decodeByteArray(miniThumbBytes, 0, miniThumbBytes.length, options);
			        holder.getImgView().setImageBitmap(thumb);
			        }
			        else{
                    holder.getImgView().setImageResource(R.drawable.tas_no_picture);                
			        }
			    }
				else{
                holder.getImgView().setImageResource(R.drawable.tas_no_picture);				    
				}
			}
					
		}

	/**
	 * Creates a MergeCursor containing originCursor plus enough empty items to fill the list.
	 * @param originCursor
	 * @return
	 */
	private static Cursor buildMergeCursor(Cursor originCursor){
		List<Cursor> list = new ArrayList<Cursor>();
		
		list.add(originCursor);
		// Real trips come first, then one single-row filler per missing row. With maxEmptyItems 11
		// and 4 trips, 7 fillers follow, giving 11 rows. With 11 or more trips the loop runs zero
		// times and only the origin cursor remains.
		for(int i = 0; i < maxEmptyItems - originCursor.getCount(); i++){
			list.add(new EmptyItemCursor(EMPTY_ITEM_ID, originCursor));
		}
		
		return new MergeCursor(list.toArray(new Cursor[list.size()]));
	}
	
	public int getCount() {
		// Includes filler rows, so the list has at least maxEmptyItems positions.
		return cursor.getCount();
	}

	/**
	 * Returns the row's _id boxed as Integer, which is -1 for filler rows, or null when pos is
	 * outside the merged cursor.
	 */
	public Object getItem(int pos) {
        return (cursor.moveToPosition(pos)) ? (Integer) cursor.getInt(cursor.getColumnIndex("_id")) : null;
	} 

	/**
	 * Returns the position, not the _id; getItem gives the database id.
	 */
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Helper class which provides fake but working Cursor - containing only one row (so may be used in MergeCursor) holding key from
	 * {@link #EMPTY_ITEM_ID} and providing column names of other Cursor (passed during creating of this object).
	 */
	private static class EmptyItemCursor extends AbstractCursor {

		/**
		 * Returned by getInt and getLong for every column, so reading _id on a filler row gives
		 * EMPTY_ITEM_ID.
		 */
		int keyValue;
		Cursor stolenCursor;
		
		public EmptyItemCursor(int keyValue, Cursor stolenCursor) {
			super();
			this.keyValue = keyValue;
			this.stolenCursor = stolenCursor;
		}

		@Override
		public String[] getColumnNames() {
			// Reports the origin cursor's columns so that getColumnIndex("_id") finds a valid
			// index on filler rows too.
			return stolenCursor.getColumnNames();
		}

		@Override
		public int getCount() {
			// Exactly one row, so each filler adds one position to the MergeCursor.
			return 1;
		}

		/**
		 * The non-key getters return fixed empty values: 0 for numbers, null for strings and an
		 * empty array for blobs, while isNull reports false. getView never maps a filler row,
		 * because it checks the id first.
		 */
		@Override
		public double getDouble(int column) {
			return 0;
		}

		@Override
		public float getFloat(int column) {
			return 0;
		}

		@Override
		public int getInt(int column) {
			return keyValue;
		}

		@Override
		public long getLong(int column) {
			return keyValue;
		}

		@Override
		public short getShort(int column) {
			return 0;
		}

		@Override
		public String getString(int column) {
			return null;
		}

		@Override
		public boolean isNull(int column) {
			return false;
		}

		@Override
		public byte[] getBlob(int column) {
			return new byte[] {};
		}
		
	}



}
