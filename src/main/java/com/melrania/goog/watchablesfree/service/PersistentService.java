/*
 * Runs the periodic feed refresh as a started service. On action 10 it skips the fetch when the
 * last check was under 6 hours ago. Otherwise it requests the feed, and when the response's hash
 * differs from the stored checksum it clears the stored videos and rebuilds packs, categories and
 * videos on a pool of 10 threads, then saves the new timestamp and checksum. Results go back
 * through the static HANDLER, and each outcome of action 10 ends with a message that reschedules
 * tasks and stops the service. Settings live in Watchables.P, which is read at each start and
 * written after each change.
 */
package com.melrania.goog.watchablesfree.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.melrania.goog.watchablesfree.Watchables;
import com.melrania.goog.watchablesfree.db.FingerprintDatabase;
import com.melrania.goog.watchablesfree.framework.L;
import com.melrania.goog.watchablesfree.framework.callback.DeterminateRequestCallback;
import com.melrania.goog.watchablesfree.framework.listener.RequestListener;
import com.melrania.goog.watchablesfree.model.FPPCategory;
import com.melrania.goog.watchablesfree.model.FPPPack;
import com.melrania.goog.watchablesfree.model.FPPSize;
import com.melrania.goog.watchablesfree.model.FPPVideo;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.json.JSONArray;
import org.json.JSONObject;

public class PersistentService extends Service {

  /**
   * One binder instance, returned to every client that binds.
   */
  private final IBinder psBinder = new PersistentServiceBinder();
  /**
   * Static so that the callbacks can reach it; it is replaced on every start command.
   */
  private static PersistentServiceHandler HANDLER = null;

  public PersistentService() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return psBinder;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    // Settings are reloaded first because the timestamp and checksum checks below read them.
    Watchables.P.read(this);
    // Created on the thread that calls onStartCommand, which is a service's main thread, so
    // messages sent from background threads are handled there.
    HANDLER = new PersistentServiceHandler(this);
    // Tasks are scheduled on every start, not only after a refresh.
    Watchables.scheduleTasks(this);

    if (intent != null) {
      // The action must be a decimal string; a null or non-numeric action makes parseInt throw a
      // NumberFormatException. Actions other than 10 do nothing and send no message.
      switch (Integer.parseInt(intent.getAction())) {
        case 10:
          // Counts whole hours only: 5 hours 59 minutes since the last check gives 5, so no fetch
          // happens.
          Period period = new Period(new DateTime(Watchables.P.DATA_CHECK_TIMESTAMP), DateTime.now(), PeriodType.hours());
          // A zero timestamp means no check has run, so it always fetches. Otherwise fewer than 6
          // hours since the last check stop the service without fetching.
          if (Watchables.P.DATA_CHECK_TIMESTAMP != 0 && period.getHours() < 6) {
            HANDLER.sendEmptyMessage(-1000);
            break;
          } else {
            if (Watchables.isNetworkOK(this)) {
              // Issues request 2 with no further argument; progress updates are ignored and only
              // the result callbacks act.
              RequestListener.onReceive(2, new DeterminateRequestCallback() {
                @Override
                public void update(int pc) {
                }

                @Override
                public void result(boolean saved, final Object in) {
                  // The payload is handled on a background thread because parsing, database writes
                  // and waiting for the pool would otherwise block the calling thread.
                  Watchables.runOnBackground(PersistentService.this, new Runnable() {
                    @Override
                    public void run() {
                      ExecutorService executorService = null;
                      try {
                        // The payload must be a String that holds a JSON object; anything else
                        // throws and is handled by the catch below.
                        JSONObject fppRoot = new JSONObject((String) in);
                        // Hashes the parsed object's serialisation, so whitespace alone in the
                        // response does not count as a change.
                        int checksum = fppRoot.toString().hashCode();
                        // Taken before the rebuild, so the saved timestamp marks when the feed
                        // arrived, not when writing ended.
                        long check = DateTime.now().getMillis();

                        if (checksum != Watchables.P.DATA_CHECKSUM) {
                          FingerprintDatabase.getRW(PersistentService.this);
                          // A changed response replaces the stored videos.
                          FingerprintDatabase.removeAllVideos(PersistentService.this);
                          // The stored checksum goes with the removed videos, so the same feed is
                          // written again if this rebuild fails.
                          Watchables.P.DATA_CHECKSUM = 0;
                          Watchables.P.write(PersistentService.this);

                          // Pack, category and video workers all share this pool and run in no
                          // fixed order relative to each other.
                          executorService = Executors.newFixedThreadPool(10);

                          // Pack
                          JSONArray fppPacks = fppRoot.getJSONArray("pack");
                          int packSize = fppPacks.length();
                          for (int i = 0; i < packSize; i++) {
                            executorService.execute(new FPPPack().new FPPPackWorker(PersistentService.this, fppPacks.getJSONObject(i)));
                          }

                          //Category
                          JSONArray fppCategories = fppRoot.getJSONArray("category");
                          int categorySize = fppCategories.length();
                          for (int i = 0; i < categorySize; i++) {
                            // Each category worker also receives its index in the array.
                            executorService.execute(new FPPCategory().new FPPCategoryWorker(PersistentService.this, fppCategories.getJSONObject(i), i));
                          }

                          // Video
                          JSONObject fppVideo = fppRoot.getJSONObject("video");

                          // tile1, tile2 and tile3 map to the BIG, MEDIUM and SMALL sizes
                          // respectively.
                          JSONArray fppVideo1 = fppVideo.getJSONArray("tile1");
                          int videoSize1 = fppVideo1.length();
                          for (int i = 0; i < videoSize1; i++) {
                            executorService.execute(new FPPVideo().new FPPVideoWorker(PersistentService.this, fppVideo1.getJSONObject(i), FPPSize.Size.BIG));
                          }

                          JSONArray fppVideo2 = fppVideo.getJSONArray("tile2");
                          int videoSize2 = fppVideo2.length();
                          for (int i = 0; i < videoSize2; i++) {
                            executorService.execute(new FPPVideo().new FPPVideoWorker(PersistentService.this, fppVideo2.getJSONObject(i), FPPSize.Size.MEDIUM));
                          }

                          JSONArray fppVideo3 = fppVideo.getJSONArray("tile3");
                          int videoSize3 = fppVideo3.length();
                          for (int i = 0; i < videoSize3; i++) {
                            executorService.execute(new FPPVideo().new FPPVideoWorker(PersistentService.this, fppVideo3.getJSONObject(i), FPPSize.Size.SMALL));
                          }

                          // shutdown accepts no new tasks, and the empty loop then polls until
                          // every worker has returned; workers that catch and log their own errors
                          // still count as finished.
                          executorService.shutdown();
                          while (!executorService.isTerminated()) ;

                          // Saved once the whole feed is queued and written, so a feed that fails
                          // part way is fetched and written again next time.
                          Watchables.P.DATA_CHECK_TIMESTAMP = check;
                          Watchables.P.DATA_CHECKSUM = checksum;
                          Watchables.P.write(PersistentService.this);

                          // 70 marks a completed refresh; the handler treats it the same as the
                          // other codes.
                          HANDLER.sendEmptyMessage(70);
                        } else {
                          // An unchanged feed only refreshes the timestamp, which restarts the
                          // 6-hour wait without touching the database.
                          L.fi(PersistentService.this, "Verbose", "Skipping UPDATE as checksum matched.");
                          Watchables.P.DATA_CHECK_TIMESTAMP = check;
                          Watchables.P.write(PersistentService.this);
                          HANDLER.sendEmptyMessage(70);
                        }
                      } catch (Exception e) {
                        L.fe(PersistentService.this, "Exception", e);
                        // shutdown here does not wait, so workers already queued may keep writing
                        // after the stop message is sent.
                        if (executorService != null) executorService.shutdown();
                        HANDLER.sendEmptyMessage(-1000);
                      }
                    }
                  });
                }

                @Override
                public void result(boolean saved) {
                  // A result without a payload stops the service and leaves the timestamp and
                  // checksum unchanged.
                  HANDLER.sendEmptyMessage(-1000);
                }
              }, null);
            } else {
              // Without a network the timestamp stays as it was, so the next start tries again.
              L.fi(this, "Verbose", "isNetwork : No internet");
              HANDLER.sendEmptyMessage(-1000);
            }
          }
          break;
      }
    }
    // Restarted after a kill with a null intent, which the check above lets through.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * {@link Binder} class for this service
   */
  public class PersistentServiceBinder extends Binder {
    /**
     * Package-private, so only classes in this package can get the service instance from the
     * binder.
     */
    PersistentService getService() {
      return PersistentService.this;
    }
  }

  /**
   * {@link Handler} for this service
   */
  static class PersistentServiceHandler extends Handler {

    /**
     * Held weakly so that a pending message does not keep a destroyed service reachable.
     */
    private final WeakReference<PersistentService> parent;

    PersistentServiceHandler(PersistentService parent) {
      this.parent = new WeakReference<>(parent);
    }

    @Override
    public void handleMessage(Message msg) {
      PersistentService cx = parent.get();
      // Any other code is ignored.
      switch (msg.what) {
        // Each code reschedules tasks before the service stops itself; 70 follows a refresh.
        case 70:
        case -1000:
        case 999999:
          Watchables.scheduleTasks(cx);
          L.fwtf(cx, "Committing suicide. Bye");
          cx.stopSelf();
          break;
      }
    }
  }
}
