package com.ralrorel.ralrorel.enterprise.controller;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrorel.ralrorel.enterprise.R;
import com.lanlenex.enterprise.AOSBox;
import com.lanlenex.enterprise.AOSSubAccount;
import com.lanlenex.enterprise.ApiHelper;
import com.lanlenex.enterprise.FileUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An adapter that is used to bind a list of {@link AOSSubAccount} or list of {@link AOSBox}
 * with ListView.
 */
public class BoxListAdapter extends BaseAdapter {
    private static final String TAG = "BoxListAdapter";

    /**
     * Selects which list getCount, getItem and bindData read from. The default is SubAccounts.
     */
    public enum ViewMode {
        SubAccounts,
        Boxes
    }

    private Context context = null;
    private LayoutInflater inflater;
    /**
     * Holds the caller's own list rather than a copy, so resetBoxes and addBox change that list in
     * place.
     */
    private List<AOSBox> boxes;
    /**
     * Starts empty so that getCount works in SubAccounts mode before setSubAccounts is called.
     */
    private List<AOSSubAccount> subAccounts = new ArrayList<>();
    private int resource;
    private ViewMode viewMode = ViewMode.SubAccounts;

    /**
     * Constructor.
     *
     * @param _context a context.
     * @param _resource an id of the resource.
     * @param _boxes a list of boxes which will be displayed.
     */
    public BoxListAdapter(Context _context, int _resource, List<AOSBox> _boxes) {
        inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resource = _resource;
        boxes = _boxes;
        context = _context;
    }

    @Override
    public int getCount() {
        return viewMode == ViewMode.SubAccounts ? subAccounts.size() : boxes.size();
    }

    @Override
    public Object getItem(int _position) {
        return viewMode == ViewMode.SubAccounts ? subAccounts.get(_position) : boxes.get(_position);
    }

    @Override
    public long getItemId(int _position) {
        // Ids are positions, so they change whenever the list changes.
        return _position;
    }

    @Override
    public View getView(int _position, View _convertView, ViewGroup _parent) {
        View view;
        // A recycled row still holds the previous item's values, so the bind methods must set
        // every field they use.
        if (_convertView == null) {
            view = this.inflater.inflate(this.resource, _parent, false);
        } else {
            view = _convertView;
        }

        return bindData(view, _position);
    }

    /**
     * Binds data from the original list with the view.
     *
     * @param _view a view to be bound.
     * @param _position a position in the box list.
     * @return the view with the data.
     */
    public View bindData(View _view, int _position) {
        switch (viewMode) {
            case SubAccounts:
                _view = bindAccount(_view, _position);
                break;
            case Boxes:
                _view = bindBox(_view, _position);
                break;
        }

        return _view;
    }

    /**
     * Binds data from the subaccount list with the view.
     *
     * @param _view a view to be bound.
     * @param _position a position in the subaccount list.
     * @return the view with the data.
     */
    private View bindAccount(View _view, int _position) {
        // A null entry returns the view exactly as it was passed in.
        if (getSubAccounts().get(_position) != null) {
            AOSSubAccount item = getSubAccounts().get(_position);

            ImageView image = (ImageView) _view.findViewById(R.id.boxImageView);
            TextView nameText = (TextView) _view.findViewById(R.id.nameTextView);
            TextView descriptionText = (TextView) _view.findViewById(R.id.descriptionTextView);

            image.setImageResource(R.drawable.sub_account);
            nameText.setText(item.getDisplayName());
            // Text size is set on every bind because rows are shared between the two modes, which
            // use 16sp and 14sp.
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            // Subaccounts have no description. Clearing it removes text left behind by a recycled
            // box row.
            descriptionText.setText(null);
        }
        return _view;
    }

    /**
     * Binds data from the box list with the view.
     *
     * @param _view a view to be bound.
     * @param _position a position in the box list.
     * @return the view with the data.
     */
    private View bindBox(View _view, int _position) {
        if (boxes.get(_position) != null) {
            AOSBox item = boxes.get(_position);

            ImageView image = (ImageView) _view.findViewById(R.id.boxImageView);
            TextView nameText = (TextView) _view.findViewById(R.id.nameTextView);
            TextView descriptionText = (TextView) _view.findViewById(R.id.descriptionTextView);

            nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);

            // box name
            nameText.setText(item.getDisplayName());

            // Size and last backup date
            StringBuilder desc = new StringBuilder();
            // Each known kind gets its own icon and the "created" prefix. Any other kind gets the
            // last-backup prefix and a folder icon.
            if (item.getKind().equals("backup")) {
                desc.append(context.getString(R.string.created_title));
                image.setImageResource(R.drawable.backup);
            } else if (item.getKind().equals("disk")) {
                desc.append(context.getString(R.string.created_title));
                image.setImageResource(R.drawable.dsk_box_icon);
            } else if (item.getKind().equals("sync")) {
                desc.append(context.getString(R.string.created_title));
                image.setImageResource(R.drawable.sync);
            } else if (item.getKind().equals("update")) {
                desc.append(context.getString(R.string.created_title));
                image.setImageResource(R.drawable.update);
            } else if (item.getKind().equals("pinned")) {
                desc.append(context.getString(R.string.created_title));
                image.setImageResource(R.drawable.pinned);
            } else if (item.getKind().equals("filesystem")) {
                desc.append(context.getString(R.string.created_title));
                image.setImageResource(R.drawable.filesystem);
            } else {
                desc.append(context.getString(R.string.last_backup));
                image.setImageResource(R.drawable.folder_150);
            }

            String size_part = FileUtilities.formatFileSize(context, item.getSize());
            desc.append(" ");

            Date now = new Date();
            Date lastLocalUpdateDate=ApiHelper.convertGreenwichToLocal(item.getCreatedDate());
            // Age in seconds. Above 5 s it is shown, truncated, in the largest unit it exceeds:
            // 90000 s gives 1 day, 7200 s gives 2 hours, 120 s gives 2 minutes. Exactly 3600 s
            // shows 60 minutes, and 5 s or less shows "just now".
            long diff = (now.getTime() - lastLocalUpdateDate.getTime()) / 1000L;
            if (diff > 5) {
                int pluralResource;
                if (diff > 86400) {
                    diff /= 86400;
                    pluralResource = R.plurals.numberOfDays;
                } else if (diff > 3600) {
                    diff /= 3600;
                    pluralResource = R.plurals.numberOfHours;
                } else if (diff > 60) {
                    diff /= 60;
                    pluralResource = R.plurals.numberOfMinutes;
                } else {
                    pluralResource = R.plurals.numberOfSeconds;
                }
                desc.append(
                        context.getResources().getQuantityString(pluralResource, (int) diff, (int) diff));
            } else {
                desc.append(context.getString(R.string.just_now));
            }

            // Items older than 30 days (2,592,000 s) replace the whole description, prefix
            // included, with a local date and time.
            if (30 * 24 * 3600L < (now.getTime() - item.getCreatedDate().getTime()) / 1000L) {
                desc = new StringBuilder(String.format("%s %s", DateFormat.getLongDateFormat(context).format(lastLocalUpdateDate), DateFormat.getTimeFormat(context).format(lastLocalUpdateDate)));
            }


            // Filesystem boxes show only the device label. Other kinds get the size in front, as
            // in "<size> | <prefix> 2 hours".
            if (item.getKind().equals("filesystem")) {
                descriptionText.setText(context.getString(R.string.your_device));
            } else {
                desc.insert(0, size_part + " | ");
                descriptionText.setText(desc.toString());
            }
        }
        return _view;
    }

    /**
     * Clears the list of boxes.
     */
    public void resetBoxes() {
        // Clears the list given to the constructor, so the caller's list is emptied too.
        boxes.clear();
    }

    /**
     * Initializes the list of subaccounts with an empty list.
     */
    public void resetSubAccounts() {
        // Replaces the list instead of clearing it, so a list previously given to setSubAccounts
        // is left untouched.
        subAccounts = new ArrayList<AOSSubAccount>();
    }

    /**
     * Adds a box to the list.
     * @param _box a box to be added.
     */
    public void addBox(AOSBox _box) {
        boxes.add(_box);
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    /**
     * Specifies which data will be displayed.
     * @param viewType a mode.
     */
    public void setViewMode(ViewMode viewType) {
        this.viewMode = viewType;
        // Refreshes the ListView because both the count and the row content depend on the mode.
        notifyDataSetChanged();
    }


    public List<AOSSubAccount> getSubAccounts() {
        return subAccounts;
    }

    /**
     * Stored by reference and without notifyDataSetChanged, so callers must refresh the view
     * themselves.
     */
    public void setSubAccounts(List<AOSSubAccount> subAccounts) {
        this.subAccounts = subAccounts;
    }
}
