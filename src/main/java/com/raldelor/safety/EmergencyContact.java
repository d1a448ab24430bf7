/*
 * Shows a form for one phone number and a message, then opens the dialer or SMS app prefilled
 * through an implicit Intent. The user must still call or send there, and nothing typed is stored
 * here. open() rechecks the uid and accountGeneration captured when the form opened before
 * launching anything.
 */
package com.raldelor.safety;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class EmergencyContact {
  public static final boolean ENABLED = true;

  private EmergencyContact() {}

  public static void review(final Activity activity) {
    SharedPreferences p = activity.getSharedPreferences("safety", Context.MODE_PRIVATE);
    final String uid = Cloud.uid();
    final long generation = p.getLong("accountGeneration", 0L);
    LinearLayout form = new LinearLayout(activity);
    form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(28, 12, 28, 12);
    final EditText number = new EditText(activity);
    number.setHint("One trusted contact phone number");
    number.setInputType(InputType.TYPE_CLASS_PHONE);
    form.addView(number);
    final EditText message = new EditText(activity);
    message.setHint("Write your own message. Nothing is sent automatically.");
    message.setText("I need help. Please call me.");
    message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    form.addView(message);
    new AlertDialog.Builder(activity)
        .setTitle("Review a contact call or text")
        .setMessage("Check the recipient and words yourself. This is separate from parent SOS. No location or account data is included. Your dialer or SMS app may charge normal call/message fees. You must press Call or Send there; AZ Safety cannot confirm connection or delivery. The number and message are not saved by AZ Safety.")
        .setView(form).setNegativeButton("Cancel", null)
        .setNeutralButton("Open dialer", (d, w) -> open(activity, p, uid, generation, number.getText().toString(), null))
        .setPositiveButton("Review in SMS app", (d, w) -> open(activity, p, uid, generation, number.getText().toString(), message.getText().toString()))
        .show();
  }

  static void open(Activity activity, SharedPreferences p, String uid, long generation, String rawNumber, String messageText) {
    // Does nothing if the activity is ending or if the signed-in user or account generation
    // changed after the form opened.
    if (activity.isFinishing() || !uid.equals(Cloud.uid()) || generation != p.getLong("accountGeneration", 0L)) return;
    try {
      // Throws IllegalArgumentException for a bad number, which is caught below.
      String validated = EmergencyDraft.number(rawNumber);
      // SMS text must contain non-whitespace and be at most 1000 characters, counted before
      // trimming.
      if (messageText != null && (messageText.trim().isEmpty() || messageText.length() > 1000)) {
        show(activity, "Write a message between1and1000characters. No SMS opened.");
        return;
      }
      // ACTION_DIAL with a tel URI only prefills the dialer and places no call. ACTION_SENDTO with
      // smsto opens a messaging app, and sms_body carries the draft.
      Intent intent = new Intent(messageText == null ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO,
          Uri.fromParts(messageText == null ? "tel" : "smsto", validated, null));
      if (messageText != null) intent.putExtra("sms_body", messageText);
      activity.startActivity(intent);
    } catch (IllegalArgumentException invalid) {
      show(activity, "Check the phone number and enter one recipient only. Nothing sent.");
    } catch (ActivityNotFoundException unavailable) {
      // Thrown by startActivity when no installed app handles the Intent.
      show(activity, "No compatible dialer or SMS app is installed. Nothing sent.");
    }
  }

  static void show(Activity activity, String message) {
    if (activity.isFinishing()) return;
    new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("Close", null).show();
  }
}
