/*
 * RecyclerView adapter that binds merchant category entries into item_gallery rows, each showing a
 * name over the entry's background resource. Clicks and long clicks on a row are passed by adapter
 * position to the optional listener set through setOnRecyclerViewListener.
 */
package com.albeza.albeza_shop.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albeza.albeza_shop.R;
import com.albeza.albeza_shop.model.AcqMerTypeEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向商户分类列表
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {
    private LayoutInflater inflater;
    /**
     * Starts empty so getItemCount works before setList. setList keeps the caller's list object,
     * so later changes to that list need another notify call.
     */
    private List<AcqMerTypeEntity> list = new ArrayList<>();
    private OnRecyclerViewListener onRecyclerViewListener;

    public GalleryAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setList(List<AcqMerTypeEntity> list) {
        this.list = list;
        // Rebinds every row, since there is no range-based notification.
        notifyDataSetChanged();
    }

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_gallery, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AcqMerTypeEntity entity = list.get(position);
        holder.tv_name.setText(entity.getSys_name());
        // getResId must be a valid drawable or color resource; 0 removes the background.
        holder.tv_name.setBackgroundResource(entity.getResId());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView tv_name;

        ViewHolder(View itemView) {
            super(itemView);
            tv_name = (TextView) itemView.findViewById(R.id.tv_gallery_name);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onRecyclerViewListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout update is
                // pending, and it is passed on as it is.
                onRecyclerViewListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (onRecyclerViewListener != null) {
                onRecyclerViewListener.onItemLongClick(getAdapterPosition());
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    /**
     * Both methods receive the index into the adapter's list.
     */
    public interface OnRecyclerViewListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }
}
