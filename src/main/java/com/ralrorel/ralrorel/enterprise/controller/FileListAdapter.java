/*
 * Backs an Android list or grid of files and folders: each entry wraps a filesystem object with
 * its selection, thumbnail, transparency and download flags, and getView turns one entry into a
 * row or tile. bindData first gets a view from initializeView, which picks the list or grid layout
 * and stores the matching element sizes in uiElementInfo; it then fills the name, size, a
 * relative-time or progress description, the pin mark, the icon or thumbnail and the checkbox. The
 * mode comes from getListMode, which forces list mode while the controller is searching. The
 * static extension arrays are loaded by the constructor and read by getIconForFile and isPicture.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.helpers.BitmapsCache;
import android.util.Log;
import com.ralrorel.ralrorel.enterprise.helpers.TabletUIHelper;
import com.lanlenex.enterprise.AOSFilesystemObject;
import com.lanlenex.enterprise.AOSFolder;
import com.lanlenex.enterprise.AOSRegularFile;
import com.lanlenex.enterprise.AOSSearchFile;
import com.lanlenex.enterprise.ApiHelper;
import com.lanlenex.enterprise.FileUtilities;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class FileListAdapter extends BaseAdapter {
    private static final String TAG = "FileListAdapter";
    private static final String CAMERA_ROLL_CODE_NAME = "CameraRoll";
    private static final String FOLDER_CODE_NAME = "Folder";
    /**
     * Loaded from resources by each adapter constructor, so they stay null until an adapter has
     * been built; the static isPicture then returns false for every name.
     */
    public static String[] audio_extensions;
    public static String[] video_extensions;
    private static String[] web_extensions;
    public static String[] image_extensions;
    private final LayoutInflater inflater;
    private final int listResource;
    private final int gridResource;
    public static final int LIST_MODE = 0;
    public static final int THUMB_MODE = 1;
    /**
     * Shared backing list, held by reference rather than copied, so changes made by the caller and
     * by this adapter affect each other; positions passed to getView index straight into it.
     */
    private final List<SelectedItem> data;
    /**
     * When set, the first case-insensitive occurrence of this text in a search result's name is
     * highlighted in list mode.
     */
    private String searchText;
    private BackgroundColorSpan searchHighlightBackground = new BackgroundColorSpan(0xFAC0C0FE);
    /**
     * Requested display mode; read through getListMode, which overrides it during search.
     */
    private int _listMode = FileListAdapter.LIST_MODE;
    Context context;
    private AOSModel model = null;
    FileBrowserController controller = null;
    /**
     * Sizes for the current mode, rewritten by every initializeView call and read later in the
     * same bind for the thumbnail background, so it always reflects the most recently bound view.
     */
    private TabletUIHelper.UIElementInfo uiElementInfo;
    /**
     * In multiselection mode checkboxes are shown, and folders are dimmed and cannot be checked.
     */
    private boolean MultiselectionMode = false;
    /**
     * When false, bindData skips the pinned lookup, so no favorite mark is shown.
     */
    private boolean showFavorites = true;

    /**
     * The controller must be non-null for binding, because getListMode and the folder branches
     * call it without a check.
     */
    public FileListAdapter(final Context context, final int listResource, final int gridResource, final List<SelectedItem> data,
                           FileBrowserController controller) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listResource = listResource;
        this.gridResource = gridResource;
        this.data = data;
        this.context = context;
        this.model = AOSModel.getInstance();
        this.controller = controller;

        // Extension arrays are static, so a new adapter replaces whatever an earlier adapter
        // loaded.
        Resources resources = context.getResources();
        if (resources != null) {
            audio_extensions = resources.getStringArray(R.array.audio);
            video_extensions = resources.getStringArray(R.array.video);
            web_extensions = resources.getStringArray(R.array.web);
            image_extensions = resources.getStringArray(R.array.image);
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position).item;
    }

    /**
     * Matches by name and by kind, so a regular file and a folder with the same name are not
     * treated as the same entry; any object that is neither regular file nor folder never matches.
     */
    public boolean contains(AOSFilesystemObject _item) {

        for (SelectedItem item : data) {
            if (item.item.getName().equals(_item.getName())) {
                if ((item.item instanceof AOSRegularFile
                        && _item instanceof AOSRegularFile) || (item.item instanceof AOSFolder
                        && _item instanceof AOSFolder)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same name-and-kind rule as contains, but returns the wrapper so the caller can read or
     * change its flags; returns null when nothing matches.
     */
    public SelectedItem getItem(AOSFilesystemObject _item) {

        for (SelectedItem item : data) {
            if (item.item.getName().equals(_item.getName())) {
                if ((item.item instanceof AOSRegularFile
                        && _item instanceof AOSRegularFile) || (item.item instanceof AOSFolder
                        && _item instanceof AOSFolder)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Uses equals on the wrapped object, unlike the name-based lookups above.
     */
    public boolean deleteItem(AOSFilesystemObject _item) {
        for (SelectedItem item : data) {
            if (item.item.equals(_item)) {
                // Returning straight after the removal is what keeps the for-each loop from
                // advancing over a modified list, which would throw
                // ConcurrentModificationException.
                return data.remove(item);
            }
        }
        return false;
    }

    /**
     * Removes only the first regular file with this name; folders with the same name are left
     * alone.
     */
    public boolean deleteFile(String fileName) {
        for (SelectedItem item : data) {
            if ((item.item instanceof AOSRegularFile)
                    && fileName.equals(item.item.getName())) {
                return data.remove(item);
            }
        }
        return false;
    }

    public boolean isSelected(int position) {
        return data.get(position).selected;
    }

    public void setSelected(int position, boolean _selected) {
        data.get(position).selected = _selected;
    }

    /**
     * Logs how many milliseconds each bind takes.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        long t = System.currentTimeMillis();
        View view = bindData(convertView, position, parent);
        Log.i("getView", String.valueOf(System.currentTimeMillis() - t));
        return view;
    }

    public void setListMode(int value) {
        _listMode = value;
    }

    public int getListMode() {
        // In search mode always use the list view, whatever mode was set
        if (controller.isSearchMode()) {
            return LIST_MODE;
        } else {
            return _listMode;
        }
    }

    /**
     * Returns the incoming view unchanged when the position holds null or the lookup throws, for
     * example an index past the end of a list that shrank.
     */
    public View bindData(View _view, int position, ViewGroup parent) {
        View view = null;
        AOSFilesystemObject item;
        try {
            if (data.get(position) != null) {
                item = data.get(position).item;
            } else {
                return _view;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return _view;
        }

        // Must run before any holder field is read: it may inflate a new layout and also sets
        // uiElementInfo, which the thumbnail branch below depends on.
        view = initializeView(_view, parent);
        final ViewHolder holder = (ViewHolder) view.getTag();

        // The grid layout may have no size field, in which case findViewById left this null.
        if (holder.sizeText != null) {
            if (item instanceof AOSRegularFile) {
                holder.sizeText.setVisibility(View.VISIBLE);
                holder.sizeText.setText(FileUtilities.formatFileSize(context, ((AOSRegularFile) item).getSize()));
            } else {
                holder.sizeText.setVisibility(View.GONE);
            }
        }

        TextView nameText = holder.nameText;
        ImageView image = holder.image;
        ImageView favoriteImage = holder.favoriteImage;

        nameText.setVisibility(View.VISIBLE);
        nameText.setText(item.getName());

        // The controller's pinned state is preferred, and the shared model is only consulted when
        // there is no controller.
        boolean isPinned = false;
        if (controller != null && showFavorites) {
            isPinned = controller.isPinned(item);
        } else if (model != null && showFavorites) {
            isPinned = model.isPinned(item);
        }

        // Set text for details view
        if (getListMode() == LIST_MODE) {
            TextView descriptionText = holder.descriptionText;
            descriptionText.setVisibility(View.VISIBLE);
            // Search results are matched first, so a search folder takes the search branch and not
            // the plain folder branch below.
            if ((item.getType() == AOSFilesystemObject.SEARCH_FILE
                    || item.getType() == AOSFilesystemObject.SEARCH_FOLDER)
                    && searchText != null) {
                String str = nameText.getText().toString();
                // Both sides are lowercased so the match ignores case; for a name "Budget.xls" and
                // search text "get", start is 3 and the span covers characters 3 to 6.
                int start = str.toLowerCase().indexOf(searchText.toLowerCase());
                if (start >= 0) {
                    // Setting the text as SPANNABLE makes getText return a Spannable that the
                    // highlight span can be attached to.
                    nameText.setText(str, TextView.BufferType.SPANNABLE);
                    Spannable wordToSpan = (Spannable) nameText.getText();
                    wordToSpan.setSpan(searchHighlightBackground,
                                       start,
                                       start + searchText.length(),
                                       Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameText.setText(wordToSpan);
                } else {
                    Log.w(TAG,
                          String.format("Search result '%s' doesn't contain searchText - '%s'", str, searchText));
                }
                // Search files get the file description and anything else is cast to a folder, so
                // non-file search results must be folders.
                if (item instanceof AOSSearchFile) {
                    descriptionText.setText(getFileDescription((AOSRegularFile) item));
                } else {
                    if (controller.drawAsPhotoSyncFolder((AOSFolder) item))
                        descriptionText.setText(context.getString(R.string.synchronizing3dot));
                    else
                        descriptionText.setText(getFolderDescription((AOSFolder) item));
                }
            } else if (item.getType() == AOSFilesystemObject.VIRTUAL_FOLDER) {
                descriptionText.setText(context.getResources().getString(R.string.creating));
            } else if (item.isFolder()) {
                if (controller.drawAsPhotoSyncFolder((AOSFolder) item))
                    descriptionText.setText(context.getString(R.string.synchronizing3dot));
                else
                    descriptionText.setText(getFolderDescription((AOSFolder) item));
            } else if (item.getType() == AOSFilesystemObject.VIRTUAL_FILE) {
                // Upload progress is a percentage: above zero shows progress, exactly 100 shows
                // the saving message, 0 shows the queued message.
                AOSVirtualFile file = (AOSVirtualFile) item;
                if (file.getProgress() > 0) {
                    if (file.getProgress() == 100) {
                        descriptionText.setText(context.getResources().getString(R.string.file_saving));
                    } else {
                        descriptionText.setText(String.format(context.getResources()
                                                                      .getString(R.string.uploading_progress),
                                                              file.getProgress()));
                    }
                } else {
                    descriptionText
                            .setText(context.getResources().getString(R.string.to_be_uploaded));
                } 
                // Checked after the progress branches so an error status overrides whatever
                // progress text was set.
                if (file.getStatus() == AOSVirtualFile.ERROR) {
                    descriptionText.setText(context.getResources().getString(R.string.error_will_retry));
                }
            } else if ((item.getType() == AOSFilesystemObject.PINNED_FILE)
                    && (data.get(position).downloading)) {

                // Reached only for pinned files whose wrapper is flagged downloading; a pinned
                // file without that flag falls through to the plain file description below.
                AOSPinnedFile file = (AOSPinnedFile) item;
                if (file.getDownloadStatus() == AOSPinnedFile.DOWNLOAD_STATUS_TO_BE_DOWNLOADED) {
                    descriptionText.setText(context.getResources().getString(R.string.to_be_downloaded));

                } else if (file.getDownloadStatus() == AOSPinnedFile.DOWNLOAD_STATUS_IN_PROGRESS) {

                    int progress = 0;

                    // With no task the progress stays 0, which shows the to-be-downloaded text
                    // instead of a percentage.
                    if (file.getTask() != null) {
                        // An empty or unknown size counts as fully downloaded and also avoids
                        // dividing by zero.
                        if (file.getSize() <= 0)
                            progress = 100;
                        else {
                            // The 100L keeps the multiplication in long arithmetic so large byte
                            // counts do not overflow; 250 bytes of a 1000-byte file gives (100 ×
                            // 250) / 1000 = 25.
                            progress = (int) ((100L * file.getTask().progress()) / file.getSize());
                        }

                        // Clamped because the task's byte count can exceed the recorded size.
                        if (progress > 100) {
                            progress = 100;
                        }
                    }
                    Log.i(TAG, "Adapter progress " + progress);
                    if (progress > 0) {
                        descriptionText.setText(String.format(context.getResources()
                                                                      .getString(R.string.downloading_progress),
                                                              progress));
                    } else {
                        descriptionText
                                .setText(context.getResources().getString(R.string.to_be_downloaded));
                    }
                }

                else if (file.getDownloadStatus() == AOSPinnedFile.DOWNLOAD_STATUS_ERROR) {
                    descriptionText.setText(context.getResources().getString(R.string.error_will_retry));
                }

                else if (file.getDownloadStatus() == AOSPinnedFile.DOWNLOAD_STATUS_FINISHED) {
                    descriptionText.setText(getFileDescription((AOSRegularFile) item));
                }

                else {
                    descriptionText.setText(context.getResources().getString(R.string.downloading));
                }

            } else if (!item.isFolder()) {
                // Every remaining non-folder, including pinned files not marked downloading, is
                // cast to a regular file for its description.
                descriptionText.setText(getFileDescription((AOSRegularFile) item));
            }

        }

        // The spinner shows for items still being created or uploaded, and for pinned files
        // currently marked downloading.
        boolean showInProgressIcon = ((item instanceof AOSVirtualFile || item instanceof AOSVirtualFolder)
                || (item.getType() == AOSFilesystemObject.PINNED_FILE
                && data.get(position).downloading));

        // Recycled views may carry the previous item's pin mark, so visibility is set explicitly
        // on every bind.
        favoriteImage.setVisibility(View.GONE);
        if (isPinned) {
            favoriteImage.setVisibility(View.VISIBLE);
        } else {
            favoriteImage.setVisibility(View.GONE);
        }

        // Reset image view for thumb pictures
        holder.thumbPictureImageView.setVisibility(View.GONE);

        // set icon
        if (item.isFolder()) {
            // The special camera-roll constant is passed instead of the folder name so
            // getIconForFile picks the camera-roll icon rather than matching by extension.
            if (controller.drawAsPhotoSyncFolder((AOSFolder) item)) {
                image.setImageBitmap(getIconForFile(CAMERA_ROLL_CODE_NAME));
            } else {
                image.setImageBitmap(getIconForFile(FOLDER_CODE_NAME));
            }
            if (!showInProgressIcon && item.getType() == AOSFilesystemObject.FOLDER) {
                AOSFolder folder = (AOSFolder) item;
                model.getCurrentFileBrowserController();
            }
        } else {

            // A decoded thumbnail replaces the type icon: the icon slot gets the mode's thumbnail
            // background, and the thumbnail itself is shown on top only for picture names.
            Bitmap thumbPicture = data.get(position).thumb;
            if (thumbPicture != null) {
                image.setImageDrawable(uiElementInfo.getThumbPictureBackgroundDrawable());
                // Show thumb picture image only for pictures
                if (!item.isFolder() && FileUtilities.isFilePicture(item.getName())) {
                    // The thumbnail view was hidden above, so non-picture items with a thumbnail
                    // show just the background.
                    holder.thumbPictureImageView.setVisibility(View.VISIBLE);
                    holder.thumbPictureImageView.setImageBitmap(thumbPicture);
                }
            } else {
                image.setImageBitmap(getIconForFile(item.getName()));
            }
        }

        // 127 is about half of the full 255 opacity, dimming items marked transparent.
        if (data.get(position).transparent) {
            image.setAlpha(127);
        } else {
            image.setAlpha(255);
        }
        CheckBox selectionCheckBox = holder.selectionCheckBox;
        // Checked state is applied before visibility so a recycled view never shows a stale check
        // even when it later becomes visible.
        selectionCheckBox.setChecked(data.get(position).selected);
        if (MultiselectionMode) {
            selectionCheckBox.setVisibility(View.VISIBLE);
            selectionCheckBox.setEnabled(true);
            // Folders are dimmed and locked while multiselecting, overriding the transparency
            // alpha set just above.
            if (item instanceof AOSFolder) {
                image.setAlpha(127);
                selectionCheckBox.setEnabled(false);
            }
        } else {
            selectionCheckBox.setVisibility(View.GONE);
            selectionCheckBox.setEnabled(true);
        }

        // Only layouts that contain a progress image have this field set.
        if (holder.inProgressImage != null) {

            if (showInProgressIcon) {
                holder.inProgressImage.setVisibility(View.VISIBLE);
            } else {
                holder.inProgressImage.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Reuses the given view only if its holder was built for the same layout resource; after a
     * list/grid switch the old view is discarded and a new one is inflated.
     */
    private View initializeView(View _view, ViewGroup parent) {
        final View view;
        ViewHolder holder;
        int mode;
        // uiElementInfo is set before the reuse check so the caller sees sizes for the current
        // mode even when a recycled view is returned early.
        TabletUIHelper.UIInfo info = model.getUIHelper().getUIInfo();
        if (getListMode() == THUMB_MODE) {
            mode = gridResource;
            uiElementInfo = info.getThumbElementInfo();
        } else {
            mode = listResource;
            uiElementInfo = info.getListElementInfo();
        }

        if (_view == null) {
            view = inflater.inflate(mode, parent, false);

        } else {

            holder = (ViewHolder) _view.getTag();
            // A view reused in the same mode keeps the sizes it got when it was inflated, so the
            // sizing below runs only for newly inflated views.
            if (holder.holderResourceId == mode) {
                return _view;
            } else {
                Log.i(TAG, "View is old - recreateView");
                view = inflater.inflate(mode, parent, false);
                // The old holder is cleared so it no longer matches any layout and drops its
                // references to the discarded child views.
                holder.clear();
            }
        }

        // The holder remembers which layout it was built from; that id is what the reuse check
        // above compares.
        holder = new ViewHolder(mode);
        view.setTag(holder);

        // The row height includes the gutter above and below the element: an element height of 80
        // px with an 8 px gutter gives 80 + 2 × 8 = 96 px.
        android.widget.AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, uiElementInfo.getElementHeight()
                + uiElementInfo.getGutter()
                * 2);
        view.setLayoutParams(lp);
        view.setPadding(0, 0, 0, 0);

        holder.nameText = (TextView) view.findViewById(R.id.nameTextView);
        holder.sizeText = (TextView) view.findViewById(R.id.sizeTextView);
        holder.descriptionText = (TextView) view.findViewById(R.id.descriptionTextView);
        holder.image = (ImageView) view.findViewById(R.id.fileImageView);
        holder.favoriteImage = (ImageView) view.findViewById(R.id.favoriteImageView);
        holder.inProgressImage = (ImageView) view.findViewById(R.id.inProgressImageView);
        holder.thumbPictureImageView = (ImageView) view.findViewById(R.id.thumbPictureImageView);
        holder.selectionCheckBox = (CheckBox) view.findViewById(R.id.selectionCheckBox);

        // Set params for UIElements
        holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, info.getTitleFontSize());
        if (holder.sizeText != null) {
            holder.sizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, info.getTextFontSize());
        }
        if (holder.descriptionText != null) {
            holder.descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, info.getTextFontSize());
        }

        // The item holder gets the gutter as its margin on every side; in grid mode its width is
        // fixed to the element width, in list mode it fills the row.
        LinearLayout item_holder = (LinearLayout) view.findViewById(R.id.item_holder);
        if (item_holder != null) {
            FrameLayout.LayoutParams linearParams;
            int width = FrameLayout.LayoutParams.MATCH_PARENT;
            if (getListMode() == THUMB_MODE) {
                width = uiElementInfo.getElementWidth();
            }
            linearParams = (FrameLayout.LayoutParams) item_holder.getLayoutParams();
            linearParams.width = width;
            linearParams.setMargins(uiElementInfo.getGutter(),
                                    uiElementInfo.getGutter(),
                                    uiElementInfo.getGutter(),
                                    uiElementInfo.getGutter());
            item_holder.setLayoutParams(linearParams);
        }

        // Size thumbPictureView by the thumb photo size
        FrameLayout.LayoutParams linearParams;
        // The thumbnail view is made square, both sides set to the mode's thumbnail photo size.
        if (holder.thumbPictureImageView != null) {
            linearParams = (FrameLayout.LayoutParams) holder.thumbPictureImageView.getLayoutParams();
            linearParams.width = uiElementInfo.getThumbPhotoSize();
            linearParams.height = uiElementInfo.getThumbPhotoSize();
            holder.thumbPictureImageView.setLayoutParams(linearParams);
        }

        // In grid mode make the thumb picture panel as high as the element is wide
        if (getListMode() == THUMB_MODE) {
            // Setting the panel height to the element width keeps grid tiles square.
            FrameLayout thumbPicturePanel = (FrameLayout) view.findViewById(R.id.thumbPicturePanel);
            if (thumbPicturePanel != null) {
                ViewGroup.LayoutParams params = thumbPicturePanel.getLayoutParams();
                params.height = uiElementInfo.getElementWidth();
                thumbPicturePanel.setLayoutParams(params);
            }
        }

        return view;
    }

    /**
     * Builds "last update" plus a relative time in the largest fitting unit, with a whole-number
     * count; items changed more than 30 days ago get a full local date and time instead.
     */
    private CharSequence getFolderDescription(AOSFolder f) {
        StringBuilder descBuilder = new StringBuilder();
        descBuilder.append(context.getString(R.string.last_update));
        descBuilder.append(" ");
        Date now = new Date();
        java.util.Date localModifiedDate = ApiHelper.convertGreenwichToLocal(f.getModifiedDateTime());
        // Compares with the modified time converted from Greenwich to local time; a negative
        // interval, meaning a time in the future, lands in "just now".
        long intervalInSeconds = (now.getTime() - localModifiedDate.getTime()) / 1000;
        // Five seconds or less reads "just now".
        if (intervalInSeconds > 5) {
            int quantityResourceValue;

            // Units are checked from largest down with integer division: 7 300 s is over 3 600, so
            // it becomes 7 300 / 3 600 = 2 and uses the hours plural.
            if (intervalInSeconds > 86400) {
                intervalInSeconds /= 86400;
                quantityResourceValue = R.plurals.numberOfDays;
            } else if (intervalInSeconds > 3600) {
                intervalInSeconds /= 3600;
                quantityResourceValue = R.plurals.numberOfHours;
            } else if (intervalInSeconds > 60) {
                intervalInSeconds /= 60;
                quantityResourceValue = R.plurals.numberOfMinutes;
            } else {
                quantityResourceValue = R.plurals.numberOfSeconds;
            }

            descBuilder.append(context.getResources().getQuantityString(quantityResourceValue,
                                                                        (int) intervalInSeconds,
                                                                        (int) intervalInSeconds));
        } else {
            descBuilder.append(context.getString(R.string.just_now));
        }
        // 2 592 000 s is 30 days; this check uses the unconverted modified time, while the date
        // shown is the converted local one.
        return 2592000 < (now.getTime() - f.getModifiedDateTime().getTime())
                / 1000
                ? String.format("%s %s",
                                DateFormat.getLongDateFormat(context).format(localModifiedDate),
                                DateFormat.getTimeFormat(context).format(localModifiedDate))
                : descBuilder.toString();
    }

    /**
     * Same relative-time rules as getFolderDescription; a file modified 90 s ago reads as 1
     * minute, because 90 / 60 = 1.
     */
    private CharSequence getFileDescription(AOSRegularFile f) {
        StringBuilder descBuilder = new StringBuilder();
        descBuilder.append(context.getString(R.string.last_update));
        descBuilder.append(" ");
        Date now = new Date();
        java.util.Date localModifiedDate = ApiHelper.convertGreenwichToLocal(f.getModifiedDateTime());
        long intervalInSeconds = (now.getTime() - localModifiedDate.getTime()) / 1000;
        if (intervalInSeconds > 5) {
            int quantityResourceValue;

            if (intervalInSeconds > 86400) {
                intervalInSeconds /= 86400;
                quantityResourceValue = R.plurals.numberOfDays;
            } else if (intervalInSeconds > 3600) {
                intervalInSeconds /= 3600;
                quantityResourceValue = R.plurals.numberOfHours;
            } else if (intervalInSeconds > 60) {
                intervalInSeconds /= 60;
                quantityResourceValue = R.plurals.numberOfMinutes;
            } else {
                quantityResourceValue = R.plurals.numberOfSeconds;
            }

            descBuilder.append(context.getResources().getQuantityString(quantityResourceValue,
                                                                        (int) intervalInSeconds,
                                                                        (int) intervalInSeconds));
        } else {
            descBuilder.append(context.getString(R.string.just_now));
        }
        // Beyond 30 days the date text here starts with a space, unlike the folder description.
        return 2592000 < (now.getTime() - f.getModifiedDateTime().getTime())
                / 1000
                ? String.format(" %s %s",
                                DateFormat.getLongDateFormat(context).format(localModifiedDate),
                                DateFormat.getTimeFormat(context).format(localModifiedDate))
                : String.format("%s", descBuilder.toString());
    }

    /**
     * Maps a name to an icon type and asks the bitmap cache for that type at the current mode's
     * icon size, so list and grid icons are cached apart.
     */
    public Bitmap getIconForFile(String _name) {
        int size = model.getUIHelper()
                .getIconSize(getListMode() == THUMB_MODE
                                     ? TabletUIHelper.GridMode.THUMB
                                     : TabletUIHelper.GridMode.LIST);
        // Names that are null or match no rule use the "unknown" icon.
        String name = "unknown";

        if (_name != null) {
            // Compared by reference, so only the two constants themselves select the camera-roll
            // or folder icons; a user file with that same text as its name goes through the
            // extension checks.
            if (_name == CAMERA_ROLL_CODE_NAME) {
                name = "cameraroll";
            } else if (_name == FOLDER_CODE_NAME) {
                name = "folder";
            } else {
                // Rules run in order and the first match wins: Office types and PDF, then the
                // audio, video, web and image resource arrays, then the plain-text, RTF and pages
                // types.
                String lowerName = _name.toLowerCase();

                if (lowerName.endsWith(".doc") || lowerName.endsWith(".docx")) {
                    name = "word";
                } else if (lowerName.endsWith(".xls") || lowerName.endsWith(".xlsx")) {
                    name = "excel";
                } else if (lowerName.endsWith(".ppt") || lowerName.endsWith(".pptx")) {
                    name = "powerpoint";
                } else if (lowerName.endsWith(".pdf")) {
                    name = "pdf";
                } else if (hasExtension(lowerName, audio_extensions)) {
                    name = "audio";
                } else if (hasExtension(lowerName, video_extensions)) {
                    name = "video";
                } else if (hasExtension(lowerName, web_extensions)) {
                    name = "web";
                } else if (hasExtension(lowerName, image_extensions)) {
                    name = "picture";
                } else if (lowerName.endsWith(".txt")) {
                    name = "txt";
                } else if (lowerName.endsWith(".rtf")) {
                    name = "rtf";
                } else if (lowerName.endsWith(".pages")) {
                    name = "iwork";
                }
            }
        }

        // The cache key joins type and size, for example "pdf_64" for "Report.PDF" at a size of
        // 64; the drawable id is passed to the cache with the key.
        return BitmapsCache.getInstance().getBitmap(context, name + "_" + size, R.drawable.unknown_48);
    }

    /**
     * Returns false for a null array, for example before any adapter has loaded the resources.
     */
    private static boolean hasExtension(String fileName, String[] array) {
        boolean result = false;

        if (array != null) {
            for (String s : array) {
                // Each entry is quoted so characters such as a dot match literally, and the
                // pattern is anchored to the end of the name and ignores case, so an entry ".mp3"
                // matches "Song.MP3".
                Pattern p = Pattern.compile("^.*" + Pattern.quote(s) + "$",
                                            Pattern.CASE_INSENSITIVE);

                if (p.matcher(fileName).find() == true) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Uses the image array loaded by the most recently created adapter.
     */
    public static boolean isPicture(String _fileName) {
        return hasExtension(_fileName, image_extensions);
    }

    /**
     * Thumbnails are recycled before the list is emptied; the shared list ends up empty, and any
     * bitmap already handed out must not be drawn afterwards.
     */
    public void clear() {
        Log.i(TAG, "clean ListAdapter");
        for (SelectedItem item : data) {
            if (item.thumb != null) {
                item.thumb.recycle();
                item.thumb = null;
            }
        }
        data.clear();
    }

    public void add(AOSFilesystemObject _item) {
        data.add(new SelectedItem(_item, false));
    }

    /**
     * FOLDERFIRST puts folders before files and sorts each group by the items' own order;
     * ALPHABETICALLY uses SelectedItem's natural order; any other mode leaves the list as it is.
     */
    public void sort(FolderSortModes mode) {
        if (mode == FolderSortModes.FOLDERFIRST) {
            Collections.sort(data, new FolderFirstComparator());
        } else if (mode == FolderSortModes.ALPHABETICALLY) {
            Collections.sort(data);
        }
    }

    public void setMultiselectionMode(boolean value) {
        MultiselectionMode = value;
    }

    public boolean isMultiselectionMode() {
        return MultiselectionMode;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public boolean hasThumb(int position) {
        return data.get(position).thumb != null;
    }

    /**
     * Every entry with a matching name, whatever its kind, gets its own decoded copy; a failed
     * decode stores null, so the type icon is shown instead.
     */
    public void setImageForItem(String name, String path) {
        for (SelectedItem item : data) {
            if (item.item.getName().equals(name)) {
                // Replaces any existing thumbnail without recycling it.
                item.thumb = BitmapFactory.decodeFile(path);
            }
        }
    }

    /**
     * Affects every entry with this name; bindData turns the flag into half opacity.
     */
    public void setTransparencyForItem(String name, Boolean transparency) {
        for (SelectedItem item : data) {
            if (item.item.getName().equals(name)) {
                item.transparent = transparency;
            }
        }
    }

    /**
     * Each name-matching entry is cast to a pinned file, so every entry sharing that name must be
     * a pinned file; the local name must also match.
     */
    public void setDownloadingForItem(AOSPinnedFile file, Boolean downloading) {
        for (SelectedItem item : data) {
            if (item.item.getName().equals(file.getName())
                    && file.getLocalName().equals(((AOSPinnedFile) item.item).getLocalName())) {
                item.downloading = downloading;
            }
        }
    }

    public void setShowFavorites(boolean show) {
        showFavorites = show;
    }

    public void setSearchText(String text) {
        this.searchText = text;
    }
    
    public String getSearchText() {
        return searchText;
    }

    public void setSearchHighlightBackground(BackgroundColorSpan searchHighlightBackground) {
        this.searchHighlightBackground = searchHighlightBackground;
    }
    
    public BackgroundColorSpan getSearchHighlightBackground() {
        return searchHighlightBackground;
    }
    
    /**
     * Per-row state kept next to the filesystem object, so selection, thumbnail and status survive
     * view recycling because they live in the data rather than in the views.
     */
    public static class SelectedItem implements Comparable<SelectedItem> {
        public AOSFilesystemObject item = null;
        public boolean selected = false;
        public Bitmap thumb = null;
        public boolean transparent = false;
        public boolean downloading = false;

        SelectedItem(AOSFilesystemObject _item, boolean _selected) {
            item = _item;
            selected = _selected;
        }

        /**
         * Natural order is the wrapped objects' own order; used by the ALPHABETICALLY sort.
         */
        @Override
        public int compareTo(SelectedItem another) {
            return item.compareTo(another.item);
        }
    }

    /**
     * Puts folders before every other kind, and orders entries of the same kind by the objects'
     * own comparison.
     */
    public static class FolderFirstComparator implements Comparator<SelectedItem> {

        @Override
        public int compare(SelectedItem object1, SelectedItem object2) {

            // Two folders or two regular files compare by their own order.
            if ((object1.item instanceof AOSFolder && object2.item instanceof AOSFolder)
                    || (object1.item instanceof AOSRegularFile
                    && object2.item instanceof AOSRegularFile)) {
                return object1.item.compareTo(object2.item);
            }

            // For a folder against a regular file this returns -1, so the folder sorts first.
            if (object1.item instanceof AOSFolder) {
                return -1;
            }
            if (object2.item instanceof AOSFolder) {
                return 1;
            }

            return object1.item.compareTo(object2.item);
        }
    }
    
    /**
     * Uses equals, matching deleteItem; returns -1 when the object is not in the list.
     */
    public int getIndexByFile(AOSFilesystemObject file) {
        for (int listItemIndex=0; listItemIndex<data.size(); listItemIndex++) {
            SelectedItem si = data.get(listItemIndex);
            if (si.item.equals(file))
                return listItemIndex;
        }
        return -1;
    }

    /**
     * Caches a view's child views so a recycled view can be rebound without searching the layout
     * again.
     */
    static class ViewHolder {
        TextView nameText;
        public TextView sizeText;
        ImageView image;
        public TextView descriptionText;
        ImageView inProgressImage;
        ImageView favoriteImage;
        public ImageView thumbPictureImageView;
        public CheckBox selectionCheckBox;
        /**
         * The layout resource this holder was built from, compared in initializeView to decide
         * whether a recycled view fits the current mode.
         */
        private int holderResourceId;

        public ViewHolder(int resourceId) {
            holderResourceId = resourceId;
        }

        public void clear() {
            // -1 equals neither the list nor the grid resource id, so a cleared holder always
            // fails the reuse check.
            holderResourceId = -1;
            image = null;
            favoriteImage = null;
            inProgressImage = null;
            sizeText = null;
            descriptionText = null;
            thumbPictureImageView = null;
            selectionCheckBox = null;
        }
    }
}
