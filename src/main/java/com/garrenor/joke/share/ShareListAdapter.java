/*
 * Adapter that fills the share grid from a list of ShareItem. setAppList swaps in a new list and
 * refreshes the grid. getView inflates the item layout once per recycled cell and caches its icon
 * and name views in a ViewHolder, then binds the item at that position.
 */
package com.garrenor.joke.share;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrenor.joke.R;

import java.util.ArrayList;

/**
 * The share sheet's grid: one icon and name per ShareItem, in list order.
 */
public class ShareListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private int itemLayout;
    private ArrayList<ShareItem> appList = new ArrayList<ShareItem>();

    public ShareListAdapter(Activity activity, GridView gridView, int itemLayout) {
        this.inflater = LayoutInflater.from(activity);
        this.itemLayout = itemLayout;
    }

    /**
     * The list passed in is kept by reference and not copied, so later changes to it show only
     * after another notify.
     */
    public void setAppList(ArrayList<ShareItem> appList) {
        this.appList = appList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty here, so the grid simply shows nothing.
        return appList == null ? 0 : appList.size();
    }

    @Override
    public Object getItem(int position) {
        return appList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Items have no id of their own, so the position stands in as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflating with the parent but without attaching gives the cell the parent's layout
            // params; the AdapterView adds the view itself.
            convertView = inflater.inflate(itemLayout, parent, false);
            holder = new ViewHolder();
            // The item layout must contain share_app_icon and share_app_name, or the holder fields
            // are null and binding fails.
            holder.icon = (ImageView) convertView.findViewById(R.id.share_app_icon);
            holder.name = (TextView) convertView.findViewById(R.id.share_app_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ShareItem item = appList.get(position);
        holder.icon.setImageResource(item.getIconResId());
        holder.name.setText(item.getName());
        return convertView;
    }

    /**
     * Holder set as the view's tag, so a recycled cell skips the findViewById lookups.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
