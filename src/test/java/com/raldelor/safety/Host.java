package com.raldelor.safety;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Plays the host around the app under Robolectric: stand-in servers, WorkManager, and a person's taps. */
final class Host {
    private Host() {}

    static Application app() { return org.robolectric.RuntimeEnvironment.getApplication(); }

    static SharedPreferences prefs() { return app().getSharedPreferences("safety", Context.MODE_PRIVATE); }

    /** A fresh device and cloud: servers started, stores emptied, WorkManager on a background executor. */
    static void boot() throws Exception {
        backend.Backend.start();
        FirebaseFirestore.getInstance().clearForTests();
        FirebaseAuth.getInstance().clearForTests();
        WorkManagerTestInitHelper.initializeTestWorkManager(app(), new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles the main looper until the condition holds, for work on other threads. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) { idle(); if (done.getAsBoolean()) return; Thread.sleep(25); }
        idle(); if (!done.getAsBoolean()) throw new AssertionError("Condition not reached");
    }

    static <T extends Activity> T start(Class<T> type) { ActivityController<T> c = Robolectric.buildActivity(type).setup(); idle(); return c.get(); }

    /** The activity that the last one started, created and resumed. */
    static Activity next(Activity from) {
        android.content.Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null) throw new AssertionError("No activity started");
        try {
            @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(type, i).setup().get(); idle(); return a;
        } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    static void views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    static List<String> texts(View root) {
        List<View> all = new ArrayList<>(); views(root, all); List<String> out = new ArrayList<>();
        for (View v : all) if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        return out;
    }

    static String screen(Activity a) { return String.join("\n", texts(a.getWindow().getDecorView())); }

    /** Taps the view whose text is exactly the label, on the screen or the topmost dialog. */
    static void tap(Activity a, String label) {
        AlertDialog d = dialog();
        List<View> all = new ArrayList<>();
        if (d != null && d.isShowing()) views(d.getWindow().getDecorView(), all);
        views(a.getWindow().getDecorView(), all);
        for (View v : all) if (v instanceof TextView && label.contentEquals(((TextView) v).getText()) && v.isEnabled()) { v.performClick(); idle(); return; }
        throw new AssertionError("No \"" + label + "\" on screen:\n" + screen(a));
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /** The latest dialog's title and message, or its view's texts. */
    static String dialogText() {
        AlertDialog d = dialog(); if (d == null) return "";
        return String.join("\n", texts(d.getWindow().getDecorView()));
    }

    /** Presses a dialog button: -1 positive, -2 negative, -3 neutral. */
    static void press(int which) { dialog().getButton(which).performClick(); idle(); }

    /** The result of a stand-in task, which completes at once; a failed task throws its error. */
    static <T> T done(com.google.android.gms.tasks.Task<T> task) throws Exception {
        idle(); if (!task.isSuccessful()) throw task.getException(); return task.getResult();
    }

    /** The dialog's n-th text field. */
    static android.widget.EditText field(int n) {
        List<View> all = new ArrayList<>(); views(dialog().getWindow().getDecorView(), all); int i = 0;
        for (View v : all) if (v instanceof android.widget.EditText && i++ == n) return (android.widget.EditText) v;
        throw new AssertionError("No field " + n);
    }

    static String signUp(String email, boolean verified) throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance(); auth.signOut();
        done(auth.createUserWithEmailAndPassword(email, "correct horse battery"));
        if (verified) { done(auth.getCurrentUser().sendEmailVerification()); auth.followLink(auth.outbox.get(auth.outbox.size() - 1)[2]); done(auth.getCurrentUser().reload()); }
        return auth.getCurrentUser().getUid();
    }

    static void signIn(String email) throws Exception { FirebaseAuth.getInstance().signOut(); done(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "correct horse battery")); }

    /** A confirmed link as pairing leaves it, written to the store directly; returns its id. */
    static String link(String parent, String child) throws Exception {
        String id = Cloud.capability(); Map<String, Object> v = new HashMap<>();
        v.put("parent", parent); v.put("child", child); v.put("parentOK", true); v.put("childOK", true); v.put("active", true); v.put("retentionDays", 7);
        done(Cloud.pair(id).set(v)); return id;
    }

    /** This device as the given role with the link selected. */
    static void as(String role, String email, String pair) throws Exception { prefs().edit().putString("role", role).putString("pair", pair).commit(); signIn(email); }

    /** The parent enables cloud alerts from the Alerts tab; returns this device's messaging token once registered. */
    static String registerParentPush(String pair) throws Exception {
        as("Parent", "parent@example.com", pair);
        shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        Activity main = start(MainActivity.class); tap(main, "Alerts"); tap(main, "Review cloud alert consent"); press(-1);
        runWork("az-push");
        return done(com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken());
    }

    static TestDriver driver() { return WorkManagerTestInitHelper.getTestDriver(app()); }

    /** Runs every enqueued job with the tag as if its constraints and delays were met, and waits for it. */
    static List<WorkInfo> runWork(String tag) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosByTag(tag).get();
        for (WorkInfo w : infos) if (w.getState() == WorkInfo.State.ENQUEUED) {
            driver().setAllConstraintsMet(w.getId()); driver().setInitialDelayMet(w.getId());
            try { driver().setPeriodDelayMet(w.getId()); } catch (IllegalArgumentException notPeriodic) { }
        }
        until(() -> { try { for (WorkInfo w : WorkManager.getInstance(app()).getWorkInfosByTag(tag).get()) if (w.getState() == WorkInfo.State.RUNNING) return false; return true; } catch (Exception e) { return false; } });
        Thread.sleep(50); idle();
        return WorkManager.getInstance(app()).getWorkInfosByTag(tag).get();
    }
}
