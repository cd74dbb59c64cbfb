/*
 * Feeds a gallery view from a Vector of PictureContainer and redraws it whenever a container
 * reports a state change. getView reuses item views through a ViewHolder stored in the view tag,
 * sizes each image area to the full screen, and shows exactly one of the progress, not-loaded or
 * error indicators according to the container's loading state. A preview bitmap is bound only once
 * a container is LOADED, and its choice depends on whether the current file browser is pinned. The
 * vector is held by reference, so the owner's changes show up after the next notify.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.controller.PicturesGalleryController.ImageFailedType;
import com.ralrorel.ralrorel.enterprise.controller.PicturesGalleryController.ImageLoadingState;
import com.ralrorel.ralrorel.enterprise.controller.PicturesGalleryController.PictureContainer;
import com.ralrorel.ralrorel.enterprise.controller.PicturesGalleryController.PictureContainerStateListener;
import com.ralrorel.ralrorel.enterprise.helpers.DeviceInfoHelper;
import com.ralrorel.ralrorel.enterprise.widgets.ScaledImageView;

import java.util.Vector;

public class PicturesGalleryAdapter extends BaseAdapter implements
		PictureContainerStateListener
{
	/**
	 * The singleton, read in getView to ask whether the current file browser controller is pinned.
	 */
	AOSModel model = null;

	Context context;

	/**
	 * The caller's vector itself, not a copy. Count, items and positions always reflect its
	 * current contents.
	 */
	Vector<PictureContainer> pictureContainers;

	private LayoutInflater inflater;

	public PicturesGalleryAdapter(Context context,
			Vector<PictureContainer> pictureContainers)
	{
		super();
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.pictureContainers = pictureContainers;

		model = AOSModel.getInstance();
	}

	@Override
	public int getCount()
	{
		return pictureContainers.size();
	}

	@Override
	public Object getItem(int position)
	{
		return pictureContainers.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids shift when containers are inserted or removed.
		return position;
	}
	
	

	/**
	 * Passes a touch to the item's ScaledImageView found through the view's tag. It does nothing
	 * for views without a holder, and always returns false whatever the image view does.
	 */
	public boolean translateTouchEvent(View v, MotionEvent event)
	{

		if (v != null )
		{
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder != null && holder.iv != null ){
				holder.iv.onTouchEvent(event);
			}
		}

		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if (convertView == null)
		{
			// Inflated without a parent. The image owner is a child inside the layout, so it still
			// has layout params for setLayoutParamsForView.
			convertView = inflater.inflate(R.layout.picture_gallery_item, null);
			// New views get their holder here. Recycled views bring it back through getTag below.
			holder = createViewHolder( convertView);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Applied on every call, recycled views included, so each item fills the whole screen
		// width and height.
		setLayoutParamsForView(holder.imageOwner, DeviceInfoHelper.getScreenWidth(), DeviceInfoHelper.getScreenHeight());

		PictureContainer pc = pictureContainers.get(position);

		// The progress holder shows only while LOADING. notLoadedView set here is overridden by
		// the next check, which leaves it visible only for NOT_STARTED. For example, FAILED ends
		// with it hidden.
		if ( pc.getState() == ImageLoadingState.LOADING){
			holder.progressBarHolder.setVisibility(View.VISIBLE); 
			holder.notLoadedView.setVisibility(View.GONE);
		}
		else
		{
			holder.progressBarHolder.setVisibility(View.GONE);
			holder.notLoadedView.setVisibility(View.VISIBLE);
		}
			

		if (pc.getState() == ImageLoadingState.NOT_STARTED)
		{
			holder.notLoadedView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.notLoadedView.setVisibility(View.GONE);
		}

		if (pc.getState() == ImageLoadingState.FAILED)
		{
			
			holder.errorPanel.setVisibility(View.VISIBLE);
			
			// Looked up on each call rather than cached in the holder. Both views must exist in
			// the item layout.
			TextView loadingErrorTextView = (TextView) convertView.findViewById(R.id.image_loading_error);
			View pictureGalleryImageIsBroken = convertView.findViewById(R.id.pictureGalleryImageIsBroken);

			// IMAGE_BROKEN shows only the broken-image view. CONNETION_ERROR shows the
			// no-connection text, and any other failed type shows the loading text.
			if ( pc.getFailedType() == ImageFailedType.IMAGE_BROKEN){
				pictureGalleryImageIsBroken.setVisibility(View.VISIBLE);
				loadingErrorTextView.setVisibility(View.GONE);
	
			}else if ( pc.getFailedType() == ImageFailedType.CONNETION_ERROR){
				loadingErrorTextView.setVisibility(View.VISIBLE);
				pictureGalleryImageIsBroken.setVisibility(View.GONE);
				loadingErrorTextView.setText(context.getResources().getString(R.string.no_connection));
			}else{
				loadingErrorTextView.setVisibility(View.VISIBLE);
				pictureGalleryImageIsBroken.setVisibility(View.GONE);
				loadingErrorTextView.setText(context.getResources().getString(R.string.loading));
			}

		}else{
			
			// Any state but FAILED hides the whole error panel, whatever its inner views were left
			// showing.
			holder.errorPanel.setVisibility(View.GONE);
			
			
		}

		if (pc.getState() == ImageLoadingState.LOADED)
		{
			// The preview bitmap depends on the pinned flag of the current browser controller at
			// bind time.
			holder.iv.setBitmap(pc.getPreviewBitmap( model
					.getCurrentFileBrowserController().isPinnedBrowser()));
			

		}
		else
		{

			// Clearing the bitmap stops a recycled view from still showing the previous item's
			// image.
			holder.iv.setBitmap(null);
		}

		return convertView;
	}

	private ViewHolder createViewHolder(
			View convertView)
	{
		ViewHolder holder = new ViewHolder();
		
		holder.iv = (ScaledImageView) convertView
				.findViewById(R.id.galleryImage);
		holder.imageOwner = (ViewGroup) convertView
				.findViewById(R.id.galleryImageOwner);
		// The black background shows around the image and while no bitmap is set.
		holder.imageOwner.setBackgroundColor(Color.BLACK);

		holder.notLoadedView = convertView
				.findViewById(R.id.pictureGalleryItemNotLoaded);
		
		holder.errorPanel = (ViewGroup) convertView.findViewById(R.id.pictureGalleryItemErrorPanel);
		holder.progressBar = (ProgressBar)convertView.findViewById(R.id.pictureGalleryItemProgressBar);
		holder.progressBarHolder = (ViewGroup) convertView.findViewById(R.id.pictureGalleryItemProgressBarHolder);
		
		// The spinner has no progress value and just runs while its holder is visible.
		holder.progressBar.setIndeterminate(true);
		
		// The tag is how both getView and translateTouchEvent find the holder again.
		convertView.setTag(holder);
		return holder;
	}

	/**
	 * Changes the view's existing layout params in place, so the view must already have params,
	 * and then applies them back.
	 */
	private void setLayoutParamsForView(View view, int width,
			int height)
	{
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = width;
		lp.height = height;
		view.setLayoutParams(lp);
	}

	/**
	 * Caches the item's child views so recycled items skip the findViewById lookups.
	 */
	protected class ViewHolder
	{
		protected ScaledImageView iv;
		public ViewGroup imageOwner;
		public View notLoadedView;
		
		public ViewGroup errorPanel;
		protected ProgressBar progressBar;
		
		protected ViewGroup progressBarHolder;
		
	}

	/**
	 * Any single container change rebinds every visible item, since the whole data set is marked
	 * changed.
	 */
	@Override
	public void OnStateChanged(PictureContainer pictureContainer)
	{
		notifyDataSetChanged();

	}

}
