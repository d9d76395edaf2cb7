/*
 * Shows a trip's media, or one waypoint's media, as a grid of thumbnails. A toggle switches
 * between a flat grid and a grouped grid, where each waypoint appears as its default picture and
 * tapping that picture opens a second strip with the waypoint's media. Rows from the media DAO
 * fill the shared pics list. populateGridView regroups that list and picks the adapter. Thumbnails
 * come from a mini-thumb file that is opened in onResume and closed in onPause, onStop and
 * onDestroy, and the decoded bitmaps go into mCache, which both adapters share. A long press
 * records currentPhotoId, and onContextItemSelected later acts on that id through PhotoAdmin.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripMiniThumbFile;
import com.fenlatro.mobile.tripjournalfull.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Supplies the layout, background and navigation hooks that BaseActivity asks for, and builds its
 * own views in finishViewUpdate.
 */
public class NewGallery extends BaseActivity {
	
	private static final String TAG = NewGallery.class.getName();
	
	@Override
	protected int getContentViewId() {
		return R.layout.gallery_tj7;
	}

    public static String CALLING_FROM_CONTEXT_MENU = "context_menu";

    // Menu constants
    protected static final int CONTEXTMENU_RENAME_PHOTO_ITEM = 0;
    /**
     * Each id is one more than the one before, so the ids run from 0 to 4. addContextMenu passes
     * the same value as both item id and order, so entries appear in this sequence, and
     * onContextItemSelected switches on these values.
     */
    protected static final int CONTEXTMENU_DELETE_PHOTO_ITEM = CONTEXTMENU_RENAME_PHOTO_ITEM + 1;
	protected static final int CONTEXTMENU_ATTACH_COMMENT_ITEM = CONTEXTMENU_DELETE_PHOTO_ITEM + 1;
	protected static final int CONTEXTMENU_EDIT_COMMENT_ITEM = CONTEXTMENU_ATTACH_COMMENT_ITEM + 1;
    protected static final int CONTEXTMENU_DELETE_COMMENT_ITEM = CONTEXTMENU_EDIT_COMMENT_ITEM + 1;
	
	/**
	 * Written by a thumbnail's context-menu listener before the menu is built, and read by
	 * onContextItemSelected when an entry is chosen.
	 */
	private int currentPhotoId;
	private ToggleButton toggleGroupImages; 
	
	protected CustomGridView tripGallery;
	protected CustomGridView waypointGallery;	
	
	/**
	 * Keyed by Picture.getPosition(), the position in the trip, not by adapter position, so the
	 * flat grid, grouped grid and waypoint strip share entries. The weak keys let the map drop
	 * entries on its own, and a miss just decodes the thumbnail again from the file.
	 */
	protected WeakHashMap<Integer, Bitmap> mCache = new WeakHashMap<Integer, Bitmap>();
	
	/**
	 * Non-null only from onResume until the next onPause, onStop or onDestroy. updatePicture reads
	 * from it, which is why getView binds thumbnails only when not paused.
	 */
	private TripMiniThumbFile mnThumbFile;
	/**
	 * True after pause, stop or destroy. Both adapters then skip thumbnail binding in getView.
	 */
	private boolean paused = false;
	/**
	 * Set by the rename action, so that onResume re-reads pics from the database before rebuilding
	 * the grid.
	 */
	private boolean reloadData;
	/**
	 * Taken from the intent with -100 as default. A positive value puts the screen into
	 * single-waypoint mode.
	 */
	private int waypointId;
	private Trip trip;
	private Waypoint waypoint;
	/**
	 * One list instance that loadPicturesFromDb clears and refills in place, so an ImageAdapter
	 * holding this reference sees the new rows.
	 */
	private List<IndexedPicture> pics = new ArrayList<IndexedPicture>();  
	private RelativeLayout waypointGalleryLayout;
	private RelativeLayout dummyLayout;
	private ImageView arrow;

	private GroupedImageAdapter groupedImageAdapter;

	@Override
	protected NavigationDecorator getNavigationDecorator() {
		// The title is the waypoint's name when a waypoint was loaded, and the trip's name
		// otherwise.
		return new NavigationDecorator(waypoint == null ? trip.getName() : waypoint.getName(), null);
	}
	
	@Override
	protected void finishViewUpdate(Bundle savedInstanceState) {
	    // A missing TRIP_ID gives -1. The waypoint is fetched only for ids above zero, so a
	    // missing WAYPOINT_ID (-100) or zero leaves waypoint null and shows the whole trip.
	    int id = getIntent().getIntExtra("TRIP_ID", -1);
		waypointId = getIntent().getIntExtra("WAYPOINT_ID", -100); 
		if (waypointId > 0) {
			waypoint = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(waypointId);			
		}	    
	    
		trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(id);
		
		tripGallery = (CustomGridView)findViewById(R.id.trip_gallery);
		waypointGallery = (CustomGridView)findViewById(R.id.waypoint_gallery);
		waypointGalleryLayout = (RelativeLayout)findViewById(R.id.waypoint_gallery_layout);
		// The strip and the dummy overlay start hidden. Only a tap on a waypoint's default picture
		// in the grouped grid shows them.
		waypointGalleryLayout.setVisibility(RelativeLayout.INVISIBLE);
		
		dummyLayout = (RelativeLayout)findViewById(R.id.dummy_layout);
		dummyLayout.setVisibility(RelativeLayout.INVISIBLE);
		
		arrow = (ImageView)findViewById(R.id.arrow);
		
		toggleGroupImages = (ToggleButton)findViewById(R.id.gallery_cluster_toggle);
		// Each toggle rebuilds the main grid with the matching adapter. The -1 means no particular
		// waypoint changed, so an open strip is refreshed from currentPosition.
		toggleGroupImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					LoggingUtil.d(TAG, "group images checked.");
				} else {
					LoggingUtil.d(TAG, "group images unchecked.");					
				}
				populateGridView(isChecked, -1);
			}
		});
		
		// In waypoint mode the grouping toggle and its separator are removed, so grouping cannot
		// be changed on this screen.
		if(waypoint != null){			
			toggleGroupImages.setVisibility(View.GONE);
			ImageView separator = (ImageView)findView(R.id.gallery_toggle_separator);
			separator.setVisibility(View.GONE);
		}
		
		// pics must be filled before the adapter is created. The grouped adapter's lists are built
		// later by updateData in populateGridView, not by its constructor.
		loadPicturesFromDb();
		
		groupedImageAdapter = new GroupedImageAdapter(this, pics);
		
		tripGallery.setVerticalFadingEdgeEnabled(false);
	}

	/**
	 * Installs a menu listener on a whole grid. It re-reads the media item by id each time a menu
	 * is built, so the comment entries match the stored state. It adds rename and delete, then
	 * attach when there is no comment, or edit and delete-comment when there is one. If the item
	 * is not found, no entries are added.
	 */
	private void addContextMenu(GridView gallery, final int id) {
		gallery.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				Picture p = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(id, false);
				if (p != null){
					menu.setHeaderTitle(p.isVideo() ? R.string.VideoAdmin_title : R.string.PhotoAdmin_title);
					menu.add(0,
						 	CONTEXTMENU_RENAME_PHOTO_ITEM,
						 	CONTEXTMENU_RENAME_PHOTO_ITEM,
						 	getString(p.isVideo() ? R.string.ContextMenu_Rename_video : R.string.ContextMenu_Rename_photo));
					menu.add(0,
								CONTEXTMENU_DELETE_PHOTO_ITEM,
								CONTEXTMENU_DELETE_PHOTO_ITEM,
								getString(p.isVideo() ? R.string.ContextMenu_Delete_video : R.string.ContextMenu_Delete_photo));
					if (p.getComment() == null) {
						menu.add(0,
							     CONTEXTMENU_ATTACH_COMMENT_ITEM,
							     CONTEXTMENU_ATTACH_COMMENT_ITEM,
							     getString(R.string.ContextMenu_Attach_comment));
					} else {
						menu.add(0,
							     CONTEXTMENU_EDIT_COMMENT_ITEM,
							     CONTEXTMENU_EDIT_COMMENT_ITEM,
							     getString(R.string.ContextMenu_Edit_comment));
						menu.add(0,
							     CONTEXTMENU_DELETE_COMMENT_ITEM,
							     CONTEXTMENU_DELETE_COMMENT_ITEM,
							     getString(R.string.ContextMenu_Delete_comment));
					}
				}
			}
		});
	}
	
	@Override
	protected int getLayoutId() {
		return R.id.new_gallery_layout;
	}
	
	@Override
	protected int[] getBackgrounds() {
		return new int[] {R.drawable.book_background_left, R.drawable.book_background_right};
	}


	@Override
	protected void onPause()
	{
		// Closes the thumb file and marks the screen paused so later getView calls do not read
		// from the closed file. The null check makes the same steps in onStop harmless.
		super.onPause();
		LoggingUtil.d(TAG, "onPause");
		if (mnThumbFile != null) {
			mnThumbFile.deactivate();
			mnThumbFile = null;
		}
		paused = true;
	}
	
	@Override
	protected void onStop()
	{
		// Repeats the onPause teardown, so the thumb file is closed whichever of the two callbacks
		// runs.
		super.onStop();
		LoggingUtil.d(TAG, "onStop");
		if (mnThumbFile != null) {
			mnThumbFile.deactivate();
			mnThumbFile = null;
		}
		paused = true;
	}
	
	/**
	 * Empties pics and recycles every live bitmap still in mCache, then empties the map. onDestroy
	 * detaches the adapters from both grids before calling this.
	 */
	private void clearPhotoCache() {
		pics.clear();		
		int count = 0;
		if( mCache != null ) {
			Iterator<Integer> imageIdIterator = mCache.keySet().iterator();
			while (imageIdIterator.hasNext()) {
				final Integer id = imageIdIterator.next();
				final Bitmap bitmap = mCache.get(id);
				if ((bitmap != null) && (!bitmap.isRecycled())) {
					LoggingUtil.d(TAG, "Recycled bitmap from cache. Position in trip: " + id);
					bitmap.recycle();					
					count++;
				}				
			}
		}
		mCache.clear();
		System.gc();
	}
	
	@Override
	protected void onDestroy() {
		// Runs in this order: close the thumb file, detach the adapters from both grids, recycle
		// the cached bitmaps, then drop mCache itself.
		super.onDestroy();
		LoggingUtil.d(TAG, "onDestroy");
		if (mnThumbFile != null) {
			mnThumbFile.deactivate();
			mnThumbFile = null;
		}
		if (tripGallery != null) {
			tripGallery.destroyDrawingCache();
			tripGallery.setAdapter(null);
			tripGallery = null;
		}
		if (waypointGallery != null) {
			waypointGallery.destroyDrawingCache();
			waypointGallery.setAdapter(null);
			waypointGallery = null;
		}
		clearPhotoCache();
		mCache.clear();
		mCache = null;
		paused = true;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-reads from the database only when a rename set reloadData. It then rebuilds the grid
		// for the current toggle state, reopens the thumb file and clears paused so thumbnails
		// bind again.
		if (reloadData) {
			loadPicturesFromDb();
			reloadData = false;
		}
		populateGridView(toggleGroupImages.isChecked(), -1);
		mnThumbFile = new TripMiniThumbFile(trip.getId());
		paused = false;
	}
	
	private Cursor getPictures() {
		// Whole-trip mode queries by trip id. Waypoint mode queries by the waypoint's own trip id
		// together with its id.
		Cursor picCursor = waypoint == null ? PersistenceClient.getDaoFactory().getMediaDao().getMediaItems(trip.getId()) :
										  PersistenceClient.getDaoFactory().getMediaDao().getMediaItems(waypoint.getTripId(), waypoint.getId());
		return picCursor;
	}
	
	/**
	 * Regroups the grouped adapter on every call, even when the flat grid is chosen, so a later
	 * toggle finds the groups current. The flat grid gets a fresh ImageAdapter over the same pics
	 * list.
	 */
	private void populateGridView(boolean groupImages, int waypointId) {
		
		groupedImageAdapter.updateData(pics);
				
		tripGallery.setAdapter((groupImages) ? groupedImageAdapter : new ImageAdapter(this, pics));		
		
		// With no media left, the strip is hidden, so the refresh below is skipped.
		if (pics.isEmpty()) {
			waypointGalleryLayout.setVisibility(RelativeLayout.INVISIBLE);
		}
		
		if(waypointGalleryLayout.getVisibility() == RelativeLayout.VISIBLE){			
			// A waypointId of -1 reuses the group at currentPosition. Any other id refreshes that
			// waypoint's group, or closes the strip if the group is empty.
			groupedImageAdapter.notifyPicturesChanged(waypointId);
		}
	}
	
	/**
	 * Walks the cursor from its first row and numbers the rows 0, 1, 2 in cursor order. That
	 * number later travels as PHOTO_INDEX. An empty cursor fails moveToFirst, so pics stays empty.
	 * The cursor is closed afterwards.
	 */
	private void loadPicturesFromDb() {
		Cursor picCursor = getPictures();
		pics.clear();
		boolean hasNext = picCursor.moveToFirst();
		int i = 0;		
		while (hasNext) {			
			IndexedPicture iPic = new IndexedPicture();
			iPic.picture = ObjectMapper.mapPicture(picCursor, false);
			iPic.originalIndexInTrip = i++;
			LoggingUtil.d(TAG, "Loaded picture " + iPic.picture + " originalIndexInTrip: " + iPic.originalIndexInTrip);
		
			pics.add(iPic);
			
			hasNext = picCursor.moveToNext();
		}
		picCursor.close();		
	}
	
	/**
	 * Pairs a picture with its index in pics. The grouped lists keep that index, so a tap still
	 * reports the picture's place in the full list.
	 */
	private class IndexedPicture {
		public Picture picture;
		public int originalIndexInTrip;
		
	}
	 
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Acts on the id captured when the menu was built. The item is fetched again for its video
		// flag, and on delete for its position and waypoint. Returns true only for the five menu
		// ids.
		super.onContextItemSelected(item);
		
		final int photoId = currentPhotoId;
		boolean processed = false;
		final Picture p = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(photoId, false);
		Intent intent;
		switch (item.getItemId()) {
        	case CONTEXTMENU_RENAME_PHOTO_ITEM:
        		intent = PhotoAdmin.startRenamePhoto(getApplicationContext(), trip.getId(), photoId, true);
        		startActivity(intent);
        		// Makes the renamed title appear after the rename screen returns and onResume
        		// runs.
        		reloadData = true;
                processed = true;
                break;
        	case CONTEXTMENU_DELETE_PHOTO_ITEM:

    			// When this handler gets a message, it reloads pics and drops the deleted item's
    			// bitmap by its trip position. It then rebuilds the grid with the item's waypoint
    			// id, so an open strip for that waypoint is refreshed, or closed if the waypoint
    			// has no media left. p was read before the delete, so its fields are still
    			// available here.
    			Handler handler = new Handler(){  
    	        @Override
    	        public void handleMessage(Message msg) {    
    	            super.handleMessage(msg);  
    	            loadPicturesFromDb();
    	            LoggingUtil.i(TAG, "Removed bitmap from cache. Position in trip: " + p.getPosition());
    	            
    	            mCache.remove(p.getPosition());      
    	            populateGridView(toggleGroupImages.isChecked(), p.getWaypointId());
    	    		tripGallery.invalidate();
    	    		waypointGallery.invalidate();
    	        }
    	    }; 
    	        PhotoAdmin.startDeletePhoto(handler, this, photoId, getString(R.string.Warning_title), getString(p.isVideo() ? R.string.PhotoAdmin_delete_video_dialog_message : R.string.PhotoAdmin_delete_photo_dialog_message),
        	        getString(R.string.Warning_yes_button_label), getString(R.string.Warning_no_button_label));
        		processed = true;
        		break;
        	case CONTEXTMENU_ATTACH_COMMENT_ITEM:
        		// Attach and edit both open the same attach-comment screen. Neither sets
        		// reloadData.
        		intent = PhotoAdmin.startAttachComment(getApplicationContext(), trip.getId(), photoId);
        		startActivity(intent);
        		processed = true;
        		break;
        	case CONTEXTMENU_EDIT_COMMENT_ITEM:
        		intent = PhotoAdmin.startAttachComment(getApplicationContext(), trip.getId(), photoId);
        		startActivity(intent);
        		processed = true;
        		break;
        	case CONTEXTMENU_DELETE_COMMENT_ITEM:
        		// Passes no handler and sets no reload flag, so the grid is not rebuilt here.
        		PhotoAdmin.startDeleteComment(this,
        				getString(R.string.Warning_title),
        				getString(p.isVideo() ? 
        						R.string.PhotoAdmin_delete_comment_dialog_message_video : 
        						R.string.PhotoAdmin_delete_comment_dialog_message),
        				getString(R.string.Warning_yes_button_label),
        				getString(R.string.Warning_no_button_label),
        				photoId);
                processed = true;
                break;
        }
		return processed;
	}
	
    private void onPhotoThumbClick(int tripId, int waypointId, int tripPhotoIdx, int picId) {
    	Intent intent;
         // A positive waypoint id opens the waypoint details gallery, and anything else opens the
         // trip details gallery. PHOTO_ID is added only when a real id is passed, as the waypoint
         // strip does, and -1 leaves it out.
         if (waypointId > 0) {
         	intent = IntentFactory.getInstance().createIntent(this, IntentFactory.WAYPOINT_PHOTO_DETAILS_GALLERY);
         } else {
         	intent = IntentFactory.getInstance().createIntent(this, IntentFactory.TRIP_PHOTO_DETAILS_GALLERY);
         }
         intent.putExtra("TRIP_ID", tripId);
         intent.putExtra("WAYPOINT_ID", waypointId);
         intent.putExtra("PHOTO_INDEX", tripPhotoIdx);  
         if (picId != -1) {
         	intent.putExtra("PHOTO_ID", picId);
         }

        startActivity(intent);
    }
    
    /**
     * Flat adapter over a list of IndexedPicture. It backs the main grid in flat mode and the
     * waypoint strip, and it shares mCache and the thumb file with the grouped adapter.
     */
    class ImageAdapter extends BaseAdapter {
        
    	private List<IndexedPicture> pictures;
    	
        public ImageAdapter(Context ctx, List<IndexedPicture> pics) {

        	pictures = pics;
            mInflater = LayoutInflater.from(ctx);
        }
        
        LayoutInflater mInflater;

        public int getCount() {
            return pictures.size();
        }

        public Object getItem(int position) {
            return pictures.get(position);
        }

        public long getItemId(int position) {
            // The id is just the position, since the list carries no stable key of its own.
            return position;
        }

        /**
         * Reuses an inflated cell through the ThumbViewHolder stored as its tag. It updates the
         * holder's picture id on every bind, and rebuilds the click and menu listeners so they
         * capture this position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ThumbViewHolder holder = null;
            Picture pic = pictures.get(position).picture;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.gallery_item, parent, false);
                holder = new ThumbViewHolder();
                
                holder.text = (TextView) convertView.findViewById(R.id.photo_name);
                holder.thumb = (ImageView) convertView.findViewById(R.id.photo_thumb_img);
                holder.frame =  (ImageView) convertView.findViewById(R.id.photo_thumb_frame);
                holder.playBtn = (ImageView) convertView.findViewById(R.id.play_btn);

                convertView.setTag(holder);
            } else {
                holder = (ThumbViewHolder) convertView.getTag();
            }

            int id = pic.getId();
            holder.setPictureId(id);
            if (!paused) {
                updatePicture(position, holder);
            }
            
            final ThumbViewHolder h = holder;
            
            convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// While the strip is visible, the click sends the picture's own waypoint id
					// and picture id. Otherwise it sends the screen's waypointId and -1, so no
					// PHOTO_ID is added.
					if (waypointGalleryLayout.getVisibility() == RelativeLayout.VISIBLE) {
						 int wpId = pictures.get(position).picture.getWaypointId();
						 int picId = pictures.get(position).picture.getId();
						
						onPhotoThumbClick(trip.getId(), wpId,  pictures.get(position).originalIndexInTrip, picId);
					} else 	{
						onPhotoThumbClick(trip.getId(), waypointId, pictures.get(position).originalIndexInTrip, -1);
					}
					
				}
			});
            convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
			{
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
				{
					// The view's own listener runs before Android asks the parent grid to add to
					// the same menu. Installing the grid listeners here with the id just recorded
					// lets the grid's pass add the entries for this picture.
					currentPhotoId = h.getPictureId();
					addContextMenu(waypointGallery, currentPhotoId);
					addContextMenu(tripGallery, currentPhotoId);
				}
			});
            
            return convertView;
        }
        
        /**
         * Looks up the bitmap by trip position first. On a miss it reads the bytes from the thumb
         * file using the picture's magic value, decodes them and caches the result. For example,
         * position 7 bound for the first time reads the file and stores key 7, and a later bind of
         * position 7 hits the cache. No data clears the image and caches nothing.
         */
        private void updatePicture(int position, ThumbViewHolder holder) {
        	
            Picture pic = pictures.get(position).picture;
            long magic = pic.getMiniThumbMagic();

            int positionInTrip = pic.getPosition();
            Bitmap bmp = mCache.get(positionInTrip);

            if (bmp != null) {            	
                holder.thumb.setImageBitmap(bmp);
            }
            else {
                byte[] data = mnThumbFile.getMiniThumbFromFile(positionInTrip, null, magic);
                if (data != null) {
                	bmp = BitmapFactory.decodeByteArray(data, 0, data.length);                            
                	mCache.put(positionInTrip, bmp);
                	holder.thumb.setImageBitmap(bmp);
                } else {
                	// No cached thumbnail
                	holder.thumb.setImageBitmap(null);
                }
            }

            holder.text.setText(pic.getName());
            
            if (pic.isVideo()) {
            	holder.playBtn.setVisibility(View.VISIBLE);
            } else {
            	holder.playBtn.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * The main grid lists pictures without a waypoint plus one default picture per waypoint.
     * waypointMedia maps each waypoint id to all its media, the default included, and feeds the
     * strip.
     */
    class GroupedImageAdapter extends BaseAdapter {
        
    	private List<IndexedPicture> pictures = new ArrayList<IndexedPicture>();    	
    	private Map<Integer, List<IndexedPicture>> waypointMedia = new HashMap<Integer, List<IndexedPicture>>();
    	/**
    	 * Index in pictures of the last tapped default picture. notifyPicturesChanged uses it to
    	 * rebuild the strip and restore the selection.
    	 */
    	private int currentPosition;
    	private Context context;
    	
    	/**
    	 * Sorts pics into groups. For example, A (waypoint 0), B (waypoint 5, default), C
    	 * (waypoint 5) and D (waypoint 7) give pictures [A, B] and waypointMedia {5: [B, C], 7:
    	 * [D]}. D's waypoint has no default picture, so D is reached through no main-grid cell.
    	 */
    	private void updateData(List<IndexedPicture> originalTripPics) {
    		pictures.clear();
			waypointMedia.clear();
			int i = 0;
    		for (int index = 1; i < originalTripPics.size(); i++, index++) {
				Picture picture = originalTripPics.get(i).picture;
				IndexedPicture iPic = new IndexedPicture();
				iPic.picture = picture;
				iPic.originalIndexInTrip =  i;
				
				if (picture.isDefaultForWaypoint()) {
					int wId = picture.getWaypointId();
					
					pictures.add(iPic);
					
					List<IndexedPicture> pics = waypointMedia.get(wId);
					if (pics == null)	{
						pics = new ArrayList<IndexedPicture>();
						waypointMedia.put(wId, pics);
					}
					pics.add(iPic);
					
				} else  if (picture.getWaypointId() <= 0) {
					pictures.add(iPic);
				} else {
					int wId = picture.getWaypointId();
					
					List<IndexedPicture> pics = waypointMedia.get(wId);
					if (pics == null)	{
						pics = new ArrayList<IndexedPicture>();
						waypointMedia.put(wId, pics);
					}
					pics.add(iPic);
				}
			}
    		
    		LoggingUtil.d(TAG, "Media for the trip: " + pictures.size() + ", waypoints: " + waypointMedia.size());
		}
    	
        /**
         * Keeps only the inflater and context. Both lists stay empty until updateData runs.
         */
        public GroupedImageAdapter(Context ctx, List<IndexedPicture> originalTripPics) {
            mInflater = LayoutInflater.from(ctx);
            context = ctx;
        }
        
        LayoutInflater mInflater;

        public int getCount() {
            return pictures.size();
        }

        public Object getItem(int position) {
            return pictures.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ThumbViewHolder holder = null;
            final Picture pic = pictures.get(position).picture;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.gallery_item, parent, false);
                holder = new ThumbViewHolder();
                
                holder.text = (TextView) convertView.findViewById(R.id.photo_name);
                holder.thumb = (ImageView) convertView.findViewById(R.id.photo_thumb_img);
                holder.frame =  (ImageView) convertView.findViewById(R.id.photo_thumb_frame);
                holder.playBtn = (ImageView) convertView.findViewById(R.id.play_btn);

                convertView.setTag(holder);
            } else {
                holder = (ThumbViewHolder) convertView.getTag();
            }

            int id = pic.getId();
            holder.setPictureId(id);
            if (!paused) {
                updatePicture(position, holder, pic);
            }
            
            // holder is set on every path above. The paused check guards only the thumbnail
            // binding, which onResume redoes when it sets the adapter again.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.thumb.getLayoutParams();
            
            // A waypoint cover gets the waypoint frame and wider left and bottom margins, 11 and
            // 17 pixels against 3 elsewhere. Both branches set all four margins because recycled
            // cells may have held the other kind.
            if (pic.getWaypointId() > 0) {
            	holder.frame.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.waypoint_frame));
            	lp.bottomMargin = 17;
            	lp.leftMargin = 11;
            	lp.rightMargin = 3;
            	lp.topMargin = 3;
            } else {
            	holder.frame.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.picture_frame));
            	lp.bottomMargin = 3;
            	lp.leftMargin = 3;
            	lp.rightMargin = 3;
            	lp.topMargin = 3;
            }
            
            holder.thumb.setLayoutParams(lp);
            
            if (pic.isVideo()) {
            	holder.playBtn.setVisibility(View.VISIBLE);
            } else {
            	holder.playBtn.setVisibility(View.INVISIBLE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the strip for this waypoint. The arrow is centred under the tapped
					// cell: a cell at left 200 and width 100 with an arrow 20 wide gives 200 + 50
					// - 10 = 240.
					if (pic.isDefaultForWaypoint()) {
						waypointGalleryLayout.setVisibility(RelativeLayout.VISIBLE);																									
						
						final int x = v.getLeft();
						RelativeLayout.LayoutParams arrowLP = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
						arrowLP.leftMargin = x + v.getWidth() / 2 - arrow.getWidth() / 2;
						
						dummyLayout.setVisibility(RelativeLayout.VISIBLE);
									
						// Runs after the current message. It shrinks the main grid to 123 pixels
						// below the navigation bar, then sets the adapter again and reselects the
						// tapped cell. A tap on the dummy overlay later closes the strip and
						// restores the full-height grid above the separator.
						waypointGallery.post(new Runnable() {
							
							@Override
							public void run() {
								 RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
										    ViewGroup.LayoutParams.MATCH_PARENT, 123);
								
								 layoutParams.addRule(RelativeLayout.BELOW, R.id.navigation_bar);
								 layoutParams.topMargin = 5;
								 tripGallery.setLayoutParams(layoutParams);
								 
								 tripGallery.setAdapter(tripGallery.getAdapter());
								 tripGallery.setSelection(position);
								 
								 dummyLayout.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										waypointGalleryLayout.setVisibility(RelativeLayout.INVISIBLE);	
										waypointGallery.setAdapter(null);		
										dummyLayout.setVisibility(RelativeLayout.INVISIBLE);	
										
										 RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
												    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
										 layoutParams.addRule(RelativeLayout.BELOW, R.id.navigation_bar);
										 layoutParams.topMargin = 5;
										 layoutParams.addRule(RelativeLayout.ABOVE, R.id.gallery_toggle_separator);
										 tripGallery.setLayoutParams(layoutParams);
										 tripGallery.setAdapter(tripGallery.getAdapter());
										 tripGallery.setSelection(position);
										
									}
								});
								
							}
						});
						
						// Set right away, before the posted layout change runs, so the strip fills
						// while the main grid resizes.
						waypointGallery.setAdapter(new ImageAdapter(NewGallery.this, waypointMedia.get(pic.getWaypointId())));
						currentPosition = position;
					} else {
						// Any other picture opens the details screen directly, with -1 so no
						// PHOTO_ID is added.
						onPhotoThumbClick(trip.getId(), waypointId, pictures.get(position).originalIndexInTrip, -1);
					}
					
				}
			});
            final ThumbViewHolder h = holder;
            
            // A waypoint cover clears the grid's menu listener, so a long press on it adds no
            // entries. Other cells install the menu on the trip grid only.
            if (!pic.isDefaultForWaypoint()) {
            	
            	convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
            	{
            		@Override
            		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            		{
            			currentPhotoId = h.getPictureId();
            			addContextMenu(tripGallery, currentPhotoId);
            		}
            	});
            } else {
            	convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
            	{
            		@Override
            		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            		{
            			tripGallery.setOnCreateContextMenuListener(null);
            		}
            	});
            }
             
            return convertView;
        }
        
        /**
         * A waypoint id of -1 rebuilds the strip for the waypoint at currentPosition and reselects
         * it. For another id whose group is now missing or empty, it closes the strip, restores a
         * full-height grid (top aligned with a 50 pixel margin) and selects the previous cell.
         * With currentPosition 0 that index is -1, which the range check skips. Otherwise it
         * rebuilds the strip from currentPosition's waypoint.
         */
        private void notifyPicturesChanged(int waypointId) {
			
        	
			if(waypointId == -1){
				
				Picture pic = pictures.get(currentPosition).picture;
				waypointGallery.setAdapter(new ImageAdapter(NewGallery.this, waypointMedia.get(pic.getWaypointId())));
				tripGallery.setSelection(currentPosition);
				
			} else{
				if(waypointMedia.get(waypointId) == null || waypointMedia.get(waypointId).isEmpty()){
					waypointGalleryLayout.setVisibility(RelativeLayout.INVISIBLE);	
					waypointGallery.setAdapter(null);		
					dummyLayout.setVisibility(RelativeLayout.INVISIBLE);	

					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);												
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					layoutParams.topMargin = 50;
					layoutParams.addRule(RelativeLayout.ABOVE, R.id.gallery_toggle_separator);
					tripGallery.setLayoutParams(layoutParams);
					
					 tripGallery.setAdapter(tripGallery.getAdapter());
					 int newPosition = currentPosition - 1;
					 if(newPosition < pictures.size() && newPosition >= 0){							 
						 tripGallery.setSelection(newPosition);
					 }
					
				} else{
					Picture pic = pictures.get(currentPosition).picture;
					waypointGallery.setAdapter(new ImageAdapter(NewGallery.this, waypointMedia.get(pic.getWaypointId())));
					tripGallery.setSelection(currentPosition);
				}
			}
		}

		/**
		 * Uses the same cache-then-file path as the flat adapter. A waypoint cover is labelled
		 * with its waypoint's name, read from the database on each bind. The play badge is set
		 * here only for cells that are not covers.
		 */
		private void updatePicture(int position, ThumbViewHolder holder, Picture picture) {
            long magic = picture.getMiniThumbMagic();

            int positionInTrip = picture.getPosition();
            Bitmap bmp = mCache.get(positionInTrip);

            if (bmp != null) {            	
                holder.thumb.setImageBitmap(bmp);
            }
            else {
                byte[] data = mnThumbFile.getMiniThumbFromFile(positionInTrip, null, magic);
                if (data != null) {
                	bmp = BitmapFactory.decodeByteArray(data, 0, data.length);                            
                	mCache.put(positionInTrip, bmp);
                	holder.thumb.setImageBitmap(bmp);
                } else {
                	// No cached thumbnail
                	holder.thumb.setImageBitmap(null);
                }
            }
            Waypoint tmpWaypoint = null;
            if(picture.isDefaultForWaypoint()){
            	tmpWaypoint = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(picture.getWaypointId());
            }
            holder.text.setText(tmpWaypoint == null ? picture.getName() : tmpWaypoint.getName());
            
            if (!picture.isDefaultForWaypoint() && holder.playBtn != null) {
            	if(picture.isVideo()) {
            		holder.playBtn.setVisibility(View.VISIBLE);
            	} else {
            		holder.playBtn.setVisibility(View.INVISIBLE);
            	}
            }
        }
    }

	/**
	 * Stored as each cell's tag. pictureId is rewritten on every bind, so a recycled cell's menu
	 * listener reads the id of the picture it shows now.
	 */
	static class ThumbViewHolder {
	    TextView text;
	    ImageView thumb;
	    ImageView frame;
	    ImageView playBtn;
	    int pictureId;

		public int getPictureId() {
			return pictureId;
		}
		
		public void setPictureId(int pictureId) {
			this.pictureId = pictureId;
		}
	}
	
}
