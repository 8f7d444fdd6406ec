/*
 * Handles queued LOAD, EXPAND and SAVE intents in order on the IntentService worker thread. A
 * loaded file is accepted only within a maximum age, and expansion rebuilds the current playlist
 * with tracks taken from four string-array resources. Results are announced by broadcasts under
 * the Audio63156 prefix. The status is kept both in a field and in this class's own preference
 * file, which the static query helpers read. A CANCEL, seen first in onStartCommand, raises flags
 * that the worker checks after loading or building.
 */
package com.mirolix.jadida2016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63156_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and outlives any one of them; filled by a successful LOAD or EXPAND
	 * or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These volatile fields are written on the worker thread but read or cancelled from
	 * main-thread callbacks.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistFile fileStore;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once true it stays true, making later LOADs, and EXPANDs that find a current playlist, end
	 * as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio63156_PlaylistManager() {
		super("Audio63156_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Accepts the file when the age limit is zero or less, or when the delta lies between 0 and
	 * the limit inclusive. For example, now 20,000 minus timestamp 15,000 gives 5,000: a limit of
	 * 4,000 yields STALE with null returned, a limit of 5,000 yields FRESH.
	 */
	private Playlist loadPlaylist(String aFilename, long aMaxAgeMillisecs) {
		Playlist playlist = null;
		fileStore = new PlaylistFile();
		if(fileStore != null) {
			try {
				long now = System.currentTimeMillis();
	            // The age uses a time taken before this read, so slow reads do not make the file
	            // stale.
	            fileStore.readFrom(this, aFilename);
	            // A cancelled or failed read that does not throw leaves status at LOADING and
	            // returns null.
	            if(!fileStore.isCancelled() && !fileStore.isFailed()) {
	            	long deltaMillisecs = now - fileStore.timestampMillis;
	            	if(aMaxAgeMillisecs <= 0 || (deltaMillisecs >= 0 && deltaMillisecs <= aMaxAgeMillisecs)) {
	            		playlist = fileStore.toPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	            	} else {
	            		setStatus(PlaylistStatus.STALE);
	            	}
	            }
			} catch(FileNotFoundException exception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored a value in this preference file.
	 */
	static PlaylistStatus readStatus(ContextWrapper aContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = aContext.getSharedPreferences("com.mirolix.jadida2016.Audio63156.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist aPlaylist) {
		Audio63156_PlaylistManager.currentPlaylist = aPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING at once; otherwise the
	 * outcome is PLAYLIST_SAVED or ERROR_SAVING after an IOException.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		if(aPlaylist == null || aFilename == null || "".equals(aFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
		} else {
			// Holding SAVING keeps onDestroy from cancelling this write.
			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistFile(aPlaylist);
			if(fileStore != null) {
				try {
					fileStore.writeTo(this, aFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mirolix.jadida2016.Audio63156.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME", aFilename);
					sendBroadcast(intent);
				} catch (IOException exception) {
					exception.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(aFilename, null);
				}
			}
		}
	}
	
	/**
	 * The commit is synchronous, so the static helpers see the new value immediately.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mirolix.jadida2016.Audio63156.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString("STATUS", aStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the current status field, so the error status must be set before calling this.
	 */
	private void broadcastError(String aFilename, String aPlaylistID) {
		Intent intent = new Intent();
		intent.setAction("com.mirolix.jadida2016.Audio63156.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.STATUS", status.name());
		if(aFilename != null) {
			intent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME", aFilename);
		}
		if(aPlaylistID != null) {
			intent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.PLAYLIST_ID", aPlaylistID);
		}
		sendBroadcast(intent);		
	}
	
	/**
	 * Query the stored status, not the field, so they need only a context.
	 */
	static boolean isExpanding(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Leaves a save running but cancels any other pending or running file job, and any pending or
	 * running expander.
	 */
	@Override
	public void onDestroy() {
		// Make sure that no file I/O remains in progress, except a save,
		  // which is left to finish.
		if(status != PlaylistStatus.SAVING) {
			if(fileStore != null) {
				if(fileStore.isPending() || fileStore.isRunning()) {
		  			fileStore.state = JobState.CANCELLED;
		  		}
			}
	  	} 
		// Cancel expansion.
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
					expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.mirolix.jadida2016.Audio63156.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.mirolix.jadida2016.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Flags from CANCEL and any cancelled expander left from an earlier EXPAND
					// both make the load count as cancelled.
					if(cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
					  	setStatus(PlaylistStatus.CANCELLED_LOADING);
					  	broadcastError(filename, null);
					} else if(playlist == null) {
						Intent doneIntent = new Intent();
						doneIntent.setAction("com.mirolix.jadida2016.Audio63156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						doneIntent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.STATUS", status.name());
						doneIntent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(doneIntent);						
					} else {
						if(playlist != null) {
							Intent doneIntent = new Intent();
							doneIntent.setAction("com.mirolix.jadida2016.Audio63156.PlaylistManager.broadcast.PLAYLIST_LOADED");
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers already see the loaded
							// playlist.
							currentPlaylist = playlist;
							doneIntent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(doneIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if("com.mirolix.jadida2016.Audio63156.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Needs a playlist from LOAD or setCurrentPlaylist; otherwise ERROR_EXPANDING is
				// broadcast with no IDs.
				if(currentPlaylist != null) {
					String playlistID = currentPlaylist.getId();
					// An absent ID extra gives 0, which makes getStringArray throw
					// Resources.NotFoundException.
					int filesResID = intent.getIntExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.mirolix.jadida2016.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.mirolix.jadida2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.mirolix.jadida2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME");
					// A null filename with the flag set leads savePlaylist to report ERROR_SAVING;
					// an empty one skips saving.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mirolix.jadida2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						return;
					} else if(currentPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// Kept in the field so a CANCEL or onDestroy can stop it. The new
							// playlist copies the ID, title, description, category, created time
							// and tags, with tracks from the four arrays.
							expander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getTitle());
					        if(expander != null) {
					        	String[] files = resources.getStringArray(filesResID);
					        	String[] titles = resources.getStringArray(titlesResID);
					        	String[] descriptions = resources.getStringArray(descriptionsResID);
					        	String[] trackTypes = resources.getStringArray(trackTypesResID);
					        	playlist = expander
			        				.setDescription(currentPlaylist.getDescription())
			        				.setCategory(currentPlaylist.getCategory())
			        				.setCreated(currentPlaylist.getCreated())
			        				.setTags(currentPlaylist.getTags())
			        				.setTracks(files, titles, descriptions, trackTypes)
			        				.build();
					        }
						}
					} 
					// A cancel during build wins over any playlist build returned.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null) {
	  						Intent doneIntent = new Intent();
							doneIntent.setAction("com.mirolix.jadida2016.Audio63156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so a later SAVE writes it.
							currentPlaylist = playlist;
							doneIntent.putExtra("com.mirolix.jadida2016.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
	  						sendBroadcast(doneIntent);
						}
						// Its own SAVED or ERROR broadcast follows the EXPANDED one.
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.mirolix.jadida2016.Audio63156.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Uses currentPlaylist as left by any earlier queued intent.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mirolix.jadida2016.PlaylistManager.extra.FILENAME"));
			} else if("com.mirolix.jadida2016.Audio63156.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled by onStartCommand.
			}
		}
	}
	
	/**
	 * Called on the main thread before the intent is queued, letting CANCEL interrupt running
	 * work; the base class still queues it for onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.mirolix.jadida2016.Audio63156.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// Make sure that no file I/O remains in progress.
				if(fileStore != null) {
		  			// Marked regardless of any save in progress, unlike in onDestroy.
		  			fileStore.state = JobState.CANCELLED;
				}
				// Cancel expansion.
				if(expander != null) {
						expander.cancel();
				}

				// Ends the service, which runs onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
