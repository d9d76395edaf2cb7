/*
 * Binds note rows from a database cursor to item views in a ListView. For each position, getView
 * re-runs the cursor's query and moves to that row. It reads the row's _id and maps the row to a
 * Note through ObjectMapper. It then fills either a newly inflated item or a recycled one, through
 * a view holder stored as the view's tag. The cursor is shared state: getView, getCount and
 * getItem all move it, so the row it points at changes with every call.
 */
package com.fenlatro.mobile.tripjournal.trip.widgets;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournalfull.R;

import java.text.SimpleDateFormat;

/**
 * Extends BaseAdapter to provide a ListView with notes backed by a cursor.
 * Items without a cursor row get an id of -1 and have their text hidden.
 */
public class NotesListAdapter extends BaseAdapter {

	private static final String TAG = "NotesListAdapter";
		
	private LayoutInflater mInflater;
	private Cursor cursor;
	private SimpleDateFormat dateFormater;
	/**
	 * Marks a position where the cursor had no row; getView compares each read _id against it to
	 * decide whether to bind a note or hide the item's text.
	 */
	private static int EMPTY_ITEM_ID = -1;
	
	/**
	 * The date pattern comes from a string resource, and the formatter built here is reused for
	 * every row's creation date.
	 */
	public NotesListAdapter(Context context, Cursor noteCursor) {
		this.cursor = noteCursor;
		mInflater = LayoutInflater.from(context);
		dateFormater = new SimpleDateFormat(context.getText(R.string.Trip_date_format).toString());
	}
	
	
	/**
	 * Caches the child views of one list item, so each findViewById runs at most once per inflated
	 * view; every getter looks its view up on first use and returns the cached one afterwards.
	 */
	static class NoteViewHolder {
		private View baseView;
		private int noteId;
		
		private TextView title;
		private TextView created;
		private ImageView waypointFlag;

		public NoteViewHolder(View baseView) {
			super();
			this.baseView = baseView;
		}
		
		public int getNoteId() {
			return noteId;
		}
		public void setNoteId(int noteId) {
			this.noteId = noteId;
		}
		public TextView getTitle() {
			if(title == null){
				title = (TextView)baseView.findViewById(R.id.notes_list_note_name);
			}
			return title;
		}
		public TextView getCreated() {
			if(created == null){
				created =(TextView)baseView.findViewById(R.id.note_created);
			}
			return created;
		}
		public ImageView getWaypointFlag() {
			if(waypointFlag == null){
				this.waypointFlag = (ImageView)baseView.findViewById(R.id.waypointFlag_imageView);
			}
			return waypointFlag;
		}
		
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		NoteViewHolder holder;
		
		int id = EMPTY_ITEM_ID;
		// Re-runs the cursor's query before each bind so the row read below reflects current data;
		// moveToPosition then selects the row that mapNote reads.
		cursor.requery();
		if(cursor.moveToPosition(position)){
		    id = cursor.getInt(cursor.getColumnIndex("_id"));
		    LoggingUtil.d(TAG, "id: " + id);
		}		
		// A null convertView means nothing is available for reuse, so a new item is inflated and
		// its holder attached as the tag; otherwise the holder from that earlier inflation is
		// fetched back.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.notes_list_item, parent, false);
			
			holder = new NoteViewHolder(convertView);
			convertView.setTag(holder);				
		}		
		else{
			holder = (NoteViewHolder)convertView.getTag();
		}
		if(EMPTY_ITEM_ID != id){
		    // mapNote reads whichever row the cursor currently sits on, which is the one
		    // moveToPosition selected above, so no other cursor move may happen in between.
		    Note currentItem = ObjectMapper.mapNote(cursor);
		    holder.setNoteId(id);
		    updateNoteItem(currentItem, holder);			
		}
		else{					
			// hide empty item
			convertView.findViewById(R.id.notes_list_item_text_layout).setVisibility(View.INVISIBLE);			
		}
		// alternate background
		convertView.setBackgroundResource(position % 2 == 1 ? R.drawable.list_element_1 : R.drawable.list_element_2);		
		
		return convertView;
	}
	
	/**
	 * Writes a note's text, creation date and waypoint marker into the holder's views. Both
	 * branches of each check write their views, so a recycled holder's title, date, flag and title
	 * color are overwritten rather than kept from its previous row.
	 */
	private void updateNoteItem(Note currentItem, NoteViewHolder holder) {
		if(holder != null){
			// override empty text
			String text = currentItem.getText();
			TextView title = holder.getTitle();
			// Blank or whitespace-only text, e.g. "  ", falls back to a fixed label so the row
			// never shows an empty title.
			if(text.trim().equals("")){
				text = "Image note";
			}
			title.setText(text);
			
			String created;
			if(currentItem.getCreated() != null){
				created = dateFormater.format(currentItem.getCreated());
				holder.getCreated().setText(created);
			}
			else{
				holder.getCreated().setText("");
			}
			
			// A waypoint id above zero counts as attached to a waypoint: the flag is shown, the
			// title is shifted right and recolored. Otherwise the flag is hidden, the left margin
			// is reset to 0 and the other color is used.
			if(currentItem.getWaypointId() > 0){
			    holder.getWaypointFlag().setVisibility(View.VISIBLE);

			    ViewGroup.MarginLayoutParams noteTitleParams = (ViewGroup.MarginLayoutParams)holder.getTitle().getLayoutParams();
                noteTitleParams.leftMargin = 19; // hardcoded
                holder.getTitle().setLayoutParams(noteTitleParams);
                
                holder.getTitle().setTextColor(0xFF265272);
			}
			else{
		          holder.getWaypointFlag().setVisibility(View.INVISIBLE);

		          ViewGroup.MarginLayoutParams noteTitleParams = (ViewGroup.MarginLayoutParams)holder.getTitle().getLayoutParams();
		          noteTitleParams.leftMargin = 0;
		          
		          holder.getTitle().setTextColor(0xFF64231C);

			}
		}		
	}

	
	public int getCount() {
		// Every cursor row gets one list position.
		return cursor.getCount();
	}

	/**
	 * Returns the row's _id boxed as Integer, or null when pos lies outside the cursor.
	 */
	public Object getItem(int pos) {
        return (cursor.moveToPosition(pos)) ? (Integer) cursor.getInt(cursor.getColumnIndex("_id")) : null;
	} 

	public long getItemId(int pos) {
		// The list position itself serves as the item id, not the _id column; getItem is the way
		// to reach the database id.
		return pos;
	}

}
