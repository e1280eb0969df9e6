package com.CyreLin.FinalFlightColonies.Display;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;

import java.io.File;

/************************************************************************************
* Used to save games in the background.
* The specific game to save is passed directly to the service.
***********************************************************************************/
public class SaveService extends Service implements Runnable {

	/** When a client binds to the service, this is the Binder provided to get a proxy to the service. */
	public class LocalBinder extends Binder {

		/**
		 * Bound clients use this to call startSave directly on the running service.
		 */
		SaveService getService() {

			return SaveService.this;
		}
	}

	private Thread thread;
	Notification notification;
	private Game game; // The current game in progress
	private File saveFile;
	private boolean bound; // Indicates that the service is bound.
	private boolean saving; // Indicates that the thread is running
	private final IBinder binder = new LocalBinder(); // This is the object that receives interactions from clients.

	@Override
	public void onCreate() {

		super.onCreate();
		thread = null;
		notification = null;
		game = null;
		saveFile = null;
		bound = false;
		saving = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i("SaveService", "Service started");
		// If the process is killed, the service is not recreated.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	/** Begins saving a game.
	 * 
	 * @param gameInProgress The game in progress that should be saved
	 * @param gameInProgressSaveFile The file the game in progress is saved to
	 */
	public void startSave(Game gameInProgress, File gameInProgressSaveFile) {

		// Only one save runs at a time. A second request while the thread is alive is dropped, not
		// queued.
		if(thread != null && thread.isAlive()) {
			Log.e("SaveService", "Thread already running");
			return;
		}

		// Set before the thread starts, so an unbind in the meantime does not stop the service
		// mid-save.
		saving = true;

		Log.i("SaveService", "Starting thread");
		game = gameInProgress;
		saveFile = gameInProgressSaveFile;

		thread = new Thread(this, "SaveServiceThread");
		thread.start();

	}

	@Override
	public void run() {

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this); // Used to build a new notification for this task.
		notificationBuilder.setSmallIcon(R.drawable.icon_notification);
		notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
		notificationBuilder.setContentTitle(getResources().getString(R.string.saving_game));
		notificationBuilder.setProgress(0, 0, true);

		notification = notificationBuilder.build();
		// Runs in the foreground with an indeterminate progress notification for the duration of
		// the save. stopForeground(true) removes it.
		startForeground(81, notification);

		game.save(saveFile);

		// References are released once written, so the game is not held after the save.
		game = null;
		saveFile = null;

		stopForeground(true);

		notification = null;
		saving = false;
		Log.i("SaveService", "Thread finished");

		// Whichever comes last, thread end or unbind, stops the service. While a client is bound,
		// onUnbind is responsible.
		if(!bound) {
			Log.i("SaveService", "Stopping service at end of thread");
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		Log.i("SaveService", "Service bound");
		bound = true;
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		Log.i("SaveService", "Service unbound");
		bound = false;

		// A save still running stops the service itself when the thread finishes.
		if(!saving) {
			Log.i("SaveService", "Stopping service on unbind");
			stopSelf();
		}

		return super.onUnbind(intent);
	}
}
