/*
 * Backs a RecyclerView list of DataYoutube items with three row kinds. Mode "YouTube" gives a
 * title row whose thumbnail forwards clicks to OnVideoClickListener, and any other mode gives a
 * row whose image Glide loads. A progress row at the last position is used only while showFooter
 * is set. getItemViewType picks the kind, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder hands the position to the holder. Each holder reads its own item from the
 * shared items list in setPosition. The list given to the constructor is the one mutated by
 * addVideo, so callers should pass a mutable list.
 */
package com.rallalin.ireap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.rallalin.ireap.model.DataYoutube;
import com.rallalin.ireap.utils.IndexedViewHolder;

import java.util.List;

public class YoutubeAdapter extends RecyclerView.Adapter {

    /**
     * When true, the last position is treated as the progress footer rather than a data item.
     */
    private boolean showFooter = false;
    /**
     * Raw list of DataYoutube items, cast on each read. getItemCount treats null as zero items,
     * but addVideo would fail on null.
     */
    private final List items;
    private final Context context;
    private final OnVideoClickListener listener;
    private final iReapApplication app;

    public class ProgressViewHolder extends IndexedViewHolder {
        ProgressBar progressBar;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }

        @Override
        protected void bindItem() {

        }
    }

    public class YoutubeViewHolder extends IndexedViewHolder {
        @NonNull
        private final TextView titleView;
        @NonNull
        private final ImageView thumbnailView;

        public YoutubeViewHolder(@NonNull final View view) {
            super(view);

            titleView = view.findViewById(R.id.video_title);
            thumbnailView = view.findViewById(R.id.thumbnail_image);
        }

        @Override
        protected void bindItem() {

        }

        /**
         * Binding happens here rather than in bindItem. The item is read from the adapter's list
         * at the given position and cast to DataYoutube.
         */
        @Override
        public void setPosition(int position) {
            super.setPosition(position);
            final DataYoutube video = (DataYoutube) items.get(position);

            titleView.setText(video.getTitle());
            // A new listener is attached on each bind so the click reports the item now at this
            // position, not the one from an earlier recycling.
            thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onVideoClick(video);
                }
            });
        }
    }

    public class ThumbnailViewHolder extends IndexedViewHolder {
        ImageView thumbnail;
        TextView title;

        public ThumbnailViewHolder(@NonNull final View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            title = view.findViewById(R.id.video_title);
        }

        @Override
        protected void bindItem() {

        }

        @Override
        public void setPosition(int position) {
            super.setPosition(position);
            final DataYoutube video = (DataYoutube) items.get(position);

            title.setText(video.getTitle());
            // The image source Glide loads is the item's getVideoId value, center-cropped into the
            // thumbnail view.
            final RequestBuilder glideFull =
                    Glide.with(context)
                            .load(video.getVideoId());
            ((RequestBuilder) glideFull.centerCrop()).into(thumbnail);
        }
    }

    public YoutubeAdapter(Context context, List items, OnVideoClickListener listener) {
        super();
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.app = (iReapApplication) context.getApplicationContext();
    }

    public void addVideo(DataYoutube video){
        items.add(video);
        // The new item is always appended, so its index is size minus one, and only that row is
        // announced as inserted.
        notifyItemInserted(items.size() - 1);
    }

    public void addVideos(List videos){
        for(Object v : videos) {
            addVideo((DataYoutube) v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (showFooter) {

            // View type codes: 0 progress footer, 1 YouTube row, 2 image row. An item whose mode
            // is not exactly "YouTube", including different letter case, gets type 2, and a null
            // mode would throw.
            if (position == items.size() - 1 ) {
                return 0;
            } else {
                DataYoutube video = (DataYoutube) items.get(position);
                if(video.getMode().equals("YouTube")) {
                    return 1;
                } else {
                    return 2;
                }
            }
        } else {
            DataYoutube video = (DataYoutube) items.get(position);
            if(video.getMode().equals("YouTube")) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    @Override
    public int getItemCount() {
        if(items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder created below extends IndexedViewHolder, so the cast holds for types 0, 1
        // and 2.
        bindHolder((IndexedViewHolder) holder, position);
    }

    public void bindHolder(IndexedViewHolder holder, int position){
        holder.setPosition(position);
    }


    @Override
    public IndexedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type codes must match those returned by getItemViewType.
        if (viewType == 1) {
            return new YoutubeViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false));
        } else if (viewType == 2) {
            return new ThumbnailViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.thumbnail_item, parent, false));
        } else if (viewType == 0) {
            return new ProgressViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress, parent, false));
        }
        return null;
    }

    public interface OnVideoClickListener {
        void onVideoClick(final DataYoutube video);
    }
}
