/*
 * Plays a playlist's tracks with one MediaPlayer per track. Commands arrive as start intents in
 * onStartCommand, and bound screens call its getters and setters through ServiceBinder. A PLAY for
 * a playlist not held sends that playlist's load PendingIntent and waits. Managers later call
 * onPlaylistLoaded or onPlaylistExpanded from their worker thread; handOver moves the call to the
 * main thread and takePlaylist starts the waiting track. start prepares each player
 * asynchronously: onPrepared starts it, onCompletion advances and onError stops. Every state
 * change passes through setState, which copies it into the playlist and broadcasts it.
 */
package com.vallalor.nfsongs2020;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Screens bind to it to read its state and start it
 * with its actions (play, pause, stop, previous, next); it tells them what happens through local
 * broadcasts. Next, previous and the end of a track go through the playlist, so its repeat mode and
 * play order hold.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  private static final String ACTION_PLAY = "com.vallalor.nfsongs2020.audio.action.PLAY";
  private static final String ACTION_PAUSE = "com.vallalor.nfsongs2020.audio.action.PAUSE";
  private static final String ACTION_STOP = "com.vallalor.nfsongs2020.audio.action.STOP";
  private static final String ACTION_PREV = "com.vallalor.nfsongs2020.audio.action.PREV";
  private static final String ACTION_NEXT = "com.vallalor.nfsongs2020.audio.action.NEXT";

  private static final String EXTRA_TRACK_INDEX = "com.vallalor.nfsongs2020.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.vallalor.nfsongs2020.extra.PLAYER_TYPE";
  private static final String EXTRA_PLAYLIST_ID = "com.vallalor.nfsongs2020.extra.PLAYLIST_ID";
  private static final String EXTRA_TITLE = "com.vallalor.nfsongs2020.extra.TITLE";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.vallalor.nfsongs2020.extra.PLAYLIST_LOAD_INTENT";
  private static final String EXTRA_STATE = "com.vallalor.nfsongs2020.extra.STATE";
  private static final String EXTRA_NOW_PLAYING_TEXT = "com.vallalor.nfsongs2020.extra.NOW_PLAYING_TEXT";
  private static final String EXTRA_SEEK_POSITION = "com.vallalor.nfsongs2020.extra.SEEK_POSITION";
  private static final String EXTRA_ERROR_MESSAGE = "com.vallalor.nfsongs2020.extra.ERROR_MESSAGE";

  private static final String STATE_CHANGED = "com.vallalor.nfsongs2020.broadcast.STATE_CHANGED";
  private static final String NOW_PLAYING_TEXT_CHANGED = "com.vallalor.nfsongs2020.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String POSITION_CHANGED = "com.vallalor.nfsongs2020.broadcast.POSITION_CHANGED";
  private static final String TRACK_CHANGED = "com.vallalor.nfsongs2020.broadcast.TRACK_CHANGED";
  private static final String ERROR = "com.vallalor.nfsongs2020.broadcast.ERROR";

  /** The service that runs, for the playlist managers' hooks. Set and read on the main thread. */
  private static AudioService running;

  /** The track that binding plays when auto start is on. */
  public int startIndex;
  private boolean autoStart;

  private LocalBroadcastManager broadcastManager;
  private Playlist playlist;
  private MediaPlayer player;
  /** The track the player holds, or held last. */
  private AudioItem currentItem;
  private PlaybackState state = PlaybackState.Stopped;
  /** The PLAYER_TYPE of the last command, echoed in STATE_CHANGED. */
  private int playerType;
  /** True while the current track plays from its remote address rather than a file. */
  private boolean streaming;

  /** The audio cache, bound while this service runs: a downloaded track plays from its file. */
  private AudioCacheService cacheService;
  /**
   * Until this connects, cacheService is null and start plays the remote uri directly.
   */
  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheService = null;
    }
  };

  /** A PLAY that waits for its playlist: the id asked for with its load intent, the track. */
  private String pendingPlaylistId;
  private int pendingIndex;
  private String pendingTitle;

  /**
   * A playlist manager loaded a playlist (from the manager's worker thread).
   */
  static void onPlaylistLoaded(Playlist playlist) {
    handOver(playlist);
  }

  /**
   * A playlist manager expanded a playlist (from the manager's worker thread).
   */
  static void onPlaylistExpanded(Playlist playlist) {
    handOver(playlist);
  }

  private static void handOver(final Playlist playlist) {
    if (null == playlist) {
      return;
    }
    // Posting to the main thread keeps takePlaylist on the same thread as the commands. running is
    // read when the task runs, so a service stopped meanwhile is skipped.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (null != running) {
          running.takePlaylist(playlist);
        }
      }
    });
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    running = this;
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    unbindService(cacheConnection);
    // A newer instance that already replaced running is left in place.
    if (this == running) {
      running = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding starts the startIndex track only when auto start is on, a playlist is held and
    // nothing plays. Every bind returns a new binder.
    if (autoStart && null != playlist && PlaybackState.Stopped == state) {
      play(startIndex);
    }
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (null != intent) {
      String action = intent.getAction();
      // Without the extra, the previous command's type is kept.
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      // A newer command replaces a PLAY still waiting for its playlist.
      pendingPlaylistId = null;
      if (ACTION_PLAY.equals(action)) {
        onPlay(intent);
      } else if (ACTION_PAUSE.equals(action)) {
        pause();
      } else if (ACTION_STOP.equals(action)) {
        stop();
      } else if (ACTION_PREV.equals(action)) {
        if (null != playlist) {
          // Previous always restarts from the beginning of the track; unlike play, it has no
          // shortcut for the current track.
          start(playlist.previous());
        }
      } else if (ACTION_NEXT.equals(action)) {
        next(Playlist.AdvanceReason.MANUAL);
      }
    }
    // START_NOT_STICKY: if the process is killed, the service is not recreated until it is
    // explicitly started again.
    return START_NOT_STICKY;
  }

  /**
   * A PLAY naming a playlist this service does not hold sends the intent that loads it, and plays
   * once the manager hands it over.
   */
  private void onPlay(Intent intent) {
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
    String title = intent.getStringExtra(EXTRA_TITLE);
    String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    // A null id, or the id of the list already held, plays within the held list.
    if (null != id && (null == playlist || !id.equals(playlist.id))) {
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      // Without a load intent, the track is looked up in whatever list is held, even when the id
      // differs.
      if (null != loadIntent) {
        pendingPlaylistId = id;
        pendingIndex = index;
        pendingTitle = title;
        try {
          loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
          // A cancelled load intent clears the wait, and nothing plays.
          pendingPlaylistId = null;
        }
        return;
      }
    }
    if (null != playlist) {
      play(trackIndex(index, title));
    }
  }

  /**
   * The waiting PLAY's playlist is played once it has tracks; a list that isSameAs the one held
   * replaces it and keeps the track that plays. Any other list is left to the screen to hand over.
   */
  private void takePlaylist(Playlist p) {
    // A matching list with no tracks leaves the wait in place, so a later expanded copy with
    // tracks can still start it.
    if (null != pendingPlaylistId && pendingPlaylistId.equals(p.id) && 0 != p.size()) {
      pendingPlaylistId = null;
      playlist = p;
      play(trackIndex(pendingIndex, pendingTitle));
    } else if (null != playlist && !playlist.isSameObject(p) && playlist.isSameAs(p)) {
      // The current index is looked up from the track held, so that track stays current in the new
      // object along with the state.
      int index = null != currentItem ? p.indexOf(currentItem) : playlist.getCurrentIndex();
      p.setCurrentIndex(index);
      p.playerState = state;
      playlist = p;
    }
  }

  /** The index, unless a title is given and another track has it. */
  private int trackIndex(int index, String title) {
    // For index 2 and title "B": if track 2 is titled "B", the result is 2; else it is the first
    // track titled "B"; if none is, it stays 2. An out-of-range index gives a null item and falls
    // to the title search.
    AudioItem item = playlist.getItem(index);
    if (null != title && (null == item || !title.equals(item.title))) {
      for (int i = 0; i < playlist.size(); i++) {
        if (title.equals(playlist.getItem(i).title)) {
          return i;
        }
      }
    }
    return index;
  }

  /**
   * Plays the track at index; the paused current track resumes, the playing one goes on. Without a
   * valid index the first track of the play order plays.
   */
  private void play(int index) {
    if (!playlist.isValidIndex(index)) {
      // The playlist picks the first track under its play order.
      index = playlist.advance(Playlist.AdvanceReason.MANUAL);
    }
    AudioItem item = playlist.getItem(index);
    // The same track already in the player is not reopened. A paused one resumes, and a playing or
    // preparing one is left alone.
    if (null != player && null != item && item.isSameAs(currentItem)) {
      playlist.setCurrentIndex(index);
      if (PlaybackState.Paused == state) {
        player.start();
        setState(PlaybackState.Playing);
      }
      return;
    }
    start(index);
  }

  /**
   * Opens the track at index from its start: a bundled one from the assets, others at the address
   * the audio cache gives (the cached file, else the uri).
   */
  private void start(int index) {
    // A track the playlist won't select leaves the current player and state untouched.
    if (null == playlist || !playlist.isSelectable(index)) {
      return;
    }
    // The old player is released before its replacement is made, so at most one player exists at a
    // time.
    releasePlayer();
    playlist.setCurrentIndex(index);
    currentItem = playlist.getItem(index);
    // Receivers learn of the new track before its source is set, even if opening it then fails.
    broadcast(new Intent(TRACK_CHANGED));

    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (currentItem.isAsset()) {
        // With folder "lists/one" and uri "a.mp3" the asset opened is "lists/one/a.mp3".
        AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
        try {
          // The AssetFileDescriptor overload exists from API 24. Older releases need the
          // descriptor, offset and length, because the asset is a slice of a larger file.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            player.setDataSource(afd);
          } else {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
          }
        } finally {
          afd.close();
        }
      } else {
        String url = null != cacheService ? cacheService.getEntryUrl(currentItem.uri) : "";
        // Streaming is true when no cache is bound or the cache returned the uri itself, meaning
        // no cached file.
        streaming = url.isEmpty() || url.equals(currentItem.uri);
        player.setDataSource(streaming ? currentItem.uri : url);
      }
    } catch (IOException | IllegalArgumentException | IllegalStateException e) {
      // currentItem is already set, so fail can name the track.
      fail();
      return;
    }
    setState(PlaybackState.Preparing);
    broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle()));
    // The player stays Preparing until onPrepared starts it.
    player.prepareAsync();
  }

  private void next(Playlist.AdvanceReason reason) {
    int index = null != playlist ? playlist.advance(reason) : -1;
    // -1 from advance means no track follows, and playback stops.
    if (-1 == index) {
      stop();
    } else {
      start(index);
    }
  }

  private void pause() {
    // Pausing while Preparing or Stopped does nothing.
    if (PlaybackState.Playing == state) {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    releasePlayer();
    setState(PlaybackState.Stopped);
    // stopSelf ends the started state; bound screens still hold the service until they unbind.
    stopSelf();
  }

  /** The current track cannot be played: playback stops and the error is told. */
  private void fail() {
    String title = currentItem.title;
    stop();
    broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE,
        getString(R.string.error_unable_to_play_track, title)));
  }

  private void releasePlayer() {
    if (null != player) {
      player.release();
      player = null;
    }
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (null != playlist) {
      // The playlist carries the state so that takePlaylist can copy it onto a replacement list.
      playlist.playerState = newState;
    }
    broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
        .putExtra(EXTRA_PLAYER_TYPE, playerType));
  }

  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Callbacks from a player that has since been replaced are ignored.
    if (mp == player) {
      mp.start();
      setState(PlaybackState.Playing);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    if (mp == player) {
      next(Playlist.AdvanceReason.AUTOMATIC);
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    if (mp == player) {
      fail();
    }
    // Returning true marks the error handled, so MediaPlayer does not also call onCompletion for
    // it.
    return true;
  }

  public void setAutoStart(boolean autoStart) {
    this.autoStart = autoStart;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public PlaybackState getPlaybackState() {
    return state;
  }

  public boolean isPlaying() {
    return PlaybackState.Playing == state;
  }

  public boolean isPaused() {
    return PlaybackState.Paused == state;
  }

  public boolean isPreparing() {
    return PlaybackState.Preparing == state;
  }

  /** Playing from a remote address rather than a bundled or cached file. */
  public boolean isStreaming() {
    return hasTrack() && !currentItem.isAsset() && streaming;
  }

  public boolean hasTrack() {
    return null != player;
  }

  public String getTitle() {
    return null != currentItem ? currentItem.title : getString(R.string.no_track);
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  /** The position in milliseconds, or -1 when no track is playing or paused. */
  public int getPosition() {
    // Reading the position is limited to the Playing and Paused states, when the player is
    // prepared; while Preparing, -1 is returned.
    return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
  }

  /** The duration in milliseconds, or -1 when it is not known yet. */
  public int getDuration() {
    return isPlaying() || isPaused() ? player.getDuration() : -1;
  }

  public void seekTo(int position) {
    if (isPlaying() || isPaused()) {
      player.seekTo(position);
      // The seek is broadcast with the requested position, not the position the player reaches.
      broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    return null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    if (null != playlist) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.PlaybackOrder getPlaybackOrder() {
    return null != playlist ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPrevAction() {
    return ACTION_PREV;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }
}
