/*
 * Binds data collection entries to rows of the data collection item layout, one row per list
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

public class DataCollectionAdapter extends RecyclerView.Adapter<DataCollectionAdapter.ViewHolder>{
    private LayoutInflater mLayoutInflater;
    private ArrayList<DataCollectionDetails> mDataCollectionDetails;

    /**
     * The list is held by reference; the adapter's row count follows its size.
     */
    public DataCollectionAdapter(Context context, ArrayList<DataCollectionDetails> dataCollectionDetails) {
        mLayoutInflater = LayoutInflater.from(context);
        mDataCollectionDetails = dataCollectionDetails;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // AppPermissionAdapter uses the same layout, so both lists look alike.
        View itemView = mLayoutInflater.inflate(R.layout.gdpr_data_collection_list_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.dataCollectedTitle.setText(mDataCollectionDetails.get(position).getTitle());
        holder.dataCollectedDetails.setText(mDataCollectionDetails.get(position).getSummary());
        // getImageId must return a drawable resource id, taken from AWPrivacyContent.getId.
        holder.dataCollectedImageIcon.setImageResource(mDataCollectionDetails.get(position).getImageId());
    }

    @Override
    public int getItemCount() {
        // A null list from the constructor makes this throw.
        return mDataCollectionDetails.size();
    }

    /**
     * The three views are found once per holder, and the holder is reused across bindings.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView dataCollectedTitle;
        TextView dataCollectedDetails;
        ImageView dataCollectedImageIcon;

        public ViewHolder(View itemView) {
            super(itemView);

            dataCollectedTitle = itemView.findViewById(R.id.gdpr_data_collected_list_item_title);
            dataCollectedDetails = itemView.findViewById(R.id.gdpr_data_collected_list_item_details);
            dataCollectedImageIcon = itemView.findViewById(R.id.gdpr_data_collected_list_item_image);
        }
    }
}
