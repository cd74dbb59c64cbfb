/*
 * Backs a list view of a file's stored versions, one row per Version showing its timestamp and
 * size text. The adapter keeps the caller's list object itself, so clear, add and sort change that
 * same list, and the caller must call notifyDataSetChanged for the rows to redraw. The nested
 * comparable types give natural orderings: SelectedItem by its filesystem object and Version by
 * date, oldest first.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrorel.ralrorel.enterprise.R;
import com.lanlenex.enterprise.AOSFilesystemObject;
import com.lanlenex.enterprise.AOSFolder;
import com.lanlenex.enterprise.ApiHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class VersionsAdapter extends BaseAdapter {
	//Member data
	private List<Version> data;
	private LayoutInflater inflater;
	private int listResource;
	Context context;
	
	private AOSModel model = null;
	
	//Static
	static class ViewHolder {
		TextView versionText;
		TextView sizeText;
	}
	
	public static class SelectedItem implements Comparable<SelectedItem> {
		public AOSFilesystemObject item = null;
		public boolean selected = false;
		public Bitmap thumb = null;
		public boolean transparent = false;
		
	    SelectedItem(AOSFilesystemObject _item, boolean _selected) { 
	    	item = _item; 
	    	selected = _selected;
	    }
	    
		@Override
		public int compareTo(SelectedItem another) {
			return item.compareTo(another.item);
		}
	}
	
	// List folders comparator (folders first)
	public static class FolderFirstComparator implements Comparator<SelectedItem> {
		@Override
		public int compare(SelectedItem object1, SelectedItem object2) {
			// Items of the same class compare by their own ordering. Otherwise an AOSFolder sorts
			// ahead of the other item, and two non-folders of different classes fall back to their
			// own ordering.
			if (object1.item.getClass().equals(object2.item.getClass()))
				return object1.item.compareTo(object2.item);

			if (object1.item instanceof AOSFolder) {
	        	return -1;
	        } else if (object2.item instanceof AOSFolder) {
	        	return 1;
	        } else {
				return object1.item.compareTo(object2.item);
	        }
		}
	}
	
	/**
	 * Natural order is by date, oldest first, and compareTo needs a non-null date on both sides.
	 */
	public static class Version implements Comparable<Version> {
		 public Date Version = null;
		 public String Size = null;	
		    
		    Version(Date version, String size) { 
		    	Version = version; 
		    	Size = size;
		    }
		    
			@Override
			public int compareTo(Version another) {
				return Version.compareTo(another.Version);
			}
	}
	
	public VersionsAdapter(Context context, int listResource, List<Version> data) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listResource = listResource;
		this.data = data;
		this.context = context;
		this.model = AOSModel.getInstance();
		context.getResources();
		
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Version getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered; a recycled view already carries
		// its holder in the tag.
		if (convertView == null) {
			convertView = inflater.inflate(listResource, null);
			holder = new ViewHolder();
			holder.versionText = (TextView) convertView.findViewById(R.id.versionTextView);
			holder.sizeText = (TextView) convertView.findViewById(R.id.versionFileSizeTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Version item = this.data.get(position);
		
		// The stored date goes through ApiHelper.convertGreenwichToLocal and is then printed as
		// the device's date format, a space, and its time format.
		Date localVersionDate = ApiHelper.convertGreenwichToLocal(item.Version);
		holder.versionText.setText(DateFormat.getDateFormat(context).format(localVersionDate) + " " + DateFormat.getTimeFormat(context).format(localVersionDate));
		
		// String concatenation turns a null Size into the text "null". The controller supplies an
		// empty string, which leaves the size view blank.
		holder.sizeText.setText(item.Size + "");
		
		return convertView;
	}

	public void clear() {
		data.clear();
	}

	public void add(Version _item) {
		data.add(_item);
	}

	public void sort(FolderSortModes folderSortMode) {
		Collections.sort(this.data);
	}
}
