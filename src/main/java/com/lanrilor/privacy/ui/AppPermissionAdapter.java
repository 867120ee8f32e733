/*
 * Binds app permission entries to rows of the shared data collection item layout, one row per list
 * element, each with a title, a summary and an icon.
 */
package com.lanrilor.privacy.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrilor.privacy.R;

import java.util.ArrayList;

public class AppPermissionAdapter extends RecyclerView.Adapter<AppPermissionAdapter.ViewHolder>{
    private LayoutInflater mLayoutInflater;
    private ArrayList<AppPermissionDetails> mAppPermissionDetails;

    /**
     * The list is kept by reference, so later changes to it show up only after the adapter is
     * notified.
     */
    public AppPermissionAdapter(Context context, ArrayList<AppPermissionDetails> appPermissionDetails) {
        mLayoutInflater = LayoutInflater.from(context);
        mAppPermissionDetails = appPermissionDetails;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This reuses the data collection row layout, so the view IDs looked up in ViewHolder are
        // that layout's IDs.
        View itemView = mLayoutInflater.inflate(R.layout.gdpr_data_collection_list_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.appPermissionTitle.setText(mAppPermissionDetails.get(position).getTitle());
        holder.appPermissionDetails.setText(mAppPermissionDetails.get(position).getSummary());
        // The image id must be a drawable resource id; it comes from AWPrivacyContent.getId in
        // AppPermissionFragment.
        holder.appPermissionImageIcon.setImageResource(mAppPermissionDetails.get(position).getImageId());
    }

    @Override
    public int getItemCount() {
        // A null list passed to the constructor makes this throw.
        return mAppPermissionDetails.size();
    }

    /**
     * The holder looks up the three views once, so binding does not search the view tree again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView appPermissionTitle;
        TextView appPermissionDetails;
        ImageView appPermissionImageIcon;

        public ViewHolder(View itemView) {
            super(itemView);

            appPermissionTitle = itemView.findViewById(R.id.gdpr_data_collected_list_item_title);
            appPermissionDetails = itemView.findViewById(R.id.gdpr_data_collected_list_item_details);
            appPermissionImageIcon = itemView.findViewById(R.id.gdpr_data_collected_list_item_image);
        }
    }
}
