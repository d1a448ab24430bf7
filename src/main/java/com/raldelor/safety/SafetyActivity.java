/*
 * Base class that hides a screen behind a full-screen "locked" cover while AppLock requires it,
 * and asks AppLock to authenticate on resume. Success removes the cover; failure finishes the
 * activity. unlocking prevents a second prompt while one is pending. onStop cancels any prompt,
 * resets that flag and dismisses dialogs registered through trackPrivateDialog.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Base activity that covers the screen and asks for the local app lock when it is required. */
public class SafetyActivity extends Activity {
  private TextView cover; private CancellationSignal prompt; private boolean unlocking;
  private final List<Dialog> privateDialogs=new ArrayList<>();
  /**
   * Subclasses register dialogs that show private data so onStop can dismiss them.
   */
  public void trackPrivateDialog(Dialog d){privateDialogs.add(d);} public void untrackPrivateDialog(Dialog d){privateDialogs.remove(d);}

  @Override public void onCreate(Bundle s){super.onCreate(s);}
  /**
   * FLAG_SECURE keeps the window's contents out of screenshots and screen recording.
   */
  protected void secureWindow(){getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);}

  @Override public void onResume(){
    super.onResume();
    // A prompt already pending is not restarted.
    if(!AppLock.required(this)||unlocking)return;
    mask(); unlocking=true;
    prompt=AppLock.authenticate(this,()->{unlocking=false;if(cover!=null){if(cover.getParent() instanceof ViewGroup)((ViewGroup)cover.getParent()).removeView(cover);cover=null;}},()->{unlocking=false;finish();});
  }

  private void mask(){
    // TextView is screen-reader friendly. Being clickable, it consumes touches meant for controls beneath it.
    if(cover!=null&&cover.getParent()!=null)return;
    // A cover that is already attached is reused, so repeated pauses never stack covers.
    cover=new TextView(this);cover.setText("AZ Safety locked");cover.setTextColor(MainActivity.INK);cover.setBackgroundColor(MainActivity.BG);cover.setTextSize(22);cover.setGravity(android.view.Gravity.CENTER);cover.setClickable(true);cover.setFocusable(true);cover.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES);addContentView(cover,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
  }
  @Override public void onPause(){
    // Covering on pause means the content is already hidden when the activity returns and the
    // resume prompt starts.
    if(AppLock.required(this))mask();
    super.onPause();
  }
  /**
   * Iterates over a copy so dialogs that untrack themselves on dismiss do not disturb the loop.
   */
  @Override public void onStop(){for(Dialog d:new ArrayList<>(privateDialogs))if(d.isShowing())d.dismiss();privateDialogs.clear();if(prompt!=null){prompt.cancel();prompt=null;}unlocking=false;super.onStop();}
}
