/*
 * Shows a list of WidgetsBean entries in a RecyclerView. Each row loads its image with Glide and
 * shows its title. Tapping the image or the download button opens the entry's download URL with
 * ACTION_VIEW. Rows whose package is already installed swap the download button for an
 * already-downloaded marker. The item count is 0 until setListData supplies a list.
 */
package com.brinedor.weather.widget.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brinedor.weather.api.model.WidgetsBean;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppInstallChecker;

import java.util.List;

public class WidgetAdapter extends RecyclerView.Adapter<WidgetAdapter.ViewHolder> {

    /**
     * Used for Glide, startActivity, the package manager and sizing each holder's image.
     */
    Context context;

    public WidgetAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stays null until setListData, and getItemCount treats null as an empty list.
     */
    List<WidgetsBean> listData = null;

    @Override
    public WidgetAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.adapter_item, viewGroup, false);
        return new WidgetAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WidgetAdapter.ViewHolder holder, final int position) {

        Glide.with(context).load(listData.get(position).getImage()).into(holder.imageView);
        holder.textView.setText(listData.get(position).getTitle());

        // Both listeners use the position from this bind and read listData when the click happens.
        holder.download.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Uri uri = Uri.parse(listData.get(position).getDownload_url());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);

            }
        });

        holder.imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(listData.get(position).getDownload_url());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        });


        // Every bind scans all installed packages. Package names are compared ignoring case. A
        // reused holder starts from the download button, whatever entry it showed before.
        holder.download.setVisibility(View.VISIBLE);
        holder.alreadyDownloaded.setVisibility(View.GONE);
        List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);

        for (int i = 0; i < installedPackages.size(); i++) {
            if (listData.get(position).getPackageX().equalsIgnoreCase(installedPackages.get(i).packageName)) {
                holder.download.setVisibility(View.GONE);
                holder.alreadyDownloaded.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The list is kept by reference, and notifyDataSetChanged rebinds every visible row.
     */
    public void setListData(List<WidgetsBean> listData) {
        this.listData = listData;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (listData == null ? 0 : listData.size());
    }


    /**
     * A non-static inner class, so the constructor can reach the adapter's context.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView download;
        ImageView alreadyDownloaded;
        TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.fragment_item_img);
            download = itemView.findViewById(R.id.fragment_item_down);
            textView = itemView.findViewById(R.id.fragment_widget_title);
            alreadyDownloaded = itemView.findViewById(R.id.fragment_item_already_down);

            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // Two columns across the screen width less 30. For example, a width of 1080 gives
            // (1080 - 30) / 2 = 525, and the height is (int)(525 * 0.75 + 1) = (int)394.75 = 394,
            // roughly 4:3.
            layoutParams.width = (AppInstallChecker.screenWidth(context) - 30) / 2;
            layoutParams.height = (int) (layoutParams.width * 0.75F + 1.0F);
            imageView.setLayoutParams(layoutParams);
        }


    }
}
