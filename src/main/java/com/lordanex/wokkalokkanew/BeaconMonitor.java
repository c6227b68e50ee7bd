/*
 * Singleton that keeps beacon regions keyed by unique id, saves them to a private file and watches
 * them through the AltBeacon library. Entering or leaving a region raises a notification when that
 * region's flag is set, while region state and ranged distances go to NativeFunctions. init must
 * run before the static entry points, which dereference inst. Monitoring goes through a
 * RegionBootstrap created on the first region. Ranging needs the bound service, so regions
 * requested earlier are queued in _ranging and started in onBeaconServiceConnect.
 */
package com.lordanex.wokkalokkanew;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconMonitor implements BootstrapNotifier, BeaconConsumer,
		RangeNotifier {

	private static final String TAG = "BeaconMonitor";
	private static final boolean DEBUG = false;

	/**
	 * With a fixed id, each new notification replaces the previous one instead of stacking.
	 */
	private final int NOTIFY_ID = 3; // идентификатор уведомления
	private boolean _isInit = false;
	private Context _context;
	/**
	 * Keyed by the region's unique id, the same key that region callbacks use to look up a beacon.
	 */
	private HashMap<String, BeaconDescription> _beacons = new HashMap<>();
	private BeaconManager beaconManager;
	private RegionBootstrap regionBootstrap;
	private BackgroundPowerSaver backgroundPowerSaver;
	private static BeaconMonitor inst;
	private boolean _connected = false;
	ArrayList<Region> _ranging = new ArrayList<Region>();
	private static final String FILENAME = "beacons";
	private Uri alarmSound = RingtoneManager
			.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

	
	/**
	 * Only the first call creates the instance and loads saved regions; later calls ignore their
	 * context.
	 */
	static void init(Context context) {
		if (inst == null) {
			inst = new BeaconMonitor(context);			
		}
	}
	
	/**
	 * Throws NullPointerException if init was never called, as do the other static entry points.
	 */
	static void setMointoring(String uniqueId, String name, String uuid, int minor, int major, boolean enter, boolean exit) {
		inst.changeMointoring(uniqueId, name, uuid, minor, major, enter, exit);
	}
	
	static void setRanging(String uniqueId, boolean isEnabled) {
		inst.changeRanging(uniqueId, isEnabled);
	}

	static void clear() {
		inst._clear();
	}

	static void stop() {
		inst.stopMonitoring();
	}

	private BeaconMonitor(Context c) {

		_context = c;

		load();
	}

	private void prepareManager() {

		if (beaconManager != null)
			return;

		beaconManager = BeaconManager.getInstanceForApplication(_context);
		beaconManager
				.setBackgroundBetweenScanPeriod(10000L);

		// iBeacon layout
		beaconManager.getBeaconParsers().add(
				new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

		// _isInit becomes true 100 ms after the manager is first prepared, on the Timer's thread;
		// until then entry and exit events are ignored.
		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				_isInit = true;
			}
			
		}, 100);		
	}

	private void stopMonitoring() {
		
		if(beaconManager == null)
			return;
		
		// Only notifiers are removed; bootstrap regions, ranging and the saved file stay as they
		// are.
		beaconManager.removeAllRangeNotifiers();
		beaconManager.removeAllMonitorNotifiers();		
	}
	
	private void _clear() {
		
		// Stopping ranging is tried only when connected, and an exception is swallowed so the loop
		// continues with the remaining regions.
		if(beaconManager != null && _connected)
			for (BeaconDescription beacon : _beacons.values())
				try {
					beaconManager.stopRangingBeaconsInRegion(beacon.region);
				} catch (RemoteException e) {
				}
		
		if(regionBootstrap != null)
			for (BeaconDescription beacon : _beacons.values())
				regionBootstrap.removeRegion(beacon.region);

		_beacons.clear();
		
		// With the map empty, the file is rewritten with no lines, so the next load adds nothing.
		save();
		
		// The manager, its connection and the bootstrap are kept, so beacons added later are
		// monitored and ranged through them.
	}

	private void initBackground() {

		if (regionBootstrap != null)
			return;

		backgroundPowerSaver = new BackgroundPowerSaver(_context);
		
		prepareManager();
		
		// The bootstrap starts with no regions; load and changeMointoring add them one at a time.
		regionBootstrap = new RegionBootstrap(this, new ArrayList<Region>());
	}

	private void save() {

		try {
			StringBuilder str = new StringBuilder();

			for (BeaconDescription r : _beacons.values()) {
				str.append(r.toString());
				str.append("\r\n");
			}

			_context.deleteFile(FILENAME);

			try (FileOutputStream fos = _context.openFileOutput(FILENAME,
					Context.MODE_PRIVATE)) {
				fos.write(str.toString().getBytes());
			}
		} catch (IOException e) {
			Log.e(TAG, "Beacons save error", e);
		}
	}

	private void load() {

		if (!fileExists(FILENAME))
			return;

		try {
			String content;
			try (FileInputStream fis = _context.openFileInput(FILENAME)) {
				content = getFileContent(fis);
			}

			// split drops the trailing empty element after the last "\r\n", and lines that
			// fromString rejects are skipped.
			String[] lines = content.split("\r\n");

			for (String line : lines) {

				BeaconDescription b = BeaconDescription.fromString(line);

				if (b == null)
					continue;

				_beacons.put(b.region.getUniqueId(), b);

				// initBackground does nothing after its first run, so the bootstrap is created
				// only if at least one line parses.
				initBackground();

				regionBootstrap.addRegion(b.region);
			}

		} catch (IOException e) {
			Log.e(TAG, "Beacons load error", e);
		}
	}

	private boolean fileExists(String file) {

		File path = _context.getFileStreamPath(file);

		return path != null && path.exists();
	}

	private String getFileContent(FileInputStream inputStream)
			throws IOException {

		StringBuilder result = new StringBuilder();

		InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");

		int charsRead;
		char[] inputBuffer = new char[1024];

		// The loop ends when read returns -1 at the end of the stream.
		while ((charsRead = reader.read(inputBuffer)) > 0) {
			result.append(inputBuffer, 0, charsRead);
		}

		return result.toString();
	}

	private void changeMointoring(String uniqueId, String name, String uuid, int minor, int major, boolean enter, boolean exit) {

		// An existing entry keeps its region, so uuid, major and minor from a later call are
		// ignored and only the name and flags change.
		BeaconDescription b = _beacons.get(uniqueId);

		if (b == null) {
			// major becomes the second identifier and minor the third, although the parameters
			// list minor first.
			Region region = new Region(uniqueId, Identifier.parse(uuid), Identifier.fromInt(major), Identifier.fromInt(minor));

			b = new BeaconDescription();
			b.name = name;
			b.region = region;
			b.enter = enter;
			b.exit = exit;

			_beacons.put(uniqueId, b);

			initBackground();

			regionBootstrap.addRegion(region);
			
		} else {
			b.name = name;
			b.enter = enter;
			b.exit = exit;
		}

		save();
	}

	@Override
	public void didEnterRegion(Region region) {

		// Events are dropped until the delayed flag is set.
		if (!_isInit)
			return;

		BeaconDescription beacon = _beacons.get(region.getUniqueId());

		if (beacon == null)
			return;

		if (beacon.enter)
			showNotify("Нашлись", beacon.name);
	}

	@Override
	public void didExitRegion(Region region) {

		if (!_isInit)
			return;

		BeaconDescription beacon = _beacons.get(region.getUniqueId());

		if (beacon == null)
			return;

		if (beacon.exit)
			showNotify("Потерялись", beacon.name);
	}

	@Override
	public void didDetermineStateForRegion(int state, Region region) {

		// state == 1 is reported as true and every other state as false, and only when
		// MainActivity.qt is set.
		if (MainActivity.qt)
			NativeFunctions.onBeaconStatus(region.getUniqueId(), state == 1);
	}

	/**
	 * The BeaconConsumer methods delegate to the stored context, so the manager binds its service
	 * through it.
	 */
	@Override
	public void unbindService(ServiceConnection connection) {
		_context.unbindService(connection);
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		return _context.bindService(intent, connection, flags);
	}

	@Override
	public Context getApplicationContext() {
		return _context;
	}

	private void changeRanging(String uniqueId, boolean b) {
		
		BeaconDescription bd = _beacons.get(uniqueId);
		
		if(bd == null)
			return;

		// When connected, ranging starts at once; otherwise the region is queued and bind is
		// called again for each queued request. Disabling before the connection only removes the
		// region from the queue.
		if(b) {
			if(_connected)
				try {
					beaconManager.startRangingBeaconsInRegion(bd.region);
				} catch (RemoteException e) {
					Log.e(TAG, "Change ranging error", e);
				}
			else {
				_ranging.add(bd.region);
				prepareManager();
				beaconManager.bind(this);
			}
		}
		else {
			if(_connected)
				try {
					beaconManager.stopRangingBeaconsInRegion(bd.region);
				} catch (RemoteException e) {
					Log.e(TAG, "Change ranging error", e);
				}
			else
				_ranging.remove(bd.region);
		}
	}

	@Override
	public void onBeaconServiceConnect() {
		_connected = true;
		// This object is registered on each connect, so it receives didRangeBeaconsInRegion for
		// every ranged region.
		beaconManager.addRangeNotifier(this);
		
		if(_ranging.size() > 0) {		
			for(Region region : _ranging)
				try {
					beaconManager.startRangingBeaconsInRegion(region);
				} catch (RemoteException e) {
					Log.e(TAG, "Start ranging error", e);
				}
			// The queue is cleared even for regions whose start failed, so those are not retried.
			_ranging.clear();
		}
	}

	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beacons,
			Region region) {
		
		// Each beacon seen is reported under the region's id; an empty collection sends nothing.
		for (Beacon b : beacons)
			NativeFunctions.onBeaconDistance(region.getUniqueId(), b.getDistance());
	}

	private void showNotify(String title, String body) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, _context.getString(R.string.channel_id))
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
				.setContentText(body).setSound(alarmSound);

		NotificationManager service = (NotificationManager) _context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		service.notify(NOTIFY_ID, builder.build());
	}
}
