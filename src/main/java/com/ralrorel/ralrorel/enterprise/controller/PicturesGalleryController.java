/*
 * Keeps the ordered list of picture files shown by a gallery screen and fetches scaled previews
 * for them in the background around the current position. setUpFileList builds the list and marks
 * it set up. initialize then binds the activity, sizes previews to the screen, fills in paths
 * already on disk and registers for model callbacks, and only after that does setCurrentIndex
 * start downloads. Each PictureContainer tracks one file's preview path, load state and download
 * task, and ImageDownloaded matches a finished task back to its container. Changes made through
 * setState are reported to the registered listener.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;
import com.ralrorel.ralrorel.enterprise.helpers.BitmapHelper;
import com.ralrorel.ralrorel.enterprise.helpers.DeviceInfoHelper;
import android.text.TextUtils;
import com.ralrorel.ralrorel.enterprise.listeners.AOSFolderListener;
import com.lanlenex.enterprise.AOSErrorType;
import com.lanlenex.enterprise.AOSFilesystemObject;
import com.lanlenex.enterprise.AOSRegularFile;
import com.lanlenex.enterprise.AOSTask;
import com.lanlenex.enterprise.FileUtilities;
import com.lanlenex.enterprise.StorageFileFeederTask;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PicturesGalleryController implements AOSFolderListener{
	
	 private static String TAG = new PicturesGalleryController().getClass().getSimpleName();
	 private AOSModel model;
	 private WeakReference<Activity> ownerActivityRef;
	 /**
	  * Ordered as the filtered file list given to setUpFileList; indexes into it are the gallery
	  * positions used everywhere else.
	  */
	 private Vector<PictureContainer> pictureContainers = new Vector<PictureContainer>();
	 /**
	  * Position of the shown picture in pictureContainers, -1 after reset.
	  */
	 private int currentPictureIndex;	 
	 private ControllerState controllerState = ControllerState.EMPTY; 
	 /**
	  * Edge in pixels used for both the requested width and height; initialize replaces the
	  * default with the larger screen dimension.
	  */
	 private int maxPictureSize = 800; 
	 private PictureContainerStateListener pictureContainerStateListener;
	 

	 private static final int CACHING_START_PREV_LOADING_LENGTH = 7;
	 private static final int CACHING_RANDOM_LOADING_LENGTH = 8;
	 private static final int CACHING_DIRECT_LOADING_LENGTH = 5;
	 private static final int CACHING_REVERS_LOADING_LENGTH = 5;	 
	 /**
	  * Integer division gives 3, so detectCachingStrategy looks three pictures to each side of the
	  * current one.
	  */
	 private static final int CACHE_WEIGHT_SCAN_LENGTH = CACHING_START_PREV_LOADING_LENGTH / 2;
	 
	 public PicturesGalleryController(){
		 this.model = AOSModel.getInstance();
	 }
 
	/**
	 * Order matters: the folder listener is dropped and downloads are cancelled before containers
	 * are cleared, and the state goes back to EMPTY so setCurrentIndex stops preloading.
	 */
	public void deinitialize(){
		this.ownerActivityRef = null;
		model.removeFolderListener(this);
		model.cancelImagesDownloading();
		this.reset();		
		this.setControllerState(ControllerState.EMPTY);	 
	 }

	/**
	 * The index goes back to -1 so that setUpFileList falls back to the first picture when the
	 * current file is not among them.
	 */
	private void reset(){
		for (PictureContainer pc : pictureContainers)
			pc.clearBitmap();
		pictureContainers.clear();
		currentPictureIndex = -1;
	}
	 

	
	private enum CachingStrategy{
		START,
		DIRECT,
		REVERS,
		RANDOM
		
	}
		
	/**
	 * Compares how many previews are already cached just behind and just ahead of the current
	 * index. With index 5, prevWeight counts 2..4 and nextWeight counts 6..8; two cached behind
	 * and none ahead gives DIRECT, so loading continues forward, while nothing cached on either
	 * side gives START.
	 */
	private CachingStrategy detectCachingStrategy(){
		
		CachingStrategy res = CachingStrategy.RANDOM;
		
		int prevWeight = this.getCacheWeight(this.currentPictureIndex - CACHE_WEIGHT_SCAN_LENGTH, this.currentPictureIndex);
		int nextWeight = this.getCacheWeight(this.currentPictureIndex + 1, this.currentPictureIndex + CACHE_WEIGHT_SCAN_LENGTH + 1);
		
		if (prevWeight == 0 && nextWeight == 0)
			res = CachingStrategy.START;
		else
		if (prevWeight > nextWeight)
			res = CachingStrategy.DIRECT;
		else
		if (prevWeight < nextWeight)
			res = CachingStrategy.REVERS;
		else
		if (prevWeight == nextWeight)
			res = CachingStrategy.RANDOM;
		
		return res;
		
	}
	
	/**
	 * Counts cached containers from 'from' up to but not including 'to', stepping down when 'to'
	 * is smaller; indexes outside the list add nothing, and equal bounds give 0.
	 */
	private int getCacheWeight(int from, int to){
		int counter = 0;
		int inc = from < to ? 1 : -1;
		for (int i = from; i != to; i += inc){
			PictureContainer pc = this.getProtectedPictureContainer(i);
			if (pc != null && pc.isCached())
				counter++;
		}
		
		return counter;
	}
	
	/**
	 * Returns null instead of throwing for an out-of-range index, which lets the preload loops run
	 * past either end of the list.
	 */
	public PictureContainer getProtectedPictureContainer(int index){
		if (index >= 0 && index < this.pictureContainers.size())
			return this.pictureContainers.get(index);
		else
			return null;
	}
	
	private void downloadPreviewBitmapFromServer(int pictureIndex){
		PictureContainer pd = this.getProtectedPictureContainer(pictureIndex);
		if (pd != null)
			this.downloadPreviewBitmapFromServer(pd);
	}
		
	 

	/**
	 * Starts a download only for a picture with no path yet that is neither loading nor failed, so
	 * a FAILED picture is not requested again while it stays FAILED. The state is set to LOADING
	 * before the request, so it stays LOADING even when DownloadImage returns null.
	 */
	private void downloadPreviewBitmapFromServer(PictureContainer pd) {
		if ( pd != null  
			 && !pd.isCached()
			 && pd.getState() != ImageLoadingState.LOADING 
			 && pd.getState() != ImageLoadingState.FAILED){
			
			pd.setState(ImageLoadingState.LOADING);
			// Copies the file browser controller's current box and path into the model before the
			// download request is made.
			this.RefreshModelData();			
			AOSTask task = this.getCurrentFileBrowserController().DownloadImage(pd.FileObject, this.maxPictureSize, this.maxPictureSize, "fit", false);

			
			if (task != null){				
				// The key carries the file name; the container keeps the task only through a weak
				// reference.
				task.setKey("gallery_" + pd.FileObject.getName());
				task.setSender(this);
				pd.setDownloadTask(task);
				Log.i("Image download", pd.FileObject.getName());
			}else
				Log.i("Image download regected", pd.FileObject.getName());
		}			
	}

	private void RefreshModelData() {
		if (this.getCurrentFileBrowserController() != null){
			model.setCurrentBox(this.getCurrentFileBrowserController().getCurrentBox());			
			model.setCurrentPath(this.getCurrentFileBrowserController().getCurrentPath());			
		}
	}
	
  

	/**
	 * The current picture is always requested first, then neighbours in the order the strategy
	 * gives; the guard in downloadPreviewBitmapFromServer skips any already cached or in progress.
	 */
	private void downloadPreviewPictures(CachingStrategy cachingStrategy) {
		
		this.downloadPreviewBitmapFromServer(this.currentPictureIndex);
		
		switch (cachingStrategy) {

		case START:
			
				// With current index 5 the loop below requests 6, 7, 4, 8, 9, 3, 10 in that order.
				int prevIndex = this.currentPictureIndex - 1;
				int nextIndex = this.currentPictureIndex + 1;
				
				// every third step loads a previous picture, the others load following ones
				for (int i = 1; i < CACHING_RANDOM_LOADING_LENGTH; i++){
					if (i % 3 == 0){
						this.downloadPreviewBitmapFromServer(prevIndex--);
					}else{
						this.downloadPreviewBitmapFromServer(nextIndex++);
					}
				}
				
		// START has no break, so after its own loop it also runs the RANDOM loop below.
		default:
		case RANDOM:		
			// Alternates forward and backward: for index 5 it requests 6, 4, 7, 3, 8, 2, 9, 1.
			for (int i = 1; i < CACHING_DIRECT_LOADING_LENGTH; i++){
				this.downloadPreviewBitmapFromServer(this.currentPictureIndex + i);
				this.downloadPreviewBitmapFromServer(this.currentPictureIndex - i);			
			}
			break;
			
		case DIRECT:
			// Requests the four pictures after the current one; REVERS below requests the four
			// before it.
			for (int i = this.currentPictureIndex + 1; i < this.currentPictureIndex + CACHING_DIRECT_LOADING_LENGTH; i++){
				this.downloadPreviewBitmapFromServer(i);				
			}
			break;
			
		case REVERS:
			for (int i = this.currentPictureIndex - 1; i > this.currentPictureIndex - CACHING_REVERS_LOADING_LENGTH; i--){
				this.downloadPreviewBitmapFromServer(i);				
			}
			break;
			

		}
		
		
	}
	

	/**
	 * The folder listener callbacks other than ImageDownloaded have no work to do in the gallery.
	 */
	@Override
	public void LinksObtained(AOSTask task) {}

	@Override
	public void SearchUpdated(AOSTask task) {}

	@Override
	public void FileDownloaded(AOSTask task) {}

	@Override
	public void FolderUpdated(AOSTask task) {}
	

	public int getCurrentIndex() {
		return this.currentPictureIndex;
	}
	
	private Activity getOwnerActivity(){
		return (this.ownerActivityRef != null) ? this.ownerActivityRef.get() : null;
	}
	
	 /**
	  * Matches by identity against each container's weakly held task and returns null when none
	  * matches, including when a container's task reference has already been collected.
	  */
	 PictureContainer getPictureContainerByTask(AOSTask downloadTask){
		PictureContainer pc = null;
		for (Iterator<PictureContainer> iterator = pictureContainers.iterator(); iterator
				.hasNext();) {
			pc = iterator.next();
			if (pc.getDownloadTask() == downloadTask)
				break;
			pc = null;
		}
		
		return pc;		
	}


	@Override
	public void ImageDownloaded(AOSTask _task) {
		// Callbacks for tasks not started by this gallery find no container and are ignored.
		PictureContainer pc = this.getPictureContainerByTask(_task);
		if (pc != null){
		if (_task.error() != null) {

			// These three error types also mark the model as no longer logged in.
			if (_task.error().getType() == AOSErrorType.PARSING_ERROR || _task.error().getType() == AOSErrorType.CONNECTION_ERROR || _task.error().getType() == AOSErrorType.FORBIDDEN_CONNECTION_ERROR)
            {
                Log.w(TAG,"Logined false in ImageDownloaded");
                model.setLoggined(false);
            }
			Log.e(TAG, String.format("Loading image error - '%s'",(AppHelper.generateMessageFromError(AOSModel.getContext(), _task.error()))));

			pc.setState(ImageLoadingState.FAILED);
			Log.w("Image LOADING ERROR", pc.FileObject.getName());
		}
		else {
			// On success the task is a StorageFileFeederTask; its destination becomes the preview
			// path, which moves the container to LOADED when it is not empty.
			pc.setPreviewPicturePath(((StorageFileFeederTask)_task).getDestination());
			Log.i(TAG, "Image obtained - " + _task.getKey());
		}
		}

	}
	
	 
	/**
	 * Does its work only in the SETUPED state, so setUpFileList must succeed first; otherwise it
	 * just records the activity and screen size. A 1080x1920 screen gives maxPictureSize 1920.
	 * Returns the controller's own container vector, not a copy.
	 */
	public Vector<PictureContainer> initialize(Activity ownerActivity) {
		this.ownerActivityRef = new WeakReference<Activity>(ownerActivity);
		DeviceInfoHelper.reviewScreenProperties(ownerActivity);
		this.maxPictureSize = Math.max(DeviceInfoHelper.getScreenWidth(), DeviceInfoHelper.getScreenHeight());
		
		if (this.controllerState == ControllerState.SETUPED){
			
			if (this.pictureContainers != null && this.pictureContainers.size() > 0){
				
				for (PictureContainer pd : pictureContainers) {
					
					// A preview already cached at screen size is used directly and so will not be
					// downloaded again.
					String previewPicturePath = model.getFileFromCache(pd.FileObject, Math.max(DeviceInfoHelper.getScreenWidth(), DeviceInfoHelper.getScreenHeight()), 
																				  Math.max(DeviceInfoHelper.getScreenWidth(), DeviceInfoHelper.getScreenHeight()), 
																				  "fit",false);
					if (previewPicturePath == null){
						// Pinned files that exist locally fall back to their local copy, whose
						// path is the pinned root, then the local path, then the local name,
						// joined without separators.
						if (pd.FileObject instanceof AOSPinnedFile && model.isExist(model.getPinnedBrowserController(), pd.FileObject)){
							AOSPinnedFile pinnedFile = (AOSPinnedFile) pd.FileObject;
								previewPicturePath = new StringBuilder(String.valueOf(model.getPinnedPath())).append(pinnedFile.getLocalPath())
										.append(pinnedFile.getLocalName()).toString();
						}
					}
					
					pd.setPreviewPicturePath(previewPicturePath);
				}

				
				// INITIALIZED is reached only with at least one container, while the folder
				// listener is registered in any case once SETUPED.
				this.setControllerState(ControllerState.INITIALIZED);
			}
			//register folder listeners
			model.addFolderListener(this);						
		}
		
		
		return this.pictureContainers;
	}


	protected void setControllerState(ControllerState newState) {
		this.controllerState = newState;		
	
	}

	
	public void setPictureContainerStateListener(
			PictureContainerStateListener pictureContainerStateListener) {
		
		this.pictureContainerStateListener = pictureContainerStateListener;
			
	}
	
	
	/**
	 * @return true if setup success otherwise false
	 */
	public boolean setUpFileList(List<FileListAdapter.SelectedItem> fileList, AOSFilesystemObject currentFile) {
			
			// Clears any previous list, downloads and listener registration first, so a false
			// return leaves the controller EMPTY.
			deinitialize();
			if (fileList != null && fileList.size() > 0){
				
				for (FileListAdapter.SelectedItem item : fileList) {
					// Keeps only regular, non-virtual files with a picture name, and pinned files
					// only when their status is present.
					if (!(item.item instanceof AOSVirtualFile)){
						if (item.item instanceof AOSRegularFile){
	 
							if (!(item.item instanceof AOSPinnedFile) || ((AOSPinnedFile) item.item).getStatus().equals("present")){
								if (FileUtilities.isFilePicture(item.item.getName())){
									// The current file is matched by reference; its position is
									// the container count before it is added, that is, its index
									// among the kept pictures.
									if (item.item == currentFile){
										this.currentPictureIndex = pictureContainers.size();
									}
									PictureContainer pd = new PictureContainer((AOSRegularFile) item.item);
									this.pictureContainers.add(pd);
								}
							}
	
						}
					}
				}
				if (pictureContainers.size() == 0)
					return false;
				// When currentFile was not among the kept pictures, the gallery opens at the first
				// one.
				if (this.currentPictureIndex < 0){
					this.currentPictureIndex = 0;
					Log.w(TAG, "currentPictureIndex did not detect");
				}			
				this.setControllerState(ControllerState.SETUPED);			
				return true;
			}
		
		return false;
		
	}
	
	 public enum ImageLoadingState{
	    	NOT_STARTED,
	    	LOADING,
	    	LOADED,
	    	FAILED
	    };
	    
	    public enum ImageFailedType{
	    	CONNETION_ERROR,
	    	IMAGE_BROKEN
	    };
	    
	    
	    /**
	     * Holds one picture's file and preview; a non-null path marks it cached, while the decoded
	     * bitmap is held softly and can be rebuilt from the path.
	     */
	    public class PictureContainer{
	    	public final AOSRegularFile FileObject;
	    	private SoftReference<Bitmap> previewPictureBitmapRef;
	    	private String previewPicturePath;
	    	private ImageLoadingState state = ImageLoadingState.NOT_STARTED;
	    	private WeakReference<AOSTask> downloadTaskRef;
	    	/**
	    	 * Stays CONNETION_ERROR unless decoding yields no bitmap.
	    	 */
	    	private ImageFailedType failedType = ImageFailedType.CONNETION_ERROR;
	    	
	    	public PictureContainer(AOSRegularFile fileObject){
	    		if (fileObject == null)
	    			throw new InvalidParameterException("fileObject parameter cannot be null");
	    		this.FileObject = fileObject;	    		       		
	    	}
	    	
	    	/**
	    	 * The state returns to NOT_STARTED only when a live bitmap was recycled, and that
	    	 * change is not sent to the listener; a soft reference already cleared leaves
	    	 * everything as it was.
	    	 */
	    	public void clearBitmap(){
	    		if (this.previewPictureBitmapRef != null){
	    			Bitmap previewPictureBitmap = this.previewPictureBitmapRef.get();
	    			if (previewPictureBitmap != null){
		    			previewPictureBitmap.recycle();
		    			this.previewPictureBitmapRef.clear();
		    			this.previewPictureBitmapRef = null;
		    			this.state = ImageLoadingState.NOT_STARTED;
	    			}
	    		}
	    	}
	    	
	    	public void setDownloadTask(AOSTask task){
	    		this.downloadTaskRef = new WeakReference<AOSTask>(task);
	    	}
	    	
	    	public AOSTask getDownloadTask(){
	    		return (this.downloadTaskRef != null) ? this.downloadTaskRef.get() : null;	    		
	    	}
	    	
	    	/**
	    	 * Reuses the softly held bitmap if the runtime has not reclaimed it, otherwise decodes
	    	 * again from previewPicturePath and holds the new one softly; returns null when
	    	 * decoding fails.
	    	 */
	    	public Bitmap getPreviewBitmap(boolean rotate){
	    		
	    		Log.i(TAG, "getPreviewBitmap(" + previewPicturePath + ")");
	    		
	    		Bitmap previewPictureBitmap = null;
	    		if (this.previewPictureBitmapRef != null)
	    			previewPictureBitmap = previewPictureBitmapRef.get();
	    			    			
	    		if (previewPictureBitmap == null)
	    		{
	    			previewPictureBitmap = loadBitmapFromFile(previewPicturePath, rotate);
	    			if (previewPictureBitmap != null)
	    			{
	    				previewPictureBitmapRef = new SoftReference<Bitmap>(previewPictureBitmap);
	    			}
	    			else
	    			{
	    				Log.e(TAG, String.format("Image '%s' not loaded", previewPicturePath));
	    			}
	    		}
	    		
	    		return previewPictureBitmap;
	    	}
	    	
	    	public ImageLoadingState getState(){
	    		return this.state;	    		
	    	}

			public boolean isCached() {
				return (this.previewPicturePath != null);
			}
	    	
			public Bitmap loadBitmapFromFile(String filePath, boolean rotate) {
				
				Log.i(TAG, "getPreviewBitmap(" + filePath + ")");
				
				// A null or empty path returns null without touching the state. A null decode
				// marks the picture broken and FAILED; OutOfMemoryError only logs and requests
				// garbage collection, leaving the state unchanged, while any other exception sets
				// FAILED.
				if (!TextUtils.isEmpty(filePath))
		    		try {
						Bitmap bmp = BitmapHelper.LoadImageFromFile(filePath, maxPictureSize, rotate);
						if (bmp == null){
							this.setFailedType(ImageFailedType.IMAGE_BROKEN);	
							setState(ImageLoadingState.FAILED);
							Log.w(TAG, String.format("WRONG decoding (bmp == null): '%s'", filePath));
						}
						
						return bmp;
					} catch (OutOfMemoryError e) {
						Log.e(TAG, String.format("OutOfMemoryError : '%s'", filePath));
						System.gc();						
					}
					catch (Exception e) {
						Log.e(TAG, String.format("Error loading bitmap file: '%s'", filePath));
						setState(ImageLoadingState.FAILED);
					}
				
					return null;
			}

			private void notifyStateChanged() {
				if (pictureContainerStateListener != null)
					pictureContainerStateListener.OnStateChanged(this);			
			}
	    	
	    	
	    	/**
	    	 * A null or empty path clears the cached mark but leaves the state as it was.
	    	 */
	    	public void setPreviewPicturePath(String newPath){
	    		this.previewPicturePath = newPath;
	    		
	    		if (!TextUtils.isEmpty(newPath)){
    				setState(ImageLoadingState.LOADED);
	    		}
			}
	    	
	    	private void setFailedType(ImageFailedType failedType) {
				this.failedType = failedType;				
			}
	    	
	    	public ImageFailedType getFailedType(){
	    		return this.failedType;
	    	}
	    	
	    	/**
	    	 * The listener hears only real changes; setting the same state again sends nothing.
	    	 */
	    	private void setState(ImageLoadingState newState){
	    		if (newState != this.state){
	    			this.state = newState;
	    			this.notifyStateChanged();
	    		}
	    	}
	    	
	    	public Object getFileName(){
	    		return (this.FileObject != null) ? this.FileObject.getName() : null;
	    	}
	    	
	    }

		/**
		 * Preloading runs only in the INITIALIZED state; before that the index is just stored, and
		 * it is not range-checked here.
		 */
		public void setCurrentIndex(int currentIndex) {
			Log.i(TAG, String.format("Current index changed to - %d", currentIndex));
			this.currentPictureIndex = currentIndex;
			
			if (this.controllerState == ControllerState.INITIALIZED){
				CachingStrategy cachingStrategy = this.detectCachingStrategy();
				this.downloadPreviewPictures(cachingStrategy);
			}
			
		}
		
		/**
		 * Requires a valid current index, since Vector.get throws for -1 or an index past the end.
		 */
		public AOSRegularFile getCurrentFileObject(){
			return this.pictureContainers.get(currentPictureIndex).FileObject;
		}
		
		public FileBrowserController getCurrentFileBrowserController(){
			return model.getCurrentFileBrowserController();
			
		}
		
		/**
		 * Sends the current file to the active file browser controller, or to the model when there
		 * is none, and returns it.
		 */
		public AOSRegularFile setCurrentSelectedItemForFileBrowser() {
			 AOSRegularFile res = this.getCurrentFileObject();
			 if (this.getCurrentFileBrowserController() != null)
				 this.getCurrentFileBrowserController().setSelectedItem(res);
			 else
				 model.setSelectedItem(res);

			 return res;
		}

		/**
		 * The file is removed from the browser's list and the history saved; when deleteFromServer
		 * is true it is also made the selected item and the browser is unpinned if pinned. The
		 * container is removed even without a browser controller, and currentPictureIndex itself
		 * is not changed.
		 */
		public void deleteCurrent(boolean deleteFromServer) {
			if (currentPictureIndex >= 0){
				FileBrowserController fbc = this.getCurrentFileBrowserController();
				if (fbc != null){
						fbc.deleteOnlyFromList(this.getCurrentFileObject());
						if (deleteFromServer){
							this.setCurrentSelectedItemForFileBrowser();
							if (fbc.isPinned())
								fbc.UnPin();
						}
					fbc.saveHistory();
				}
				else {
					Log.e(TAG, "No fileBrowserController!!!!!");              
				}
						
				PictureContainer pc = this.pictureContainers.get(currentPictureIndex);
				pc.clearBitmap();
				this.pictureContainers.remove(currentPictureIndex);
			}else {
				Log.e(TAG, "Cant delete image - wron current picture index! ");
			}

		}


			
		/**
		 * EMPTY until setUpFileList succeeds, SETUPED until initialize finds containers, then
		 * INITIALIZED, the only state in which preloading runs.
		 */
		private enum ControllerState{
			EMPTY,
			SETUPED,
			INITIALIZED
		}


		public int getItemsCount() {
			return pictureContainers.size();
		}


		/**
		 * Receives a container whenever setState changes its load state.
		 */
		public static interface PictureContainerStateListener{
			public void OnStateChanged(PictureContainer pictureContainer);

		}







}
