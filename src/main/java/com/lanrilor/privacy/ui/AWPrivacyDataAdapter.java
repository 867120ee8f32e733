package com.lanrilor.privacy.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrilor.privacy.R;

import java.util.ArrayList;

/**
 * Shows one row per AWPrivacyData entry and forwards taps to the callback with the entry and its
 * row position.
 */
public class AWPrivacyDataAdapter extends RecyclerView.Adapter<AWPrivacyDataAdapter.ViewHolder> {

    private LayoutInflater mLayoutInflater;
    private ArrayList<AWPrivacyData> mPrivacyData;
    private AWPrivacyFragmentCallback mFragmentCallback;

    public AWPrivacyDataAdapter(Context context, ArrayList<AWPrivacyData> awPrivacyData,AWPrivacyFragmentCallback fragmentcallback){
        mLayoutInflater=LayoutInflater.from(context);
        mPrivacyData=awPrivacyData;
        mFragmentCallback=fragmentcallback;
    }

    @NonNull
    @Override
    public AWPrivacyDataAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AWPrivacyDataAdapter.ViewHolder(mLayoutInflater.inflate(R.layout.gdpr_privacy_list_item,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull AWPrivacyDataAdapter.ViewHolder holder, int position) {

        holder.privacyTitle.setText(mPrivacyData.get(position).getTitle());
        holder.privacyTitle.setTypeface(mPrivacyData.get(position).getTypeface());
        // A null or empty summary hides the details line instead of leaving a blank gap under the
        // title. Both branches set the visibility, as a recycled holder keeps the last row's.
        if (!TextUtils.isEmpty(mPrivacyData.get(position).getSummary())) {
            holder.privacyDetails.setText(mPrivacyData.get(position).getSummary());
            holder.privacyDetails.setVisibility(View.VISIBLE);
        } else {
            holder.privacyDetails.setVisibility(View.GONE);
        }
        // A web-view row without a URL is disabled so it does not react to taps; every other row
        // is enabled, as a recycled holder keeps the last row's state. onListItemSelected also
        // ignores such rows.
        holder.itemView.setEnabled(true);
        if (mPrivacyData.get(position).getFragment().equals(AWPrivacyFragmentsType.WEBVIEW_FRAGMENT))
        {
            if(TextUtils.isEmpty(mPrivacyData.get(position).getUrl()))
            {
                holder.itemView.setEnabled(false);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mPrivacyData.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView privacyTitle;
        TextView privacyDetails;

        public ViewHolder(@NonNull View itemView){

            super(itemView);
            privacyTitle=itemView.findViewById(R.id.gdpr_list_item_title);
            privacyDetails=itemView.findViewById(R.id.gdpr_list_item_details);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no callback, taps do nothing. getLayoutPosition gives the row's current
                    // position in the layout.
                    if(mFragmentCallback!=null) {
                        mFragmentCallback.onListItemSelected(mPrivacyData.get(getLayoutPosition()), getLayoutPosition());
                    }
                }
            });
        }
    }
}
