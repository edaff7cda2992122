/*
 * RecyclerView adapter showing one tile for each entry in the shared Constants categories list. It
 * picks background and icon drawables by resource name and reports taps to the ItemClick listener
 * by position. Each drawable is looked up first as category_<position+1>_icon_bg or _icon and, if
 * that fails, by the lowercased displayNameCategory.
 */
package com.myapplication.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.myapplication.R;
import com.myapplication.helpers.Constants;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.ItemHolder> {

    private Activity context;
    private LayoutInflater layoutInflater;


    /**
     * Must be set before any tap, because the click handler calls it directly.
     */
    private ItemClick itemClick;

    public void setItemClick(ItemClick itemClick) {
        this.itemClick = itemClick;
    }

    public interface ItemClick {
        void itemClick(int pos);
    }

    public GridAdapter(Activity context) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        RelativeLayout itemView = (RelativeLayout) layoutInflater.inflate(R.layout.grid_item, viewGroup, false);
        return new ItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemHolder holder, final int position) {
        // getIdentifier returns 0 when no drawable has that name. For example, position 0 tries
        // category_1_icon_bg, then category_love_icon_bg for a displayNameCategory of "Love".
        int resIdBack = context.getResources().getIdentifier("category_" + (position + 1) + "_icon_bg", "drawable", context.getPackageName());
        if (resIdBack == 0) {
            final String nameCategoryCMS = Constants.getInstance().categories.get(position).displayNameCategory;
            if (nameCategoryCMS != null) {
                resIdBack = context.getResources().getIdentifier("category_" + nameCategoryCMS.toLowerCase() + "_icon_bg", "drawable", context.getPackageName());
            }
        }

        // If both lookups fail, the id is 0, which clears the background.
        holder.rootlayout.setBackgroundResource(resIdBack);

        int resId = context.getResources().getIdentifier("category_" + (position + 1) + "_icon", "drawable", context.getPackageName());

        if (resId == 0)  {
            final String nameCategoryCMS = Constants.getInstance().categories.get(position).displayNameCategory;
            if (nameCategoryCMS != null) {
                resId = context.getResources().getIdentifier("category_" + nameCategoryCMS.toLowerCase() + "_icon", "drawable", context.getPackageName());
            }
        }

        // The listener is attached to the icon view only, so taps on the rest of the tile are not
        // reported.
        Glide.with(context).load(resId).into(holder.categoryImageView);
        holder.categoryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured at bind time, so the reported index is the one from this
                // holder's latest bind.
                itemClick.itemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count follows the shared list, so changes made elsewhere show only after the adapter
        // is notified.
        return Constants.getInstance().categories.size();
    }

    class ItemHolder extends RecyclerView.ViewHolder {

        ImageView categoryImageView;
        RelativeLayout rootlayout;

        ItemHolder(@NonNull View itemView) {
            super(itemView);
            categoryImageView = itemView.findViewById(R.id.categoryImageView);
            rootlayout = itemView.findViewById(R.id.rootlayout);
        }
    }
}
