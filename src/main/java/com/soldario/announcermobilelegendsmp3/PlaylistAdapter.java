/*
 * Feeds a Playlist's AudioItems into RecyclerView rows inflated from the layout the screen passes
 * in. The screen supplies the playlist, a tap listener and a menu creator, and can swap the
 * playlist later, which rebinds every row. Each bind and each long press looks up the track in the
 * process-wide download cache map kept by AudioCacheService. The status line and menu items
 * therefore reflect the cache at that moment. Row holders turn taps and long presses into adapter
 * positions before calling out to the screen.
 */
package com.soldario.announcermobilelegendsmp3;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track highlighted and the download
 * state and stored position of cached tracks. A tap reports the row; a long press opens the
 * screen's menu for the row, followed by the download-cache items.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row, and only while the holder still has one.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Runs before the adapter appends its cache items, so the screen's items come first in the
     * menu.
     */
    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    /**
     * Every row inflates this layout; bind calls setText on row_title and row_description
     * unconditionally, while row_status may be missing.
     */
    private final int rowLayout;
    /**
     * May be null; getItem and getItemCount then treat the list as empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No diffing is done, so every visible row is rebound.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so with a null playlist this is
        // never reached and item is not null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The transparent branch matters because holders are recycled: without it a reused row
        // would keep the highlight of the current track.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position)
                ? ContextCompat.getColor(context, R.color.row_current) : Color.TRANSPARENT);
        // Skipped when the row layout has no row_status view.
        if (holder.status != null) {
            CacheItem cacheItem = cacheItem(item);
            // The empty string clears text left by the track a recycled holder showed before.
            holder.status.setText(cacheItem != null ? statusText(cacheItem) : "");
        }
    }

    /**
     * The track's entry in the download cache; null when it has none or no screen has opened the
     * cache yet.
     */
    private static CacheItem cacheItem(AudioItem item) {
        // The map is looked up statically by its file name and is null until some screen has put
        // it there.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        return map != null ? map.getItem(item.uri) : null;
    }

    private String statusText(CacheItem cacheItem) {
        String text = "";
        // For example, a DOWNLOADING entry with progress 75000 gives the downloading text, then "
        // · 1:15".
        switch (cacheItem.status) {
            case QUEUED:
                text = context.getString(R.string.status_queued);
                break;
            case DOWNLOADING:
                text = context.getString(R.string.status_downloading);
                break;
            case ERROR:
                text = context.getString(R.string.status_error);
                break;
            // An entry in any other status shows the downloaded text only when its file exists.
            default:
                if (cacheItem.hasCachedFile)
                    text = context.getString(R.string.status_downloaded);
                break;
        }
        if (cacheItem.progress > 0)
            text += (text.isEmpty() ? "" : " · ") + TimeFormat.format(cacheItem.progress);
        return text;
    }

    /**
     * The download-cache items for a row of a track that can be cached, after the screen's own:
     * ids are the row's position.
     */
    private void addCacheItems(ContextMenu menu, int position) {
        // Group ids 11 to 19 name the action, and the item id is the row position, so the menu
        // handler can find the track.
        AudioItem item = getItem(position);
        if (item == null || !item.isCacheable())
            return;
        CacheItem cacheItem = cacheItem(item);
        // A track with no cache entry is handled as NONE without a file. It gets "download and
        // play", "download", "play", and "rewind" only when it is the current track.
        CacheItem.CacheItemStatus status = cacheItem != null ? cacheItem.status : CacheItem.CacheItemStatus.NONE;
        boolean hasFile = cacheItem != null && cacheItem.hasCachedFile;
        boolean downloading = status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING;
        boolean playing = status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING;
        if (!hasFile && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading)
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        if (!playing)
            menu.add(hasFile ? 15 : 14, position, 0, hasFile ? R.string.audio_context_menu_play_downloaded : R.string.audio_context_menu_play);
        if (playing)
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        if (playing || status == CacheItem.CacheItemStatus.PAUSED)
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        // Rewind is offered when a position is stored or the row is the current track.
        if ((cacheItem != null && cacheItem.progress > 0) || playlist.isCurrentIndex(position))
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        if (hasFile)
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }

    /**
     * An inner class, so it reaches the adapter's listeners and addCacheItems.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION means the row is being removed or not yet laid out after a data change,
            // so the tap is dropped.
            if (position != RecyclerView.NO_POSITION)
                clickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            // The screen's items are added first, then the cache items.
            menuCreator.onCreateItemContextMenu(menu, position);
            addCacheItems(menu, position);
        }
    }
}
