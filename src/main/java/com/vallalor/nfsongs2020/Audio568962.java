/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView under a strip of play,
 * pause, previous, next, shuffle and repeat controls, and sends every playback command as an
 * intent to a bound AudioService. The displayed Playlist is either built at once from resource
 * arrays or requested from Audio568962_PlaylistManager, whose local broadcasts later deliver a
 * loaded or expanded list that is then synchronised with the service's own list. Most UI updates
 * are gated by isCurrentPlaylist, so the controls follow the service only while it holds a list
 * equivalent to the displayed one. onStart binds the playback and cache services and registers
 * three local receivers; onStop saves the list, unbinds both services and unregisters the
 * receivers.
 */
package com.vallalor.nfsongs2020;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and both PlaylistAdapter callbacks, so the adapter created
 * in refreshList reports row taps to onItemSelected and long presses to onCreateContextMenu, each
 * with the row index.
 */
public class Audio568962
    extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemSelectListener,
        PlaylistAdapter.ContextMenuListener
{

  /**
   * Ids for the managed dialogs: D_PROGRESS spins while a TrackInfoTask fetches details, and
   * D_INFO shows them; onCreateDialog builds each one and onPrepareDialog fills it or starts the
   * fetch.
   */
  static final int D_INFO = 2;
  static final int D_PROGRESS = 3;

  /**
   * These request codes double as the type argument of setSoundWithPermission and
   * showWriteSettingsDialog. Its switch and onRequestPermissionsResult both rely on these
   * values.
   */
  private static final int REQUEST_RINGTONE_PERMISSION = 1;
  private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
  private static final int REQUEST_ALARM_PERMISSION = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches on it and then
   * retries the pending sound assignment.
   */
  public static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * RingtoneManager types used by applySound and getTypeLabel, whereas setSoundWithPermission
   * takes the request codes above and maps them onto these.
   */
  private static final int TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
  private static final int TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
  private static final int TYPE_ALARM = RingtoneManager.TYPE_ALARM;

  /**
   * File name of the SharedPreferences that store shuffle and repeat mode under the two keys
   * below, as enum names; the list scroll position goes to the activity's own getPreferences file
   * instead.
   */
  private static final String PREFS_NAME = "com.vallalor.nfsongs2020.AudioActivity";
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  /**
   * Playlist file handed to the manager for load, expand and save, so all three operate on the
   * same stored list.
   */
  public static final String PLAYLIST_FILENAME = "Audio568962_playlist.json";
  /**
   * Bundle keys used by onSaveInstanceState and read back in onCreate, covering the track-info
   * dialog, the refresh spinner and the expandable flag.
   */
  public static final String LAST_BAD7_HTML = "LastBad7Html";
  public static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  public static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  public static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  public static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  public static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  public static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  public static final String TRACK_INFO_YEAR = "TrackInfoYear";
  public static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  public static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  public static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  public static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  public static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATUS_TEXT = "StatusText";

  private static boolean firstLaunch = true;
  /**
   * Shared by all instances; isParentReachable delegates to it.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  private int toolbarColor;
  private String statusText;
  /**
   * Set in playbackConnection.onServiceConnected and cleared in onDestroy; because binding
   * completes after onStart returns, almost every playback action checks it for null first.
   */
  private AudioService playbackService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheServiceBound;
  /**
   * Taken from the cache binder; while it is null, download and delete actions fall back to
   * starting AudioCacheService with an intent.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringToneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Started each time the cache service connects and cancelled in onStop.
   */
  private Audio568962.CacheSyncTask cacheSyncTask;
  private View trackInfoView;

  // Track info dialog
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose details are being fetched; a non-null value found on restore makes onCreate
   * treat a fetch as pending.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live stream URI by isNewHtml; a match makes D_PROGRESS skip the stream query
   * and show empty info. volatile makes a write from any thread visible to that check.
   */
  volatile String lastBadHtml;

  private boolean playlistExpandable;
  /**
   * autoPlayPending asks for track 0 once both service and list exist, while autoPlayTrack (from
   * the launch intent) asks for a specific row and wins when both are set; onServiceConnected or
   * refreshList consumes them, whichever first finds both present.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * refreshItem is the menu's refresh entry; refreshSpinning records a spinner requested before
   * the menu existed so onCreateOptionsMenu can start it, and refreshNeeded decides whether the
   * entry is kept at all.
   */
  private MenuItem refreshItem;
  private boolean refreshSpinning;
  private boolean refreshNeeded;
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi cacheClient;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  int themeId = -1;
  /**
   * Requested sound (a request code) and row index kept across the permission and write-settings
   * round trips; -1 means nothing is pending, and each exit path resets both.
   */
  private int pendingType = -1;
  private int pendingTrack = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  // Semi-transparent white until the toolbar colors are known
  private int activeTint = -536870913;
  private int inactiveTint = -536870913;
  /**
   * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
   * bindPending stops onStart and playTrack from issuing a second bindService while one is
   * outstanding.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;

  /**
   * Switches for the long-press entries, checked both when the menu is built and when an entry is
   * chosen; shareAction separately decides whether the options menu keeps a pinned share item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareAction = true;

  /**
   * Visibility the blink runnable applies on its next tick; it flips after each tick.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  private int autoPlayTrack = -1;

  /**
   * Completes the asynchronous bind started in onStart or playTrack and reconciles the displayed
   * list with the service's list.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      playbackService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;
      // Controls are refreshed first so the paused check below sees the service state already
      // reflected in the buttons.
      updateState();

      if ((null != playbackService) && isCurrentPlaylist()
          && AudioService.PlaybackState.Paused == playbackService.getPlaybackState()) {
        startBlink();
      }

      // A non-empty service list equivalent to ours is adopted so both sides share one object and
      // its current index; an empty or missing one is replaced by ours; a non-empty different one
      // is left alone. Either way the service is told to start at 0 without auto start, so it
      // waits for an explicit play.
      if ((null != playlist) && (null != playbackService)) {
        Playlist servicePlaylist = playbackService.getPlaylist();
        if ((null != servicePlaylist) && (servicePlaylist.size() != 0)) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            playbackService.startIndex = 0;
            playbackService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          playbackService.setPlaylist(playlist);
          playbackService.startIndex = 0;
          playbackService.setAutoStart(false);
        }

        // Pending auto-play is consumed only here or in refreshList; a specific row from the
        // launch intent takes precedence over the play-first-track request.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Indicators read the stored modes, falling back to list or service values, after the list
      // decision above.
      updateShuffleIndicator(getCurrentPlaybackOrder());
      updateRepeatIndicator(getCurrentRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheServiceBound = true;
      // The cache is selected and this screen's file loaded before CacheSyncTask starts, because
      // the task reads entries from the background as soon as it runs.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio568962_cache.dat");
      // The task reaches the activity through a field rather than a constructor, so the field must
      // be set before execute().
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio568962.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheClient = null;
    }
  };

  // Toggles the current time display while playback is paused
  private BlinkController blinkController = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // The blink controller calls this repeatedly; nothing toggles until the current-time view
      // has been looked up.
      if (null != currentTimeView) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second during playback: each run writes the position to the bar and
   * the time label, then reposts itself only while the service is playing, so the loop ends by
   * itself on pause or stop.
   */
  private final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (null == playbackService) {
        return;
      }
      if (null != seekBar) {
        int progress = playbackService.getPosition();
        // A position of -1 shows 0:00 in the label, though the bar still receives the raw value.
        if (-1 != progress) {
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.format(progress));
        } else {
          seekBar.setProgress(progress);
          setCurrentTime("0:00");
        }
        if (playbackService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds share text for an item. With a title, non-empty details are added in parentheses in the
   * fixed order album, artist, year, then the URI if hasShareableUri; without a title the bare URI
   * is used. Example: title Intro, no album, artist X, year 1999 gives Intro (X, 1999). A null
   * item still yields listening_to with an empty argument.
   */
  private String getNowPlayingText(AudioItem item) {
    String nowPlayingText = "";
    if (null != item) {
      String label = item.title;
      if (null != label && label.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = null != album && album.length() > 0;
        boolean hasArtist = null != artist && artist.length() > 0;
        boolean hasYear = null != year && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          String title = label + " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
          label = title;
        }
        nowPlayingText = label;
        if (item.hasShareableUri()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += item.uri;
        }
      } else {
        label = item.uri;
        if (null != label && label.length() > 0) {
          nowPlayingText = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * Stores the request first so the dialog and permission callbacks can finish it. Without storage
   * permission it either explains in a confirm dialog (when the system says a rationale is due) or
   * requests directly, using the request code so onRequestPermissionsResult knows which sound to
   * set; with the permission it applies the sound at once.
   */
  private void setSoundWithPermission(final int type, final int track) {
    pendingType = type;
    pendingTrack = track;
    if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
              this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                      // pendingType still holds the request code stored on entry, so the
                      // permission result maps back to the same sound.
                      ActivityCompat.requestPermissions(
                          Audio568962.this,
                          new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                          pendingType);
                      break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel or any other button drops the pending request, as does dismissing the
                    // dialog.
                    default:
                      pendingType = -1;
                      pendingTrack = -1;
                      break;
                  }
                }
              },
              new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  pendingType = -1;
                  pendingTrack = -1;
                }
              } );
        } else {
          ActivityCompat.requestPermissions(
            this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            type);
        }
    } else {
      // An unknown type applies nothing, but the pending state is still cleared.
      switch (type) {
        case REQUEST_RINGTONE_PERMISSION:
          applySound(track, TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION_PERMISSION:
          applySound(track, TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM_PERMISSION:
          applySound(track, TYPE_ALARM);
          break;
      }
      pendingType = -1;
      pendingTrack = -1;
    }
  }

  /**
   * Loads a Playlist object belonging to the PlaylistManager service.
   */
  private void loadPlaylistFromManager(long interval) {
    Intent service = new Intent(
        "com.vallalor.nfsongs2020.Audio568962.PlaylistManager.action.LOAD", null, this,
        Audio568962_PlaylistManager.class);
    service.putExtra("com.vallalor.nfsongs2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // interval is the maximum acceptable age of the saved list in milliseconds; onCreate passes 0
    // while track info is pending or showing and one day otherwise.
    service.putExtra("com.vallalor.nfsongs2020.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
    startService(service);
  }

  /**
   * Fills the dialog fields from a fetch result. A result other than ResultItem.empty() (compared
   * by reference) puts the stream title under the item title after a blank line and builds a
   * status block of online flag, listeners, peak, maximum and bitrate, one per line; otherwise
   * only the item title is kept. Artist, album and year are cleared on both paths.
   */
  private void applyTrackInfo(AudioItem item, ResultItem result) {
    String shoutcast;
    if ((null != result) && (result != ResultItem.empty())) {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = result.getStreamTitle().length() > 0
          ? item.title + separator + separator + result.getStreamTitle()
          : item.title;

      shoutcast = getString(
          result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
      ) + separator;
      shoutcast += getString(
          R.string.metadata_current_listeners,
          result.currentListeners,
          result.uniqueListeners) + separator;
      shoutcast += getString(
          R.string.metadata_peak_listeners,
          result.peakListeners) + separator;
      shoutcast += getString(
          R.string.metadata_max_listeners,
          result.maxListeners) + separator;
      shoutcast += getString(
          R.string.metadata_bitrate,
          result.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }

    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the in-flight task and item at once, then posts the dialog swap to handler, which was
   * created with the activity on its main looper, so removing the progress dialog and showing the
   * info dialog happen there; the scroll offset resets so a new result opens at the top.
   */
  void showTrackInfo(final AudioItem item, final ResultItem result) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (null != handler) {
      handler.post(new Runnable() {
                     @Override
                     public void run() {
                       removeDialog(D_PROGRESS);
                       applyTrackInfo(item, result);
                       trackInfoScrollY = 0;
                       showingTrackInfo = true;
                       showDialog(D_INFO);
                       isNewHtml(item.uri);
                     }
                   }
      );
    }
  }

  /**
   * Updates the ImageButton for shuffle mode based on the given value.
   *
   * @param order The current order used by the playlist
   */
  private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
    ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (null != ib) {
      // SHUFFLE keeps whatever drawable is present and only applies the active tint.
      switch (order) {
        case SEQUENTIAL:
          ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          return;
      }
    }
  }

  /**
   * Applies the order to the displayed list and to the service's list. When switching to shuffle,
   * the service list is shuffled only if it does not match the displayed one, so a list that
   * matches the one just shuffled is not shuffled twice; the indicator, stored preference and
   * optional toast follow.
   */
  private void setPlaybackOrder(Playlist.PlaybackOrder order, String message) {
    if (null != playlist) {
      playlist.playbackOrder = order;
      if (order == Playlist.PlaybackOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist p = null;
    if (null != playbackService) {
      p = playbackService.getPlaylist();
    }
    if (null != p) {
      p.playbackOrder = order;
      if (order == Playlist.PlaybackOrder.SHUFFLE) {
        boolean shuffle = true;
        if (null != playlist) {
          shuffle = !p.matches(playlist);
        }
        if (shuffle) {
          p.shuffle();
        }
      }
    }

    updateShuffleIndicator(order);

    SharedPreferences settings = getPrefs(this);
    if (null != settings) {
      SharedPreferences.Editor editor = settings.edit();
      if (null != editor) {
        editor.putString(PREF_PLAYLIST_MODE, order.name());
        editor.commit();
      }
    }

    if (null != message && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Updates the ImageButton for repeat mode based on the given value.
   *
   * @param mode The current mode used by the playlist
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
    // and differ only by inactive versus active tint.
    ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (null != iv) {
      switch (mode) {
        case OFF:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          return;
      }
    }
  }

  /**
   * Sets the given mode for the playlist, service, and preferences, then updates the indicator.
   *
   * @param mode    The current mode used by the playlist
   * @param message An optional toast to display
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // The service is updated through its setter and the list field directly; whichever is absent
    // is skipped.
    if (null != playbackService) {
      playbackService.setRepeatMode(mode);
    }
    if (null != playlist) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences settings = getPrefs(this);
    if (null != settings) {
      SharedPreferences.Editor editor = settings.edit();
      if (null != editor) {
        editor.putString(PREF_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }

    if (null != message && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Opens a dialog to display a message to the user.<p>
   * Should be called only once the activity is visible.
   */
  private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener dialogListener,
      DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by its which argument.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, dialogListener)
        .setNegativeButton(android.R.string.cancel, dialogListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Updates the play/pause button visibility only; does not change track duration indicators or
   * seek bar.
   */
  private void updatePlayPauseButtons(boolean playing) {
    // Pause is shown only while playing and while the service holds the displayed list; for any
    // other list the play button stays visible. Both buttons are looked up once and cached.
    boolean showPause = playing && isCurrentPlaylist();
    if (null == playButton) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (null != playButton) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (null == pauseButton) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (null != pauseButton) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only when the cache service is bound and a file of that name exists in its cache
   * directory; a null or empty name, or no service, gives false without touching the file system.
   */
  private boolean isCachedOnDisk(String fileName) {
    return null != audioCacheService && null != fileName && fileName.length() > 0
        && new File(audioCacheService.getCacheDirectory(), fileName).exists();
  }

  /**
   * A null URI counts as not new, so D_PROGRESS shows empty info for it.
   */
  private boolean isNewHtml(String html) {
    // Check if this is the same bad html that we downloaded last time
    return null != html && !html.equals(lastBadHtml);
  }

  /**
   * Stores the pending request, then offers the system write-settings screen for this package; the
   * result returns through onActivityResult, where the request is retried only if the grant is now
   * present.
   */
  private void showWriteSettingsDialog(final int type, final int track) {
    pendingType = type;
    pendingTrack = track;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                Uri uri = Uri.parse( "package:com.vallalor.nfsongs2020" );
                intent.setData(uri);
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingTrack = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingTrack = -1;
          }
        });
  }

  /**
   * Hands p to the service while keeping the service's position. If the service list is a
   * different object but equivalent, its current index is carried into p, recomputed from the
   * service's current item (by item, then by URI) when the index is -1 or no longer points at that
   * item. A non-equivalent service list returns early without touching the service.
   */
  private void syncPlaylist(Playlist p) {
    if ((null == playbackService) || (null == p)) {
      return;
    }

    Playlist servicePlaylist = playbackService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.reset();
      if (!servicePlaylist.isSameObject(playlist)) {
        if (!servicePlaylist.isSameAs(p)) {
          return;
        }
        int currentIndex = servicePlaylist.getCurrentIndex();
        if ((currentIndex == -1)
            || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), playbackService.getCurrentItem())) {
          // Find the service's current track in the given playlist
          AudioItem serviceItem = playbackService.getCurrentItem();
          if (null != serviceItem) {
            currentIndex = p.indexOf(serviceItem);
            if (currentIndex == -1) {
              currentIndex = p.indexOf(serviceItem.uri);
            }
          } else {
            currentIndex = -1;
          }
        }
        // An index that is not valid for p, including -1, leaves p's own current index unchanged.
        if (p.isValidIndex(currentIndex)) {
          p.setCurrentIndex(currentIndex);
        }
      }
      // Make sure playerState between the two playlists matches
      p.playerState = playbackService.getPlaybackState();
    }
    playbackService.setPlaylist(p);
    playbackService.startIndex = 0;
  }

  /**
   * One Toast is reused so quick messages replace each other rather than queue; empty or null text
   * is ignored.
   */
  private void showToast(String text) {
    if (null == text || text.length() <= 0) {
      return;
    }
    if (null == toast) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (null != toast) {
      toast.setText(text);
      toast.show();
    }
  }

  /**
   * -1 means no swatch colour: the active tint then comes from the toolbar theme's foreground, or
   * keeps its initial value when no theme resolves. The inactive tint starts equal to it and is
   * blended with the toolbar theme when available; primary controls and time labels get the active
   * tint, shuffle and repeat the inactive one until their indicators update.
   */
  private void applyToolbarColor(int fullBackgroundColor) {
    if (-1 == fullBackgroundColor) {
      int themeRef = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
      if (0 != themeRef) {
        activeTint = ThemeUtils.getForeground(ThemeUtils.resolveThemeStyle(this, themeRef));
      }
    } else {
      activeTint = fullBackgroundColor;
    }
    inactiveTint = activeTint;

    int resId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
    if (0 != resId) {
      inactiveTint = ThemeUtils.blendColor(ThemeUtils.resolveThemeStyle(this, resId), activeTint);
    }

    ImageView v = (ImageView) findViewById(R.id.play);
    if (null != v) {
      v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView) findViewById(R.id.pause);
    if (null != v) {
      v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = (TextView) findViewById(R.id.track_title);
    if (null != tv) {
      tv.setTextColor(activeTint);
    }
    tv = (TextView) findViewById(R.id.time_current);
    if (null != tv) {
      tv.setTextColor(activeTint);
    }

    v = (ImageView) findViewById(R.id.prev);
    if (null != v) {
      v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView) findViewById(R.id.next);
    if (null != v) {
      v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    v = (ImageView) findViewById(R.id.indicator_shuffle);
    if (null != v) {
      v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView) findViewById(R.id.indicator_repeat);
    if (null != v) {
      v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView) findViewById(R.id.time_total);
    if (null != tv) {
      tv.setTextColor(activeTint);
    }
  }

  /**
   * Checks run in a fixed order, each ending in a long toast: storage mounted, a playlist present,
   * a valid index with an item, not a live stream, and telephony present when the type is
   * ringtone. Only then is SetRingtoneService started with the item, the playlist folder and the
   * RingtoneManager type; the receiver registered in onStart listens for its RINGTONE_SET and
   * ERROR broadcasts.
   */
  private void applySound(int track, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                     Toast.LENGTH_LONG).show();
      return;
    }
    if (null == playlist) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
    if (null == item) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (item.playerType.isLiveStream()) {
      Toast.makeText(
          this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
          Toast.LENGTH_LONG).show();
      return;
    }

    if (!hasTelephony() && TYPE_RINGTONE == type) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent i = new Intent(this, SetRingtoneService.class);
    i.putExtra("com.vallalor.nfsongs2020.SetRingtoneService.AUDIO_ITEM", item);
    i.putExtra("com.vallalor.nfsongs2020.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    i.putExtra("com.vallalor.nfsongs2020.SetRingtoneService.RINGTONE_TYPE", type);
    startService(i);
  }

  private void setTotalTime(String time) {
    if (null == totalTimeView) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (null != totalTimeView) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Selects the row in the displayed list, hands the whole list to the service and starts it with
   * a play intent carrying the index. titleView is cleared so the next setTitleText looks the view
   * up again. Nothing is sent when the adapter has no item there or the service is null.
   */
  private void playTrack(int index) {
    if (null != playlist) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = null != adapter ? (AudioItem) adapter.getItem(index) : null;
    if ((null != audioItem) && (null != playbackService)) {
      playbackService.setPlaylist(playlist);
      playbackService.startIndex = 0;
      playbackService.setAutoStart(false);
      Intent service = new Intent(
          playbackService.getPlayAction(),
          null, this, playbackService.getClass());
      service.putExtra("com.vallalor.nfsongs2020.extra.TRACK_INDEX", index);
      startService(service);
      titleView = null;
      // When unbound, the same intent also binds the service, and the UI update waits for
      // onServiceConnected instead of running now.
      if (!serviceBound) {
        bindPending = true;
        bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateState();
    }
  }

  private void setCurrentTime(String time) {
    if (null == currentTimeView) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (null != currentTimeView) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Always yields audio_event.
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Accepts only the three RingtoneManager types; anything else, including the request codes,
   * throws IllegalArgumentException.
   */
  private String getTypeLabel(int type) {
    String typeLabel;
    switch (type) {
      case TYPE_RINGTONE:
        typeLabel = getString(R.string.ringtone);
        break;
      case TYPE_NOTIFICATION:
        typeLabel = getString(R.string.notification_sound);
        break;
      case TYPE_ALARM:
        typeLabel = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeLabel;
  }

  /**
   * statusText records the text even when the view is missing, so it can be saved and compared
   * with no_track later.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (null == titleView) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (null != titleView) {
      titleView.setText(text);
    }
  }

  /**
   * Publishes a Playlist description with the current order and repeat mode through the manager's
   * static setter, then starts the EXPAND action with the resource ids of the track arrays and a
   * request to save afterwards. The spinner starts here and stops on PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status.
   */
  private void startPlaylistExpansion() {
    Intent service = new Intent(
        "com.vallalor.nfsongs2020.Audio568962.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio568962_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.playlistFile = "Audio568962/playlist_1";
    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.playbackOrder = getCurrentPlaybackOrder();
    builder.repeatMode = getCurrentRepeatMode();
    builder.id = getClass().getName();

    Audio568962_PlaylistManager.setCurrentPlaylist(builder.build());
    service.putExtra(
        "com.vallalor.nfsongs2020.PlaylistManager.extra.FILES_RES_ID", R.array.Audio568962_track_files);
    service.putExtra(
        "com.vallalor.nfsongs2020.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio568962_track_titles);
    service.putExtra(
        "com.vallalor.nfsongs2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio568962_track_descriptions);
    service.putExtra(
        "com.vallalor.nfsongs2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio568962_track_types);
    service.putExtra(
        "com.vallalor.nfsongs2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    service.putExtra(
        "com.vallalor.nfsongs2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(service);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use or swaps the list into the existing one, then restores the
   * saved scroll position. With a service present, pending auto-play starts only if the service is
   * preparing, or paused on a different list, and the request is consumed either way. Example:
   * autoPlayTrack 3 with the service paused on another list plays row 3 and resets autoPlayTrack
   * to -1.
   */
  private void refreshList() {
    if (null == recyclerView) {
      return;
    }
    if (null == recyclerView.getAdapter()) {
      recyclerView.setAdapter(new PlaylistAdapter(
          this, this, this, playlist, R.layout.audio_list_row_audio568962));
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (null != playlistAdapter) {
        playlistAdapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if ((null != playlist) && (null != playbackService)) {
      if (autoPlayTrack >= 0) {
        boolean sameList = playlist.isSameAs(playbackService.getPlaylist());
        if (playbackService.isPreparing() || (playbackService.isPaused() && !sameList)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean sameList = playlist.isSameAs(playbackService.getPlaylist());
        if (playbackService.isPreparing() || (playbackService.isPaused() && !sameList)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private static SharedPreferences getPrefs(Context c) {
    return c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  }

  /**
   * The list and service fallbacks apply only when getSavedRepeat returns null, which happens only
   * without a preferences object, because a missing key already yields OFF.
   */
  private Playlist.RepeatMode getCurrentRepeatMode() {
    Playlist.RepeatMode mode = getSavedRepeat();
    if (null == mode) {
      if (null != playlist) {
        mode = playlist.repeatMode;
      } else if (null != playbackService) {
        mode = playbackService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same precedence as getCurrentRepeatMode: a missing key yields SEQUENTIAL, so the fallbacks
   * apply only without a preferences object.
   */
  private Playlist.PlaybackOrder getCurrentPlaybackOrder() {
    Playlist.PlaybackOrder order = getSavedOrder();
    if (null == order) {
      if (null != playlist) {
        order = playlist.playbackOrder;
      } else if (null != playbackService) {
        order = playbackService.getPlaybackOrder();
      } else {
        order = Playlist.PlaybackOrder.SEQUENTIAL;
      }
    }
    return order;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
   */
  private Playlist.RepeatMode getSavedRepeat() {
    SharedPreferences p = getPrefs(this);
    return (null != p)
        ? Playlist.RepeatMode.valueOf(p.getString(
            PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
        : null;
  }

  private Playlist.PlaybackOrder getSavedOrder() {
    SharedPreferences p = getPrefs(this);
    return (null != p) ? Playlist.PlaybackOrder.valueOf(
                     p.getString(PREF_PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name()))
        : null;
  }

  /**
   * Restores the scroll position of the playlist from the activity's preferences.
   */
  private void restoreListPosition() {
    // Reads the activity-private preferences rather than PREFS_NAME; 0 when nothing was saved.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (null != prefs) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (null != layoutManager) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Saves the current scroll position of the playlist in the activity's preferences.
   */
  private void saveListPosition() {
    // Saves the first fully visible row, or 0 when none is, together with the list's player state
    // and current index, all in one commit.
    if (null == layoutManager) {
      return;
    }
    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == RecyclerView.NO_POSITION) {
      position = 0;
    }
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (null != settings) {
      SharedPreferences.Editor editor = settings.edit();
      if (null != editor) {
        editor.putInt("listIndex", position);
        if (null != playlist) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Unlike updateState, leaves the total time and title untouched.
   */
  private void resetSeekBar() {
    if (null == seekBar) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (null != seekBar) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * The main gate for UI updates: true only when the service is bound and holds a list equivalent
   * to the displayed one.
   */
  private boolean isCurrentPlaylist() {
    return ((null != playbackService) && (null != playlist) &&
            playlist.isSameAs(playbackService.getPlaylist()));
  }

  /**
   * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
   */
  private boolean canWriteSettings() {
    boolean canWriteVerify = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteVerify = Settings.System.canWrite(this);
    }
    return canWriteVerify;
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as absent,
   * which hides and blocks the ringtone action.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return null == telephonyManager || TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType();
  }

  private void startBlink() {
    if (null != blinkController) {
      blinkController.start();
    }
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * With the menu item present the spinner view is attached now; otherwise refreshSpinning defers
   * it until onCreateOptionsMenu finds the item.
   */
  private void startRefreshAnimation() {
    if (null != refreshItem) {
      refreshItem.setActionView(R.layout.refresh_progress);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  private void stopRefreshAnimation() {
    if (null != refreshItem) {
      refreshItem.setActionView(null);
    }
    refreshSpinning = false;
  }

  /**
   * Rebuilds the control strip. When the service holds the displayed list the bar is enabled and,
   * if a track is loaded, its maximum, position, total time and title come from the service; the
   * title is replaced only when none is shown or it reads no_track, so a more specific now-playing
   * text survives. Otherwise every control resets to the no-track state, the blink stops and the
   * rows are redrawn.
   */
  private void updateState() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (null != seekBar) {
      if ((null != playbackService) && isCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (playbackService.hasTrack()) {
          seekBar.setMax(playbackService.getDuration());
          if ((null == titleView) || (null == statusText) || statusText.equals(getString(R.string.no_track))) {
            setTitleText(playbackService.getTitle());
          }
          String timeText;
          int progress = playbackService.getPosition();
          if (-1 != progress) {
            seekBar.setProgress(progress);
            timeText = TimeFormatter.format(progress);
          } else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTime(timeText);

          progress = playbackService.getDuration();
          timeText = -1 != progress ? TimeFormatter.format(progress) : "0:00";
          setTotalTime(timeText);

          // Starts the progressUpdater loop only while the service is playing.
          if (playbackService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Reattached on each call; only drags by the user seek, and only while the list is still
        // current, while the label follows the drag in any case.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (null != playbackService)) {
                  if (isCurrentPlaylist()) {
                    playbackService.seekTo(progress);
                  }
                  setCurrentTime(TimeFormatter.format(progress));
                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar seekBar) {
              }

              @Override
              public void onStopTrackingTouch(SeekBar seekBar) {
              }
            }
        );

        updatePlayPauseButtons(playbackService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTitleText(getString(R.string.no_track));

      stopBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (null != adapter) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The list goes through the manager's static holder before SAVE starts, because the intent
   * carries only the file name.
   */
  private void savePlaylist() {
    Intent service = new Intent(
        "com.vallalor.nfsongs2020.Audio568962.PlaylistManager.action.SAVE", null, this,
        Audio568962_PlaylistManager.class);

    service.putExtra("com.vallalor.nfsongs2020.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio568962_PlaylistManager.setCurrentPlaylist(playlist);
    startService(service);
  }

  /**
   * Leaves the label visible afterwards, so stopping mid-cycle never leaves the time hidden.
   */
  private void stopBlink() {
    if (null != blinkController && null != currentTimeView) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Negative indices from the adapter are ignored.
   */
  @Override
  public void onItemSelected(int idx) {
    if (idx < 0) {
      return;
    }
    playTrack(idx);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry uses the row index as its item id and a group id as the action that
   * onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
   * Ringtone also needs telephony, and an invalid index leaves the menu empty.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int idx) {
    if (null != playlist && playlist.isValidIndex(idx)) {
      AudioItem item = playlist.getItem(idx);
      if (null != item) {
        menu.setHeaderTitle(item.title);
        menu.add(6, idx, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, idx, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, idx, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, idx, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, idx, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio568962_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * If the write-settings grant is now present the stored request is replayed through
   * setSoundWithPermission, which may still ask for storage permission; otherwise the request is
   * dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (REQUEST_WRITE_SETTINGS == requestCode) {
      if (canWriteSettings()) {
        if (-1 != pendingType && -1 != pendingTrack) {
          setSoundWithPermission(pendingType, pendingTrack);
        }
      } else {
        pendingType = -1;
        pendingTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (null != v) {
      int id = v.getId();
      // Play hands the displayed list to the service and sends its current index, or 0 without a
      // list.
      if (id == R.id.play) {
        if (playbackService != null) {
          playbackService.setPlaylist(playlist);
          playbackService.startIndex = 0;
          Intent service = new Intent(
              playbackService.getPlayAction(), null, this, playbackService.getClass());
          service.putExtra("com.vallalor.nfsongs2020.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          service.putExtra("com.vallalor.nfsongs2020.extra.PLAYER_TYPE", 0);
          startService(service);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (playbackService != null) {
          Intent intent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (playbackService != null) {
          Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // Previous and next command the service only when it holds the displayed list; otherwise
        // they only move the selection in the displayed list and redraw the rows.
        if (isCurrentPlaylist()) {
          Intent intent = new Intent(playbackService.getPrevAction(), null, this, playbackService.getClass());
          startService(intent);
        } else {
          // Apply the change to the displayed list only
          if (null != playlist) {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isCurrentPlaylist()) {
          Intent i = new Intent(playbackService.getNextAction(), null, this, playbackService.getClass());
          startService(i);
        } else {
          // Apply the change to the displayed list only
          if (null != playlist) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }

      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between the two orders, with a toast for each.
        Playlist.PlaybackOrder order = getCurrentPlaybackOrder();
        if (Playlist.PlaybackOrder.SEQUENTIAL == order) {
          order = Playlist.PlaybackOrder.SHUFFLE;
          setPlaybackOrder(order, getString(R.string.audio_shuffle_is_on));
        } else {
          order = Playlist.PlaybackOrder.SEQUENTIAL;
          setPlaybackOrder(order, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
        Playlist.RepeatMode mode = getCurrentRepeatMode();
        switch (mode) {
          case OFF:
            mode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(mode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            mode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(mode, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            mode = Playlist.RepeatMode.OFF;
            setRepeatMode(mode, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row index and the group id selects the action; -1 goes straight to the
    // superclass.
    int idx = item.getItemId();
    if (-1 != idx) {
      int groupId = item.getGroupId();
      // Track info remembers the item and shows the progress dialog; onPrepareDialog then starts
      // the fetch for trackInfoItem.
      if (6 == groupId) {
        if (null != playlist) {
          AudioItem audioItem = playlist.getItem(idx);
          if (null != audioItem) {
            trackInfoItem = audioItem;
            showDialog(D_PROGRESS);
          }
        }
        return true;
      }

      // Sound groups 1 to 3 first need the write-settings grant; without it the user is sent to
      // settings and the request resumes in onActivityResult.
      switch (groupId) {
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(REQUEST_RINGTONE_PERMISSION, idx);
            } else {
              showWriteSettingsDialog(REQUEST_RINGTONE_PERMISSION, idx);
            }
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(REQUEST_NOTIFICATION_PERMISSION, idx);
            } else {
              showWriteSettingsDialog(REQUEST_NOTIFICATION_PERMISSION, idx);
            }
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(REQUEST_ALARM_PERMISSION, idx);
            } else {
              showWriteSettingsDialog(REQUEST_ALARM_PERMISSION, idx);
            }
          }
          break;
        case 4:
          if (shareEnabled) {
            Intent i = null;
            if (null != this.playlist) {
              AudioItem audioItem = this.playlist.getItem(idx);
              if (null != audioItem) {
                String text = getNowPlayingText(audioItem);
                if (0 == text.length()) {
                  text = getString(R.string.listening_to, ThemeInfo.getThemeName(this, this.themeId));
                }
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (null != i) {
              startActivity(i);
            }
          }
          break;
        case 11:
          // Download the track and play it once the download completes
          if (null != playlist) {
            AudioItem audioItem = playlist.getItem(idx);
            if (null != audioItem && audioItem.isDownloadable() && !audioItem.playerType.isLiveStream()) {
              // Separate values from RequestCodes.next() give the play and load PendingIntents
              // their own request codes.
              int requestCode = RequestCodes.next();
              String title = audioItem.title;
              Intent playIntent = new Intent(
                  "com.vallalor.nfsongs2020.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.vallalor.nfsongs2020.extra.TRACK_INDEX", idx);
              playIntent.putExtra("com.vallalor.nfsongs2020.extra.PLAYER_TYPE", 0);
              if (null != playlist) {
                playIntent.putExtra("com.vallalor.nfsongs2020.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.vallalor.nfsongs2020.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio568962_PlaylistManager.getPrefsName());
              if (null != title && !title.isEmpty()) {
                playIntent.putExtra("com.vallalor.nfsongs2020.extra.TITLE", title);
              }
              // Besides the index, list id and optional title, the play intent carries a
              // PendingIntent for the manager's load intent on the same playlist file.
              Intent loadIntent = Audio568962_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
              playIntent.putExtra("com.vallalor.nfsongs2020.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (null != autoplayIntent) {
                // With the cache bound the download is requested directly; otherwise the cache
                // service is started with an equivalent DOWNLOAD intent carrying the autoplay flag
                // and the same PendingIntent.
                if (null != audioCacheService) {
                  audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                } else {
                  Intent downloadIntent = new Intent(
                      "com.vallalor.nfsongs2020.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.vallalor.nfsongs2020.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.vallalor.nfsongs2020.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.vallalor.nfsongs2020.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(downloadIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(
                    this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Queues a download without autoplay, again falling back to an intent when the cache is
        // not bound.
        case 12:
          if (null != playlist) {
            AudioItem audioItem = playlist.getItem(idx);
            if (null != audioItem && audioItem.isDownloadable() && !audioItem.playerType.isLiveStream()) {
              if (null == audioCacheService) {
                Intent downloadIntent = new Intent(
                    "com.vallalor.nfsongs2020.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.vallalor.nfsongs2020.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.vallalor.nfsongs2020.extra.AUTOPLAY", false);
                startService(downloadIntent);
              } else {
                audioCacheService.enqueueDownload(audioItem.uri);
              }
            }
          }
          break;
        // Cancelling works only with the cache bound; there is no intent fallback here.
        case 13:
          if (null != playlist && null != audioCacheService) {
            AudioItem audioItem = playlist.getItem(idx);
            if (null != audioItem) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14:
        case 15:
          playTrack(idx);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop act only when the service holds the displayed list and the row is
        // selectable.
        case 16:
          if (null != playbackService && null != playlist
              && playlist.isSameAs(playbackService.getPlaylist()) && playlist.isSelectable(idx)) {
            playbackService.startIndex = 0;
            playbackService.setAutoStart(false);
            Intent intent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
            startService(intent);
          }
          break;
        case 17:
          if (null != playbackService && null != playlist
              && playlist.isSameAs(playbackService.getPlaylist()) && playlist.isSelectable(idx)) {
            playbackService.startIndex = 0;
            playbackService.setAutoStart(false);
            Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
            startService(intent);
          }
          break;
        case 18: { // Restart
          // Restart seeks to 0 when the row belongs to the current list, and in either case sets
          // the cache entry value for its URI to 0 when the cache is bound; the rows are redrawn
          // only if one of those happened.
          if (null != playbackService && null != playlist) {
            boolean handled = false;
            if (playlist.isSameAs(playbackService.getPlaylist()) && playlist.isSelectable(idx)) {
              playbackService.startIndex = 0;
              playbackService.setAutoStart(false);
              playbackService.seekTo(0);
              if (null != audioCacheService) {
                audioCacheService.setEntryValue(playlist.getUri(idx), 0);
              }
              handled = true;
            } else if (null != audioCacheService) {
              audioCacheService.setEntryValue(playlist.getUri(idx), 0);
              handled = true;
            }
            if (handled) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (null != adapter) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19:
          // Deletes the cached file for the row, through the bound cache or through a DELETE
          // intent.
          if (null != playlist) {
            AudioItem audioItem = playlist.getItem(idx);
            if (null != audioItem) {
              if (null == audioCacheService) {
                Intent deleteIntent = new Intent(
                    "com.vallalor.nfsongs2020.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.vallalor.nfsongs2020.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              } else {
                audioCacheService.deleteCachedFile(audioItem.uri);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio568962_activity_title);

    // The control strip is inflated from a ViewStub with NO_ID, so its root keeps the id from its
    // own layout rather than one set on the stub; a failed inflate hides the stub.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (null != stub) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (null == stub.inflate()) {
        stub.setVisibility(View.GONE);
      }
    }

    if (null == playButton) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (null != playButton) {
      playButton.setOnClickListener(this);
    }
    if (null == pauseButton) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (null != pauseButton) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton ib = (ImageButton) findViewById(R.id.prev);
    if (null != ib) {
      ib.setOnClickListener(this);
    }
    ib = (ImageButton) findViewById(R.id.next);
    if (null != ib) {
      ib.setOnClickListener(this);
    }
    ib = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (null != ib) {
      ib.setOnClickListener(this);
    }
    ib = (ImageButton) findViewById(R.id.indicator_repeat);
    if (null != ib) {
      ib.setOnClickListener(this);
    }

    // recyclerView must exist, since playTrack, updateState and the receivers call getAdapter on
    // it without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (-1 == themeId) {
      themeId = ThemeInfo.getThemeId(this);
    }

    boolean trackInfoPending;
    // A saved trackInfoItem means a fetch was in progress, so it counts as pending like an open
    // info dialog, which sets the playlist max age to 0 below.
    if (null != savedInstanceState) {
      trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (null != trackInfoItem) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (null != statusText) {
        setTitleText(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    } else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    if (null != intent) {
      // Row requested by the launching intent, played once both list and service are ready; -1
      // when absent.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager is idle, an expandable list is requested from its saved file, while a fixed
    // list is built here from the resource arrays and shown at once. When it is busy, the result
    // arrives through PlaylistManagerReceiver, and the flags are recomputed only on a fresh start
    // because a restored Bundle already carried them.
    if (!Audio568962_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(
          this, R.array.Audio568962_track_types, R.array.Audio568962_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // Saved playlists older than one day are reloaded
        loadPlaylistFromManager(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistFile = "Audio568962/playlist_1";
        Playlist.Builder resourceBuilder = builder.fromResources(this,
            R.array.Audio568962_track_files,
            R.array.Audio568962_track_titles,
            R.array.Audio568962_track_descriptions,
            R.array.Audio568962_track_types);
        resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        resourceBuilder.playbackOrder = getCurrentPlaybackOrder();
        resourceBuilder.repeatMode = getCurrentRepeatMode();
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    } else {
      if (null == savedInstanceState) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(
            this, R.array.Audio568962_track_types, R.array.Audio568962_track_files);
      }
      if (Audio568962_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.NONE);
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (null != display) {
      lastRotation = display.getRotation();
    }
    // -1 makes applyToolbarColor derive tints from the toolbar theme until onToolbarSwatchReady
    // supplies a colour.
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // Cancelling cancels the running fetch and removes the dialog, so the next showDialog builds
      // and prepares a fresh one; removal happens only when a task was running.
      case D_PROGRESS: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                             @Override
                                             public void onCancel(DialogInterface dialog) {
                                               if (null != trackInfoTask) {
                                                 trackInfoTask.cancel(true);
                                                 trackInfoTask = null;
                                                 trackInfoItem = null;
                                                 removeDialog(D_PROGRESS);
                                               }
                                             }
                                           }
        );
        break;
      }

      case D_INFO: {
        // Inflated once per created dialog and kept in trackInfoView, which onPrepareDialog fills
        // and onSaveInstanceState reads the scroll offset from; OK and cancel both clear
        // showingTrackInfo.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                  }
                }
            )
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }
            )
            .create();
        break;
      }

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // shareAction pins the share item to the toolbar; otherwise it is removed.
    if (shareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for lists that need refreshing, and a spinner requested before
    // the menu existed starts here.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.NONE);
  }

  @Override
  public void onDestroy() {
    if (null != trackInfoTask) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    playbackService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The scroll position is saved before expansion so refreshList can restore it when the
        // expanded list arrives.
        saveListPosition();
        startPlaylistExpansion();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // Menu repeat choices require a list; the shuffle choices do not.
      case R.id.repeat_mode_all:
        if (null != playlist) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (null != playlist) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (null != playlist) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.share:
        String text = "";

        // Share prefers the service's track: its title unless it is no_track, plus its shareable
        // URI; otherwise the list's current item through getNowPlayingText; empty text falls back
        // to the theme name.
        if (null != playbackService && playbackService.hasTrack()) {
          String title = playbackService.getTitle();
          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = playbackService.getCurrentItem();
          if (null != audioItem && audioItem.hasShareableUri()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += audioItem.uri;
          }
        } else if (null != playlist && -1 != playlist.getCurrentIndex()) {
          text = getNowPlayingText(playlist.getCurrentItem());
        }

        if (0 == text.length()) {
          text = getString(R.string.listening_to, ThemeInfo.getThemeName(this, themeId));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);

        handled = true;
        break;

      case R.id.shuffle_mode_off:
        setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        if (playbackService != null) {
          Intent service = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
          startService(service);
        }
        handled = true;
        break;

      default:
        handled = false;
        break;
    }
    // Unhandled items, including the shuffle choices, also reach the superclass.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Scroll position and player state are saved on each pause; retainingInstance is reset here
    // and set in onRetainCustomNonConfigurationInstance.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each optional section shows its heading, divider and text only when its field is non-empty
    // and hides all three otherwise; since applyTrackInfo clears artist, album and year, those
    // sections stay hidden on that path.
    if (D_INFO == id) {
      if (showingTrackInfo && null != trackInfoView) {
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (null != tv) {
          tv.setText(null != trackInfoTitle && trackInfoTitle.length() > 0
              ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }

        View v1 = trackInfoView.findViewById(R.id.artist_heading);
        View v2 = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
          if (null != v1) {
            v1.setVisibility(View.VISIBLE);
          }
          if (null != v2) {
            v2.setVisibility(View.VISIBLE);
          }
          if (null != tv) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (null != v1) {
            v1.setVisibility(View.GONE);
          }
          if (null != v2) {
            v2.setVisibility(View.GONE);
          }
          if (null != tv) {
            tv.setVisibility(View.GONE);
          }
        }

        v1 = trackInfoView.findViewById(R.id.album_heading);
        v2 = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
          if (null != v1) {
            v1.setVisibility(View.VISIBLE);
          }
          if (null != v2) {
            v2.setVisibility(View.VISIBLE);
          }
          if (null != tv) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (null != v1) {
            v1.setVisibility(View.GONE);
          }
          if (null != v2) {
            v2.setVisibility(View.GONE);
          }
          if (null != tv) {
            tv.setVisibility(View.GONE);
          }
        }

        v1 = trackInfoView.findViewById(R.id.year_heading);
        v2 = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (null != trackInfoYear && trackInfoYear.length() > 0) {
          if (null != v1) {
            v1.setVisibility(View.VISIBLE);
          }
          if (null != v2) {
            v2.setVisibility(View.VISIBLE);
          }
          if (null != tv) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (null != v1) {
            v1.setVisibility(View.GONE);
          }
          if (null != v2) {
            v2.setVisibility(View.GONE);
          }
          if (null != tv) {
            tv.setVisibility(View.GONE);
          }
        }

        v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
        v2 = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
          if (null != v1) {
            v1.setVisibility(View.VISIBLE);
          }
          if (null != v2) {
            v2.setVisibility(View.VISIBLE);
          }
          if (null != tv) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (null != v1) {
            v1.setVisibility(View.GONE);
          }
          if (null != v2) {
            v2.setVisibility(View.GONE);
          }
          if (null != tv) {
            tv.setVisibility(View.GONE);
          }
        }

        v1 = trackInfoView.findViewById(R.id.description_heading);
        v2 = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
          if (null != v1) {
            v1.setVisibility(View.VISIBLE);
          }
          if (null != v2) {
            v2.setVisibility(View.VISIBLE);
          }
          if (null != tv) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);

            // Posted so the saved offset is applied after the text has been laid out.
            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (null != scroll) {
              scroll.post(new Runnable() {
                            @Override
                            public void run() {
                              scroll.scrollTo(0, trackInfoScrollY);
                            }
                          }
              );
            }
          }
        } else {
          if (null != v1) {
            v1.setVisibility(View.GONE);
          }
          if (null != v2) {
            v2.setVisibility(View.GONE);
          }
          if (null != tv) {
            tv.setVisibility(View.GONE);
          }
        }
      }
    } else if (D_PROGRESS == id) {
      // Starts the fetch each time the progress dialog is prepared. Live streams are queried
      // unless isNewHtml says the URI equals lastBadHtml, which shows empty info at once; assets
      // are opened through the asset manager, and other items are fetched by URI.
      final AudioItem item = trackInfoItem;
      if (null != item) {
        if (item.playerType.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            trackInfoItem = item;
            ItemStreamListener listener = new ItemStreamListener(this, item);
            StreamInfoTask task = new StreamInfoTask(listener);
            trackInfoTask = task;
            task.execute(item.uri);
          } else {
            showTrackInfo(item, ResultItem.empty());
          }
        } else {
          trackInfoItem = item;
          MetadataListener listener = new MetadataListener(item);
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;
            try {
              // With a non-empty playlist folder the asset path is folder/uri; for example folder
              // a and uri b.mp3 open a/b.mp3.
              String filename = item.uri;
              String folder = playlist.folder;
              if (null != folder && !"".equals(folder)) {
                filename = folder + "/" + filename;
              }
              task.execute(getAssets().openFd(filename));
            } catch (IOException e) {
              e.printStackTrace();
              // After a failed open the state is cleared, and the dialog is removed (with the error
              // toast) by a post rather than inside onPrepareDialog.
              trackInfoTask = null;
              trackInfoItem = null;
              if (null != handler) {
                handler.post(new TrackInfoErrorRunnable(this));
              }
            }
          } else {
            UrlInfoTask task = new UrlInfoTask(listener);
            trackInfoTask = task;
            task.execute(item.uri);
          }
        }
      } else {
        // Remove the dialog via post so it doesn't interrupt other dialogs.
        if (null != handler) {
          handler.post(new Runnable() {
                         @Override
                         public void run() {
                           removeDialog(D_PROGRESS);
                         }
                       }
          );
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries matching the stored order and repeat mode each time the menu
    // opens; any mode other than ONE_TRACK or ALL_TRACKS checks off.
    MenuItem m = menu.findItem(R.id.shuffle_mode);
    if (m != null) {
      SubMenu sm = m.getSubMenu();
      if (sm != null) {
        Playlist.PlaybackOrder order = getCurrentPlaybackOrder();
        int id = Playlist.PlaybackOrder.SEQUENTIAL == order
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on;
        MenuItem mi = sm.findItem(id);
        if (null != mi) {
          mi.setChecked(true);
        }
      }
    }

    m = menu.findItem(R.id.repeat_mode);
    if (m != null) {
      SubMenu sm = m.getSubMenu();
      if (sm != null) {
        Playlist.RepeatMode mode = getCurrentRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem mi = sm.findItem(id);
        if (null != mi) {
          mi.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the one passed by setSoundWithPermission; the sound is applied only when
    // the first result is a grant, and the pending state is cleared on every outcome, including
    // codes handed to the superclass.
    switch (requestCode) {
      case REQUEST_RINGTONE_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applySound(pendingTrack, TYPE_RINGTONE);
        }
        break;
      case REQUEST_NOTIFICATION_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applySound(pendingTrack, TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_ALARM_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applySound(pendingTrack, TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingTrack = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // An expandable list is refreshed on return: an EXPANDED status starts a new expansion, a
    // SAVED one reloads it with a one-day age limit, and other statuses leave the list as is.
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Audio568962_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpansion();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylistFromManager(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no offset
    // is written and onCreate falls back to 0.
    if (null != trackInfoItem) {
      outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
    }
    outState.putString(LAST_BAD7_HTML, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && null != trackInfoView) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (null != scrollView) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
    outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to Service
    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent service = new Intent(
          "com.vallalor.nfsongs2020.audio.action.START", null, this, AudioService.class);
      service.putExtra("com.vallalor.nfsongs2020.extra.PLAYER_TYPE", 0);
      bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered with the local broadcast manager only when absent,
    // and onStop unregisters and nulls it, so repeated starts never register twice.
    if (null == audioReceiver) {
      IntentFilter filter = new IntentFilter("com.vallalor.nfsongs2020.broadcast.STATE_CHANGED");
      filter.addAction("com.vallalor.nfsongs2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.vallalor.nfsongs2020.broadcast.POSITION_CHANGED");
      filter.addAction("com.vallalor.nfsongs2020.broadcast.TRACK_CHANGED");
      filter.addAction("com.vallalor.nfsongs2020.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (null != audioReceiver) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (null == ringToneReceiver) {
      IntentFilter filter = new IntentFilter("com.vallalor.nfsongs2020.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.vallalor.nfsongs2020.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringToneReceiver = new SetRingtoneReceiver();
      if (null != ringToneReceiver) {
        broadcastManager.registerReceiver(ringToneReceiver, filter);
      }
    }

    if (null == playlistManagerReceiver) {
      IntentFilter filter = new IntentFilter(
          "com.vallalor.nfsongs2020.Audio568962.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.vallalor.nfsongs2020.Audio568962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.vallalor.nfsongs2020.Audio568962.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.vallalor.nfsongs2020.Audio568962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.vallalor.nfsongs2020.Audio568962.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (null != playlistManagerReceiver) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Runs with whatever service reference is held now; onServiceConnected calls it again once the
    // bind completes.
    updateState();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Saving happens only for expandable lists and only when the manager is not already saving or
    // expanding.
    if (playlistExpandable && !Audio568962_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (null != cacheSyncTask) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindPending = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (null != audioReceiver) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (null != ringToneReceiver) {
      broadcastManager.unregisterReceiver(ringToneReceiver);
      ringToneReceiver = null;
    }
    if (null != playlistManagerReceiver) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached view references are dropped so the next start looks them up again.
    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int statusBarColor, int fullBackgroundColor) {
    // -1 means no colour for that slot; a status bar colour paints the control strip, and the full
    // background colour drives the control tints.
    if (-1 != statusBarColor) {
      toolbarColor = statusBarColor;
      // color the media controls to match the status bar
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (null != layout) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(fullBackgroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Hands a stream result straight to showTrackInfo.
   */
  private class StreamInfoListener implements TrackInfoTask.ResultListener {
    private final AudioItem item;

    StreamInfoListener(AudioItem item) {
      this.item = item;
    }

    @Override
    public void onResult(ResultItem result) {
      showTrackInfo(item, result);
    }
  }

  /**
   * Forwards the metadata part of a result to a TrackInfoHandler for the item.
   */
  private class MetadataListener implements TrackInfoTask.ResultListener {
    private final AudioItem item;

    MetadataListener(AudioItem item) {
      this.item = item;
    }

    @Override
    public void onResult(ResultItem result) {
      new TrackInfoHandler(Audio568962.this, item).onTrackInfo(result.trackInfo);
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.vallalor.nfsongs2020.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.vallalor.nfsongs2020.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * LOADED and EXPANDED both adopt the manager's current list, reapply the stored repeat and
   * order, sync it with the service and redisplay it. sameList is computed before the swap and is
   * true only when the service is bound and holds no list or one equivalent to the old displayed
   * list; the service then also receives the new list. LOADED also saves the list and refreshes
   * the controls; EXPANDED stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.vallalor.nfsongs2020.Audio568962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean sameList = true;
        if ((null == playbackService) ||
            (null != playbackService.getPlaylist() && !playbackService.getPlaylist().isSameAs(playlist))) {
          sameList = false;
        }

        Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
        Playlist.PlaybackOrder order = getCurrentPlaybackOrder();

        Playlist loadedPlaylist = Audio568962_PlaylistManager.getCurrentPlaylist();
        if (null != loadedPlaylist) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = order;
          syncPlaylist(playlist);
          refreshList();

          updateShuffleIndicator(getCurrentPlaybackOrder());
          updateRepeatIndicator(getCurrentRepeatMode());
          savePlaylist();
          if (sameList) {
            playbackService.setPlaylist(playlist);
            playbackService.startIndex = 0;
          }
          updateState();

          if ((null != playbackService) && isCurrentPlaylist()
              && AudioService.PlaybackState.Paused == playbackService.getPlaybackState()) {
            startBlink();
          }
        }
        return;
      }
      // A list that could not be loaded is rebuilt by expansion instead.
      if ("com.vallalor.nfsongs2020.Audio568962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        startPlaylistExpansion();
        return;
      }
      if ("com.vallalor.nfsongs2020.Audio568962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean sameList = true;
        if ((null == playbackService) ||
            (null != playbackService.getPlaylist() && !playbackService.getPlaylist().isSameAs(playlist))) {
          sameList = false;
        }

        Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
        Playlist.PlaybackOrder order = getCurrentPlaybackOrder();

        Playlist loadedPlaylist = Audio568962_PlaylistManager.getCurrentPlaylist();
        if (null != loadedPlaylist) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = order;
          syncPlaylist(playlist);
          refreshList();

          updateShuffleIndicator(getCurrentPlaybackOrder());
          updateRepeatIndicator(getCurrentRepeatMode());

          if (sameList) {
            playbackService.setPlaylist(playlist);
            playbackService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      if (!"com.vallalor.nfsongs2020.Audio568962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.vallalor.nfsongs2020.Audio568962.PlaylistManager.broadcast.ERROR".equals(action)) {
        String stateString = intent.getStringExtra("com.vallalor.nfsongs2020.PlaylistManager.extra.STATUS");
        if (null != stateString) {
          // valueOf throws if the status text is not a PlaylistStatus name; only ERROR_EXPANDING
          // stops the spinner.
          PlaylistStatus state = PlaylistStatus.valueOf(stateString);
          switch (state) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored while the service holds some other list, so this screen follows
      // only its own playback.
      if (!isCurrentPlaylist()) {
        return;
      }

      if ("com.vallalor.nfsongs2020.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.vallalor.nfsongs2020.extra.STATE");
        intent.getIntExtra("com.vallalor.nfsongs2020.extra.PLAYER_TYPE", 0);
        // Preparing shows the title and pause button at 0:00, Stopped resets the bar and clears a
        // real title, Playing rebuilds from the service and Paused shows play and starts blinking.
        // valueOf throws on a null or unknown state string.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (null != playbackService) {
              setTitleText(playbackService.getTitle());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (null != seekBar) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlink();
            if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          case Playing:
            updateState();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.vallalor.nfsongs2020.broadcast.POSITION_CHANGED".equals(action)) {
        if (null != seekBar) {
          int currentSeekPosition = intent.getIntExtra("com.vallalor.nfsongs2020.extra.SEEK_POSITION", 0);
          seekBar.setProgress(currentSeekPosition);
          setCurrentTime(TimeFormatter.format(currentSeekPosition));
        }
      } else if ("com.vallalor.nfsongs2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.vallalor.nfsongs2020.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; while stopped with a real title shown, the text is blanked
        // instead.
        if ((null == nowPlaying) || (0 == nowPlaying.length())) {
          nowPlaying = getString(R.string.no_track);
        } else {
          if (null != playbackService
              && playbackService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && (null != statusText) && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }

        setTitleText(nowPlaying);
      } else if ("com.vallalor.nfsongs2020.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.vallalor.nfsongs2020.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.vallalor.nfsongs2020.extra.ERROR_MESSAGE");
        if (null != errorMessage) {
          setTitleText(errorMessage);
        }
      }
    }
  }

  // Reconciles the cache entries with the playlist and the playback state
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by cacheConnection before execute; doInBackground reads activity fields from the
     * background thread.
     */
    Audio568962 activity;

    /**
     * Walks every row while not cancelled and reconciles its cache entry: a cached flag is dropped
     * unless on Wi-Fi with the file present, and a DOWNLOADED entry becomes cached under that
     * condition or reverts to NONE. With the service bound, queued downloads restart when online,
     * PLAYING or STREAMING entries not selected in a shared list become STOPPED, and the selected
     * row takes the service's state.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if ((null != playlist) && (null != activity.audioCacheService)) {
        boolean isWifi = ConnectivityUtils.isWifi();
        boolean isOnline = ConnectivityUtils.isOnline();
        if (null != activity.playbackService) {
          boolean sameList = activity.playlist.isSameAs(activity.playbackService.getPlaylist());
          AudioItem serviceSelectedItem =
              sameList ? activity.playbackService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (null == item) {
              continue;
            }
            String uri = item.uri;
            boolean isSelected = item.isSameAs(serviceSelectedItem);
            if (activity.audioCacheService.hasEntry(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getEntry(uri);
              if (cacheItem.isCached) {
                if (!(isWifi && activity.isCachedOnDisk(cacheItem.fileName))) {
                  activity.audioCacheService.setEntryFlag(uri, false);
                  changed = true;
                }
              } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                if (isWifi && activity.isCachedOnDisk(cacheItem.fileName)) {
                  activity.audioCacheService.setEntryFlag(uri, true);
                } else {
                  activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              // Resume queued downloads when online, stop stale playback states
              CacheItem.CacheState status = cacheItem.status;
              if (isOnline && status == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.playerType.isLiveStream()) {
                  activity.audioCacheService.enqueueDownload(item.uri);
                }
              } else if (((status == CacheItem.CacheState.PLAYING) ||
                  (status == CacheItem.CacheState.STREAMING)) && (!sameList || !isSelected)) {
                activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            if (sameList && isSelected) {
              CacheItem.CacheState status;
              if (activity.playbackService.isPlaying()) {
                if (activity.playbackService.isStreaming()) {
                  status = CacheItem.CacheState.STREAMING;
                } else {
                  status = CacheItem.CacheState.PLAYING;
                }
              } else {
                // A selected row that is neither playing nor paused keeps its entry status.
                if (!activity.playbackService.isPaused()) {
                  continue;
                }
                status = CacheItem.CacheState.PAUSED;
              }
              activity.audioCacheService.setEntryStatus(uri, status);
              changed = true;
            }
          }
        } else {
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (null == item) {
              continue;
            }
            String uri = item.uri;

            if (activity.audioCacheService.hasEntry(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getEntry(uri);
              if (cacheItem.isCached) {
                // Without the service only the cached flag and DOWNLOADED entries are reconciled;
                // queued and playback states are left as they are.
                if (isWifi && activity.isCachedOnDisk(cacheItem.fileName)) {
                  continue;
                }
                activity.audioCacheService.setEntryFlag(uri, false);
              } else {
                if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (isWifi && activity.isCachedOnDisk(cacheItem.fileName)) {
                  activity.audioCacheService.setEntryFlag(uri, true);
                } else {
                  activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }

      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object changedObject) {
      // Redraws only after an uncancelled run that changed something; the cast relies on
      // doInBackground returning a Boolean.
      Boolean changed = (Boolean) changedObject;
      if (!isCancelled() && changed && null != activity.recyclerView) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
