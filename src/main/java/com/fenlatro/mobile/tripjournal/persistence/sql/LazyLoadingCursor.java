package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import java.util.HashMap;
import java.util.Set;

/**
 * Base class for cursors providing lazy loading functionality for a single column
 */
public abstract class LazyLoadingCursor extends CursorWrapper {

	protected Cursor delegate;
	
	protected ContentResolver cr;
	
	static class LazyColumn {
		String name;
		String projectionName;
		int index;
	}
	
	private String idColumn = "_id";
	
	protected LazyColumn lazyColumn;

	protected Uri uri;
	
	private int windowSize = 3;
	
	protected int idColumnIndex = 0;
	
	private HashMap<Integer, Object> window = new HashMap<Integer, Object>();
	
	/**
	 * constructs a new lazy loading cursor wrapping the original cursor given as parameter
	 */
	public LazyLoadingCursor(Cursor delegate, ContentResolver cr) {
		super(delegate);
		this.delegate = delegate;
		this.cr = cr;
	}
	
	/** sets the id column name, default is "_id" */
	public void setIdColumn(String idColumn) {
		this.idColumn = idColumn;
	}
	
	/** sets the lazy column - the column which will be extracted on demand*/
	public void setLazyColumn(LazyColumn lazyColumn) {
		this.lazyColumn = lazyColumn;
		// The lazy column is appended after the wrapped cursor's own columns. For example, a
		// delegate with 4 columns gives the lazy column index 4, and getColumnCount reports 5.
		this.lazyColumn.index = delegate.getColumnCount();
		
		if(this.lazyColumn.projectionName == null){
			this.lazyColumn.projectionName = this.lazyColumn.name;
		}	
	}
	
	/** sets the index of the id column, by default position 0*/	
	public void setIdColumnIndex(int idColumnIndex) {
		this.idColumnIndex = idColumnIndex;
	}
	
	/** sets the content uri for requested datas  */
	public void setUri(Uri uri) {
		this.uri = uri;
	}
	
	@Override
	public int getColumnCount() {
		return delegate.getColumnCount() + 1;
	}
	
	@Override
	public String[] getColumnNames() {
		String[] colNames = delegate.getColumnNames();
		String[] result = new String[colNames.length + 1];
		System.arraycopy(colNames, 0, result, 0, colNames.length);
		result[colNames.length] = lazyColumn.name;
		return result;
	}
	
	@Override
	public String getColumnName(int idx) {
		// Any index other than the lazy one is passed to the delegate unchanged.
		return idx == lazyColumn.index ? lazyColumn.name : delegate.getColumnName(idx);
	}
	
	@Override 
	public int getColumnIndex(final String columnName) {
		return columnName.equals(lazyColumn.name) ? lazyColumn.index : delegate.getColumnIndex(columnName);
	}
	
	private int lastPosition;

	/**
	 * Only the lazy column is served here. For any other column index this returns null without
	 * querying.
	 */
	protected Object getData(int column) {
		
		int pos = getPosition();
		// Direction is judged against the position from the previous call. Because lastPosition
		// starts at 0, a first read at row 0 counts as backward.
		boolean isForwardRequest = lastPosition < pos;
		lastPosition = pos;
		
		Object o = null;
		if(lazyColumn.index == column) {
			o = window.get(pos);
			if(o == null) {
				o = lazyDataQuery();
				if(o == null) {
					// Null results are not cached, so a row whose query yields null is queried
					// again on every read.
					return o;
				}
				int crtSize = window.size() ;
				// The cache holds at most windowSize (3) rows. When it is full, the row farthest
				// behind the scroll direction is dropped. For example, with {4,5,6} cached, moving
				// forward to 7 evicts 4, and moving back to 3 evicts 6.
				if( crtSize >= windowSize) {
					// evict the entry farthest behind the scroll direction
					Set<Integer> keys = window.keySet();
					int removePos = -1;
					for(Integer k : keys) {
						if(removePos == -1) {
							removePos = k;
						}
						if(isForwardRequest) {
							if(removePos > k) {
								removePos = k;
							}
						} else {
							if(removePos < k) {
								removePos = k;
							}
						}
					}
					window.remove(removePos);
				}
				window.put(pos, o);
			}
		}
		
		return o;
	}
	
	protected abstract Object lazyDataQuery();
	
	@Override
	public void close() {
		super.close();
		// close also nulls the window, so later calls that touch it must check for null.
		window.clear();
		window = null;
		cr = null;
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		window.clear();
	}
	
	@Override
	public boolean requery() {
		// The window may already be null here after close.
		if(window!=null)
			window.clear();
		return super.requery();
	}
}
