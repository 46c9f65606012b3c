/*
 * Handles each queued intent on the IntentService worker thread, reloading the Watchables.P
 * settings first; the numeric action is parsed, but no action has a case.
 */
package com.melrania.goog.watchablesfree.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.melrania.goog.watchablesfree.Watchables;

public class TransientService extends IntentService {

  TransientService SERVICE = null;
  Context cx = null;

  public TransientService() {
    super("FPPV Service");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    SERVICE = this;
    cx = this;
    Watchables.P.read(this);

    if (null != intent) {
      switch (Integer.parseInt(intent.getAction())) {
      }
    }
  }
}
