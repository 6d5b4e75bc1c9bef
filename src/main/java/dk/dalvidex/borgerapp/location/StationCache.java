/*
 * Syncs a local station database from the server in 14 district batches and answers
 * nearest-station queries from it. A sync begins with requestNextBatch at district 1, which skips
 * the network when the store has rows and a timestamp under a day old. Otherwise it enqueues one
 * AddressesRequest per district, each success calling requestNextBatch again. The wrap of
 * districtNumber back to 1 marks the last batch, after which the finish time is written and the
 * listener told. listener, task, syncing and districtNumber are shared by this chain, and
 * cancelFetchAllPoliceStations resets them. The two find methods scan every stored station in
 * order.
 */
package dk.dalvidex.borgerapp.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.tightdb.ColumnType;
import com.tightdb.Table;

import dk.dalvidex.borgerapp.api.AddressesRequest;
import dk.dalvidex.borgerapp.api.BaseRequest;
import dk.dalvidex.borgerapp.api.DeviceData;
import dk.dalvidex.borgerapp.api.StationStore;
import dk.dalvidex.borgerapp.utils.AppPrefs;
import dk.dalvidex.borgerapp.utils.AppUtils;
import dk.dalvidex.network.Request;
import dk.dalvidex.network.RequestQueueProvider;

import java.io.File;

public class StationCache {
  private static final String TAG = StationCache.class.getName();

  private static StationCache instance;

  /**
   * Next district to request, kept within 1..14; 1 means a sync is starting or has just finished.
   */
  public int districtNumber;
  /**
   * True from the moment a refresh is found necessary until the final batch is stored, a request
   * fails, or the sync is cancelled.
   */
  public boolean syncing;
  public SyncListener listener = null;
  public Request task;
  public Context context;

  private StationCache(Context context) {
    this.context = context;

    this.districtNumber = 1;
  }

  /**
   * Each call replaces the stored context with the given one, so later requests and callbacks use
   * the most recent caller's context.
   */
  public static StationCache getInstance(Context context) {
    if (StationCache.instance == null) {
      StationCache.instance = new StationCache(context);
    }

    StationCache.instance.context = context;

    return StationCache.instance;
  }

  /**
   * Returns a new Location at the nearest station. The result is null when the store is empty or
   * every station is at least 5000 km away. An exception during the scan is printed and the best
   * match so far is returned.
   */
  public final Location findNearestPoint(Location target) {
    StationStore stationStore = new StationStore(this.context);
    stationStore.beginRead();

    Location nearestLocation = null;
    // 5e6 metres, i.e. 5000 km, acts as the cutoff distance.
    Float minDistance = (float) (5 * 1e6);

    try {
      StationStore.StationCursor row = stationStore.queryStations();
      while (row.hasNext()) {
        Location currentLocation = new Location("point B");

        LatLng latLng = row.getLatLng();
        currentLocation.setLatitude(latLng.latitude);
        currentLocation.setLongitude(latLng.longitude);

        // Strict less-than means that on equal distances the station met first wins.
        if (target.distanceTo(currentLocation) < minDistance) {
          minDistance = target.distanceTo(currentLocation);

          nearestLocation = new Location("Closest");
          nearestLocation.setLatitude(latLng.latitude);
          nearestLocation.setLongitude(latLng.longitude);
        }

        row.moveNext();
      }

      row.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    stationStore.close();

    return nearestLocation;
  }

  public final void requestNextBatch() {
    boolean reset = false;

    // Freshness is checked only at the start of a sync; batches 2..14 go straight to the request.
    if (this.districtNumber == 1) {
      long currentTime = System.currentTimeMillis() / 1000;

      StationStore stationStore = new StationStore(this.context);
      stationStore.beginRead();

      StationStore.StationCursor row = stationStore.queryStations();

      if (!row.hasNext()) {
        row.close();

        stationStore.close();

        reset = true;
      } else {
        row.close();

        long modifiedTime = stationStore.getTimestamp();
        stationStore.close();

        long delta = currentTime - modifiedTime;

        // 86400 seconds is one day. Example: stored 1000, now 87400 gives delta 86400, so the data
        // is refetched.
        reset = delta >= 86400;
      }

      // Fresh data reports success at once without any network call, and the listener is cleared
      // so it hears only once.
      if (!reset) {
        if (this.listener != null) {
          this.listener.onDone(true);
          this.listener = null;
        }

        return;
      } else {
        this.syncing = true;
      }
    }

    if (this.listener != null) {
      // Example: districtNumber 7 gives 7 / 14 * 100 = 50.
      int progress = (int) ((this.districtNumber / 14f) * 100);
      this.listener.onProgress(progress);
    }

    DeviceData.DeviceInfo clientInfo = AppUtils.buildClientInfo(this.context);

    File cacheDir = this.context.getCacheDir();
    File stationCache = new File(cacheDir, "stations.tdb");
    String database = stationCache.getAbsolutePath();

    // reset is true only for the first batch of a refresh; for batches 2..14 it stays false.
    this.task = new AddressesRequest(clientInfo, this.districtNumber, database, reset, new BaseRequest.Callback() {
      @Override
      public void onSuccess(BaseRequest request) {
        StationCache.this.task = null;

        // districtNumber is advanced right after enqueueing, so 1 here means batch 14 was just
        // stored. This relies on the callback running after enqueue returns.
        if (StationCache.this.districtNumber > 1) {
          StationCache.this.requestNextBatch();
        } else {
          StationCache.this.syncing = false;

          long currentTime = System.currentTimeMillis() / 1000;

          StationStore store = new StationStore(StationCache.this.context);
          // Stores the finish time in seconds, the same unit as the freshness check, in column
          // "timestamp" of row 0 of table Root. The column and row are created when missing.
          store.writeTransaction = store.sharedGroup.beginWrite();
          Table root = store.writeTransaction.getTable("Root");

          final String COLUMN_NAME = "timestamp";

          long timestampColumnIndex = root.getColumnIndex(COLUMN_NAME);

          if (timestampColumnIndex == -1) {
            timestampColumnIndex = root.addColumn(ColumnType.INTEGER, COLUMN_NAME);
          }

          if (root.size() == 0) {
            root.addEmptyRow();
          }

          root.setLong(timestampColumnIndex, 0L, currentTime);
          root.close();

          store.writeTransaction.commit();
          store.close();

          if (StationCache.this.listener != null) {
            StationCache.this.listener.onDone(true);

            StationCache.this.listener = null;
          }
        }
      }

      @Override
      public void onFailure(BaseRequest request) {
        StationCache.this.task = null;

        StationCache.this.syncing = false;

        if (StationCache.this.listener != null) {
          StationCache.this.listener.onDone(false);

          StationCache.this.listener = null;
        }
      }
    });

    RequestQueueProvider.getQueue(this.context, AppPrefs.createApiClient(this.context)).enqueue(this.task);

    // Example: after district 14 is enqueued the counter goes to 15 and wraps to 1.
    this.districtNumber++;

    if (this.districtNumber > 14) this.districtNumber = 1;
  }

  /**
   * Stops a running sync: the listener is dropped first so it hears nothing of the cancel, and the
   * next sync starts again from batch 1.
   */
  public final void cancelFetchAllPoliceStations() {
    this.listener = null;

    if (this.task != null) {
      RequestQueueProvider.getQueue(this.context, AppPrefs.createApiClient(this.context)).cancel(this.task);
      this.task = null;
    }

    this.syncing = false;
    this.districtNumber = 1;
  }

  /**
   * Same scan as findNearestPoint, but returns the row id of the nearest station, or -1 when none
   * is within 5000 km or the store is empty.
   */
  public final long findNearestStationId(Location target) {
    StationStore stationStore = new StationStore(this.context);
    stationStore.beginRead();

    long stationId = -1;
    Float minDistance = (float) (5 * 1e6);

    try {
      StationStore.StationCursor row = stationStore.queryStations();
      while (row.hasNext()) {
        Location currentLocation = new Location("point B");

        LatLng latLng = row.getLatLng();
        currentLocation.setLatitude(latLng.latitude);
        currentLocation.setLongitude(latLng.longitude);

        if (target.distanceTo(currentLocation) < minDistance) {
          minDistance = target.distanceTo(currentLocation);

          stationId = row.getRowId();
        }

        row.moveNext();
      }

      row.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    stationStore.close();

    return stationId;
  }

  /**
   * onDone is called once per sync, after which the listener is set to null, so a new listener is
   * needed for each sync.
   */
  public interface SyncListener {
    void onProgress(int progress);

    void onDone(boolean success);
  }
}
