package com.ami.customui;

import android.content.Context;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import zen.twntyfour.screenrecorder.R;

/**
 * The gallery's list: a row per video with its thumbnail and file name. A tap plays the video.
 */
public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<File> files;
    private final Context context;

    public VideoAdapter(ArrayList<File> files, Context context) {
        this.files = files;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is made. The row's
        // views are looked up by id at bind time instead of being cached in the holder.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.video_row, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final File file = files.get(position);
        ImageView thumbnail = holder.itemView.findViewById(R.id.thumbnail);
        // The thumbnail is decoded on the calling UI thread during binding. createVideoThumbnail
        // gives null for a file it cannot read, and that leaves the ImageView empty.
        thumbnail.setImageBitmap(ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Video.Thumbnails.MINI_KIND));
        ((TextView) holder.itemView.findViewById(R.id.name)).setText(file.getName());
        // A new listener is set on every bind, so a recycled row plays the file of its current
        // position and not the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/*"));
            }
        });
    }

    @Override
    public int getItemCount() {
        return files.size();
    }
}
