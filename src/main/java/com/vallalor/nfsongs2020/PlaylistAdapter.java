/*
 * Binds each position of the current Playlist to a row inflated from the layout id given at
 * construction. getItemCount and getItem treat a null playlist as empty, so RecyclerView never
 * asks onBindViewHolder for a row then. Each RowHolder registers itself for clicks and
 * context-menu creation on its row view. Both events are forwarded to the two listeners as the
 * row's adapter position.
 */
package com.vallalor.nfsongs2020;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with the title and the description; the current track
 * is shown bold on a tinted row. A tap selects a track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  public interface ItemSelectListener {
    void onItemSelected(int idx);
  }

  public interface ContextMenuListener {
    void onCreateContextMenu(ContextMenu menu, int idx);
  }

  /**
   * Only the current track's row gets this background; every other row is set to 0 so the tint
   * goes away.
   */
  private static final int CURRENT_ROW_COLOR = 0x303F51B5;

  private final LayoutInflater inflater;
  private final ItemSelectListener selectListener;
  private final ContextMenuListener menuListener;
  private final int rowLayout;
  /**
   * Not final: setPlaylist may swap it, or set it to null, at any time on the main thread.
   */
  private Playlist playlist;

  public PlaylistAdapter(Context context, ItemSelectListener selectListener,
      ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
    this.inflater = LayoutInflater.from(context);
    this.selectListener = selectListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  /**
   * The whole list may differ in size and order, so every row is rebound rather than notifying
   * single changes.
   */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  public Object getItem(int position) {
    return null != playlist ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return null != playlist ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(inflater.inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    // Compared on every bind, so after the current index moves, the old and new rows only change
    // once they are rebound.
    boolean current = position == playlist.getCurrentIndex();
    holder.title.setText(item.title);
    // Both branches are needed because rows are recycled: a row once bold would otherwise stay
    // bold for a different track.
    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    holder.description.setText(item.description);
    holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
  }

  final class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;

    RowHolder(View view) {
      super(view);
      title = (TextView) view.findViewById(R.id.row_title);
      description = (TextView) view.findViewById(R.id.row_description);
      view.setOnClickListener(this);
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
      // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a data change is pending,
      // and the listener then receives -1.
      selectListener.onItemSelected(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
      menuListener.onCreateContextMenu(menu, getAdapterPosition());
    }
  }
}
