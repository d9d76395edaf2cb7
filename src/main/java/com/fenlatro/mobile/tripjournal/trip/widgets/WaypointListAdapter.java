/*
 * Shows a list of Waypoint objects in a ListView, each with its name, creation date, picture count
 * and mini thumbnail. It binds straight from an in-memory list, and entries whose id equals
 * EMPTY_ITEM_ID are drawn as blank rows. Decoded thumbnails are kept in a weak map keyed by
 * thumbnail magic, so a row seen again can skip reading and decoding the file. clearCache recycles
 * all of the cached bitmaps and empties the map.
 */
package com.fenlatro.mobile.tripjournal.trip.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripMiniThumbFile;
import com.fenlatro.mobile.tripjournalfull.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class WaypointListAdapter extends BaseAdapter {

	
	private static final String TAG = "WaypointListAdapter";
	
	/**
	 * getView blanks any list entry whose id equals this value instead of binding it.
	 */
	public final static int EMPTY_ITEM_ID = -1;
	
	/**
	 * Maps a thumbnail magic to its decoded bitmap. Being a WeakHashMap, an entry may drop out
	 * once its boxed key is no longer strongly reachable; getView then simply reads and decodes
	 * the thumbnail again.
	 */
	protected WeakHashMap<Integer, Bitmap> mCache = new WeakHashMap<Integer, Bitmap>();
	
	private LayoutInflater mInflater;
	private List<Waypoint> waypoints;
	private SimpleDateFormat dateFormater;
	private TripMiniThumbFile file;
	
	public WaypointListAdapter(Context ctx, List<Waypoint> list, TripMiniThumbFile file){
		mInflater = LayoutInflater.from(ctx);
		this.waypoints = list;
		this.dateFormater = new SimpleDateFormat(ctx.getText(R.string.Trip_date_format).toString());
		this.file = file;
	}
	
	public int getCount() {
		return this.waypoints.size();
	}

	public Object getItem(int pos) {
		// Returns the waypoint's id, which is EMPTY_ITEM_ID for filler entries; an out-of-range
		// pos throws from List.get.
		return this.waypoints.get(pos).getId();
	}

	public long getItemId(int position) {
		return position;
	}

    /**
     * Recycles all cached thumbnail bitmaps and clears the cache.
     */
    public void clearCache(){
        // Recycles every cached bitmap not already recycled, freeing its pixel memory, so call
        // this only when no item view will draw these bitmaps again.
        if(mCache != null){
    		    int count = 0;
            Set<Integer> keys = mCache.keySet();
            for (Integer key : keys) {
                Bitmap bitmap = mCache.get(key);
                if(bitmap != null && !bitmap.isRecycled()){
                    LoggingUtil.d(TAG, "Recycled bitmap from cache. Thumb magic: " + key);
                    bitmap.recycle();
                    count++;
                }                
            }
        }
        // Empties the map so later binds decode fresh bitmaps instead of finding recycled ones.
        mCache.clear();
        
        // Only requests a collection; the VM is free to ignore it.
        System.gc();
    }
	
	/**
	 * Caches one waypoint item's child views on first lookup and holds the id and default picture
	 * position of the waypoint last bound to it.
	 */
	static class WaypointViewHolder {
        private View baseView;

        private View itemLayout;
        
        private int waypointId;
        private int position;
        
        private TextView title;
        private TextView created;
        private TextView photos;
        private ImageView imgView;
        
        WaypointViewHolder(View baseView){
            this.baseView = baseView;
        }

        public View getItemLayout() {
            if(itemLayout == null){
                itemLayout = baseView.findViewById(R.id.waypoint_list_item_text_layout);
            }
            return itemLayout;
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
        


        public ImageView getImgView() {
            if(imgView == null){
                imgView = (ImageView)baseView.findViewById(R.id.waypoint_list_item_img);
            }
            return imgView;
        }

        public TextView getTitle() {
            if(title == null){
                title = (TextView)baseView.findViewById(R.id.waypoint_list_waypoint_title);
            }
            return title;
        }

        public TextView getCreated() {
            if(created == null){
                created = (TextView)baseView.findViewById(R.id.waypoint_list_waypoint_created);
            }
            return created;
        }

        public TextView getPhotos() {
            if(photos == null){
                photos = (TextView)baseView.findViewById(R.id.waypoint_list_waypoint_photos);
            }
            return photos;
        }        
    
    }
	
	public View getView(int position, View convertView, ViewGroup parent) {

        // Reads the waypoint straight from the list, so position must lie between 0 and getCount()
        // - 1.
        Waypoint currentItem = this.waypoints.get(position);
        int id = currentItem.getId();
        WaypointViewHolder holder;
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.waypoint_list_item, parent, false);
            
            holder = new WaypointViewHolder(convertView);
            convertView.setTag(holder);             
        }       
        else{
            holder = (WaypointViewHolder)convertView.getTag();
        }
        if(EMPTY_ITEM_ID != id){
            
            // Made visible again because the recycled view may last have shown a filler entry with
            // its text hidden.
            holder.getItemLayout().setVisibility(View.VISIBLE);                        
            holder.setWaypointId(id);
            updateWaypointItem(currentItem, holder);
            // Odd positions get the _1 stripe and even positions the _2 stripe; position 2, for
            // example, gets _2.
            convertView.setBackgroundResource(position % 2 == 1 ? R.drawable.tas_list_element_1 : R.drawable.tas_list_element_2);
        }
        else{                   
            // empty item - clear previous content of the recycled view
            holder.getItemLayout().setVisibility(View.INVISIBLE);
            // The picture resource is set and then cleared with a null bitmap, and the backdrop
            // becomes the blank strip, so no earlier thumbnail stays on a recycled view.
            holder.getImgView().setImageResource(R.drawable.tas_no_picture);
            holder.getImgView().setImageBitmap(null);            
            holder.getImgView().setBackgroundResource(R.drawable.wls_film_strip_blank);

            convertView.setBackgroundDrawable(null);
        }
        
        return convertView;
	}
	
    /**
     * Updates waypoint Item description (in list)
     * @param currentItem
     */
    private void updateWaypointItem(final Waypoint currentItem, WaypointViewHolder holder) {
        // Title, date, count and image are written in every branch, so the holder keeps nothing
        // from its previous waypoint; a missing date becomes empty text.
        if(holder != null){
            holder.getTitle().setText(currentItem.getName());
            
            String created;
            if(currentItem.getCreated() != null){
                created = dateFormater.format(currentItem.getCreated());
                holder.getCreated().setText(created);
            }
            else{
                holder.getCreated().setText("");
            }
            holder.getPhotos().setText(""+currentItem.getNumberOfPictures());
                    
  
            holder.getImgView().setBackgroundResource(R.drawable.wls_film_strip_blank);
        

            // Set before the thumbnail lookup below, which passes this position to the file to
            // find the stored bytes.
            holder.setPosition(currentItem.getDefaultPicturePosition());
            
            // put photo iff waypoint has it set, clear this entry iff waypoint has NO photo thumb
            if (currentItem.getDefaultPictureThumbMagic() != 0) {
                // A cached bitmap for this magic is reused directly. On a miss, the bytes are read
                // at the holder's position, decoded, stored under the magic and then shown. When
                // no bytes come back, the placeholder picture is used.
                Bitmap img = mCache.get(currentItem.getDefaultPictureThumbMagic());
                if(img != null){
                    holder.getImgView().setImageBitmap(img);
                }
                else{
                
                    byte miniThumbBytes[] = file.getMiniThumbFromFile(holder.position, null, currentItem.getDefaultPictureThumbMagic());
                    if(miniThumbBytes != null){
                        BitmapFactory.Options options = new BitmapFactory.Options();                        
                        Bitmap thumb = BitmapFactory.decodeByteArray(miniThumbBytes, 0, miniThumbBytes.length, options);
                        mCache.put(currentItem.getDefaultPictureThumbMagic(), thumb);
                        holder.getImgView().setImageBitmap(mCache.get(currentItem.getDefaultPictureThumbMagic()));
                    }
                    else{
                        holder.getImgView().setImageResource(R.drawable.tas_no_picture);                
                    }
                }
            }
            else{
                // A magic of 0 is treated as having no default thumbnail and shows the
                // placeholder.
                holder.getImgView().setImageResource(R.drawable.tas_no_picture);                
                }
            }
                    
    }	
	
}
