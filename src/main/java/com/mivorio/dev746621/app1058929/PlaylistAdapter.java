/*
 * Binds each Playlist item to a row inflated from the given layout. Clicks and context-menu
 * requests are passed on with the row's adapter position, which is also the item index. The
 * Playlist is held by reference: setPlaylist swaps it and redraws every row, and a null playlist
 * shows no rows.
 */
package com.mivorio.dev746621.app1058929;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The rows of a playlist screen: a click plays the track, a long press opens its context menu.
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface PlaylistItemClickListener {
        void onItemClick(int listIndex);
    }

    public interface PlaylistContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int listIndex);
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            state = view.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case getItem and getItemCount report nothing.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
                           PlaylistContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because nothing says which rows changed.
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
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        // The position is read when the click happens, not when the row is bound, so it stays
        // correct after rows move. It can be RecyclerView.NO_POSITION while the list is being laid
        // out.
        holder.itemView.setOnClickListener(view -> clickListener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, view, menuInfo) ->
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item leaves the row blank instead of failing.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // The current track shows whether the player plays, pauses or has stopped it.
        if (playlist.isCurrentIndex(position)) {
            // Shows the constant's name, such as Stopped.
            holder.state.setText(playlist.playerState.name());
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a recycled row that used to be current loses both the
            // label and the space it took.
            holder.state.setVisibility(View.GONE);
        }
    }
}
