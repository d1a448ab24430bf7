/*
 * Builds the whole interface in code, with no layout file. draw() rebuilds a root column that
 * holds a header, a scrolling content column and, once a role is chosen, a bottom tab bar. The
 * role and many flags live in the "safety" SharedPreferences, and each tab method reads them to
 * decide which cards and buttons to add. After any change to that state the code calls draw()
 * again instead of editing existing views. The card helpers append to whichever content column the
 * latest draw() created, so tab methods only make sense while draw() is running. Permission
 * requests use codes 10 to 12, and the result handler reopens the scanner for code 10 and then
 * redraws.
 */
package com.raldelor.safety;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MainActivity extends SafetyActivity {
 /**
  * Shared palette: BG is both the window background and the text colour on GREEN buttons, so
  * changing it affects both.
  */
 static final int BG=Color.rgb(5,14,12), INK=Color.rgb(233,249,242), MUTED=Color.rgb(155,183,170), GREEN=Color.rgb(91,237,177);
 /**
  * An empty role means no role has been chosen, which shows the welcome screen with no tab bar;
  * tab matters only once role is set. dp converts density-independent units to pixels by
  * truncating, for example 18 at density 2.75 gives 49.
  */
 SharedPreferences prefs; LinearLayout root,nav,content; String role="", tab="Home"; int dp(float v){return (int)(v*getResources().getDisplayMetrics().density);}
 /**
  * The role is read before the first draw() so a returning user skips the welcome screen.
  */
 @Override public void onCreate(Bundle b){super.onCreate(b); prefs=getSharedPreferences("safety",MODE_PRIVATE); role=prefs.getString("role",""); draw();}
 /**
  * The root check skips a redraw only when onCreate has not built the views. On a normal start
  * onCreate has already drawn, so the screen is built twice. Redrawing here picks up preference
  * values changed while the activity was in the background.
  * It runs before super.onResume(), so the redraw does not replace the app-lock cover added there.
  */
 @Override public void onResume(){if(root!=null) draw(); super.onResume();}
 /**
  * Diagonal gradient from colour c into a fixed dark green, with an r dp corner radius and a 1 dp
  * border.
  */
 GradientDrawable box(int c,int r){GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{c,Color.rgb(8,26,21)});g.setCornerRadius(dp(r));g.setStroke(dp(1),Color.rgb(34,70,55));return g;}
 /**
  * sp is a text size in scale-independent units. Each line gets 3 dp of extra spacing. "Bold"
  * switches to the medium sans family, not to a bold style.
  */
 TextView text(String s,int sp,int c,boolean bold){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(c);t.setLineSpacing(dp(3),1);if(bold)t.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));return t;}
 /**
  * Vertical spacer h dp tall and 1 pixel wide, used only to separate stacked views.
  */
 void gap(LinearLayout l,int h){l.addView(new Space(this),new LinearLayout.LayoutParams(1,dp(h)));}
 /**
  * The button is full width and 52 dp tall, and it is attached to p at once.
  * The Runnable runs on each click. Callers here ignore the returned view.
  */
 Button button(LinearLayout p,String s,Runnable r){Button b=new Button(this);b.setText(s);b.setTextSize(14);b.setTextColor(BG);b.setAllCaps(false);GradientDrawable g=new GradientDrawable();g.setColor(GREEN);g.setCornerRadius(dp(16));b.setBackground(g);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(52));lp.topMargin=dp(12);p.addView(b,lp);b.setOnClickListener(v->r.run());return b;}
 /**
  * Always appends to content, so it must run after draw() has set content. An empty body skips
  * both the gap and the body text. The card is returned so callers can put buttons under its text.
  */
 LinearLayout card(String title,String body){LinearLayout c=new LinearLayout(this);c.setOrientation(LinearLayout.VERTICAL);c.setPadding(dp(18),dp(18),dp(18),dp(18));c.setBackground(box(Color.rgb(16,39,30),22));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);lp.topMargin=dp(14);content.addView(c,lp);c.addView(text(title,18,INK,true));if(!body.isEmpty()){gap(c,8);c.addView(text(body,14,MUTED,false));}return c;}
 /**
  * A card with no buttons; the returned layout is discarded.
  */
 void note(String title,String body){card(title,body);}
 /**
  * Shows a rationale dialog first. ok runs only on "Continue", and "Not now" closes it with no
  * action, so nothing is requested or started unless the user agrees.
  */
 void explain(String title,String body,Runnable ok){new AlertDialog.Builder(this).setTitle(title).setMessage(body).setNegativeButton("Not now",null).setPositiveButton("Continue",(d,w)->ok.run()).show();}
 /**
  * Runtime-permission check by permission name string.
  */
 boolean allowed(String p){return checkSelfPermission(p)==PackageManager.PERMISSION_GRANTED;}

 /**
  * apply() saves the role asynchronously. The in-memory field is set first, so the redraw sees the
  * new role right away. tab is reset so each new role starts on Home.
  */
 void setRole(String r){role=r; prefs.edit().putString("role",r).apply();tab="Home";draw();}
 /**
  * Each call makes a new root and replaces the content view, so earlier views and their listeners
  * are dropped. The insets listener keeps 18 dp side padding and sets top and bottom padding to
  * the system bar sizes. It uses typed insets from API 30 and the older system-window getters
  * before that, and returns the insets unchanged.
  */
 public void draw(){root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(BG);root.setPadding(dp(18),0,dp(18),0);root.setOnApplyWindowInsetsListener((view,inset)->{if(Build.VERSION.SDK_INT>=30){Insets i=inset.getInsets(WindowInsets.Type.systemBars());view.setPadding(dp(18),i.top,dp(18),i.bottom);}else view.setPadding(dp(18),inset.getSystemWindowInsetTop(),dp(18),inset.getSystemWindowInsetBottom());return inset;});setContentView(root);getWindow().setStatusBarColor(BG);getWindow().setNavigationBarColor(BG);
 // The headline shows a tagline when no role is set, and otherwise "role / tab", for example
 // "Child / Alerts".
 LinearLayout h=new LinearLayout(this);h.setPadding(0,dp(18),0,dp(8));h.setOrientation(LinearLayout.VERTICAL);root.addView(h);h.addView(text("AZ SAFETY",13,GREEN,true));gap(h,6);h.addView(text(role.isEmpty()?"Closer. Safer. Together.":role+" / "+tab,26,INK,true));gap(h,6);h.addView(text("Build 0.4.0-test-exercise",12,MUTED,false));gap(h,6);h.addView(text("DEVELOPMENT 0.3 · PUSH DISABLED · NOT A SAFETY SERVICE",10,Color.rgb(245,202,120),true));
 // A height of 0 with weight 1 makes the scroll view take whatever height the header, tab bar and
 // credit line leave. content is its only child and is the column that card() fills.
 ScrollView sv=new ScrollView(this);sv.setFillViewport(true);root.addView(sv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);content.setPadding(0,0,0,dp(24));sv.addView(content);
 // Dispatch by tab name. tab only ever holds a name from the tab bar, or "Home" or "Settings" set
 // in code, so exactly one branch runs.
 if(role.isEmpty())welcome(); else {if(tab.equals("Home"))home(); if(tab.equals("Location"))location(); if(tab.equals("Activity"))activity(); if(tab.equals("Alerts"))alerts(); if(tab.equals("Settings"))settings();}
 // Each label gets equal width and at least 48 dp of height as a touch target, and the current tab
 // is drawn in GREEN. The lambda captures that iteration's t, so a click sets tab to its own label
 // and rebuilds the screen.
 if(!role.isEmpty()){nav=new LinearLayout(this);nav.setPadding(0,dp(10),0,dp(6));root.addView(nav);for(String t:new String[]{"Home","Location","Activity","Alerts","Settings"}){TextView n=text(t,11,t.equals(tab)?GREEN:MUTED,true);n.setGravity(Gravity.CENTER);n.setMinHeight(dp(48));nav.addView(n,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));n.setOnClickListener(v->{tab=t;draw();});}}
 // Added after the tab bar, so it sits at the very bottom of the root.
 TextView credit=text("Made by JORDAN",10,MUTED,false);credit.setGravity(Gravity.CENTER);credit.setPadding(0,dp(5),0,dp(8));root.addView(credit);
 }

 /**
  * The role buttons call setRole, which saves the role and redraws at once, so the welcome screen
  * is replaced immediately.
  */
 void welcome(){
  note("One app. Two roles.","Choose this device's role. Children always see what is being shared and control Android permissions.");
  button(card("Parent","Generate a secure QR after verified email login. Add multiple children only with confirmation on both devices."),"Generate QR - Parent",()->setRole("Parent"));
  // The role is saved and the screen redrawn before scanQr runs, so any camera rationale dialog
  // appears over the Child home screen.
  button(card("Child","Scan a parent's QR, review the request and confirm on this device. No hidden monitoring."),"Scan QR - Child",()->{setRole("Child");scanQr();});
  note("Before you begin","This early build can check this phone's permissions, local location and app usage. Email login and QR pairing are development integrations; remote push remains disabled pending end-to-end acceptance. Do not rely on it in an emergency.");
 }

 /**
  * Without camera access it only explains and requests with code 10, then returns. The scanner is
  * opened later from onRequestPermissionsResult if access is granted, so it never starts without
  * the permission.
  */
 void scanQr(){if(!allowed("android.permission.CAMERA")){explain("Camera access","The camera is used only to scan a pairing QR. No images are saved or uploaded.",()->requestPermissions(new String[]{"android.permission.CAMERA"},10));return;}startActivity(new Intent(this,QrScanActivity.class));}

 /**
  * The first card is common to both roles. Everything after it branches on role, and any role
  * other than "Parent" gets the child cards.
  */
 void home(){
  LinearLayout p=card("Cloud development setup","Email login and consent-based pairing are in integration testing. No production or real-device test claim.");button(p,"Sign in with phone lock",()->startActivity(new Intent(this,PasskeyActivity.class)));button(p,"Pairing and linked devices",()->startActivity(new Intent(this,PairActivity.class)));
  // The parent branch only launches other screens and static notes; it reads no stored status.
  if(role.equals("Parent")){LinearLayout fam=card("Your family","Use Pairing to load actual linked devices and select a child. No status is invented.");button(fam,"Review all linked children",()->FamilyDashboard.open(this));button(fam,"View confirmed child location reports",()->startActivity(new Intent(this,ReportActivity.class)));button(fam,"Review received protection status",()->DeviceStatus.view(this));note("Connection status: unknown","No session or last synchronization exists. A missing signal does not prove a phone is switched off or an app was uninstalled.");}
  else{LinearLayout en=card("You are in control",prefs.getBoolean("shareLocation",false)?"Visible location sharing was enabled. Check last successful sync in Settings. Stop it from Location or Android permissions.":"Location sharing is not enabled in this app. Start it separately only after both pairing approvals. Android permissions can be revoked at any time.");button(en,"Scan pairing QR",()->scanQr());button(en,"Review permissions",()->{tab="Settings";draw();});button(en,"Emergency options",()->emergency());note("Pairing status",prefs.getString("pair","").isEmpty()?"No locally selected confirmed link.":"A link is selected. Server access and both approvals are checked before upload. No real-device test claim.");}
  note("Release gates","Real parent + child Android tests, push delivery and independent security review remain incomplete. Verified email delivery passed a separate backend test, not a native-device acceptance test. Cloud rules are deployed but not an end-to-end device test.");
 }

 /**
  * Parents get a single card of launch buttons and return early. The rest of the method is
  * child-only.
  */
 void location(){
  if(role.equals("Parent")){
   LinearLayout lc=card("Child location history","Only actual authenticated reports will be shown. No physical-phone validation yet.");button(lc,"Open selected child reports",()->startActivity(new Intent(this,ReportActivity.class)));button(lc,"Review offline in-app map",()->OfflineMap.open(this));button(lc,"Review geofence configuration",()->Geofences.configure(this));button(lc,"Review observed boundary reports",()->TransitionReports.view(this));return;}
  note("Local location diagnostics","Local checking and parent sharing have separate start buttons. Parent sharing sends location only after both pairing approvals and your extra consent. Both show an Android notification. Updates depend on permission, GPS, battery and Android restrictions.");
  // fixLabel is the card body, with a default text when nothing is stored. The permission request
  // (code 11) asks for fine and coarse location together; its result only triggers a redraw.
  LinearLayout d=card("Latest local fix",prefs.getString("fixLabel","No location recorded. Nothing has been invented."));button(d,"Allow location",()->explain("Location access","Allow approximate or precise location separately in Android. A location fix may be unavailable indoors. This local diagnostic does not require all-the-time location.",()->requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_COARSE_LOCATION"},11)));
  // Either fine or coarse permission is enough. Before starting, shareLocation is cleared so the
  // stored flag reflects local-only mode, and the service intent carries no "share" extra. If
  // Android refuses to start the foreground service, the exception becomes a toast.
  button(d,"Start visible local location check",()->{if(!allowed("android.permission.ACCESS_FINE_LOCATION") && !allowed("android.permission.ACCESS_COARSE_LOCATION")){new AlertDialog.Builder(this).setMessage("Allow location first.").setPositiveButton("OK",null).show();return;}explain("Visible local location check","A persistent notification appears. Use Stop here or in the notification to end it. Coordinates remain on this device; no parent upload from this mode.",()->{prefs.edit().putBoolean("shareLocation",false).apply();try{startForegroundService(new Intent(this,LocationService.class));}catch(Exception e){Toast.makeText(this,"Android could not start location. Check permission and system settings.",Toast.LENGTH_LONG).show();}});});
  // The checks run in order: a selected link in "pair", then location permission, then explicit
  // consent. shareLocation is set before the start so the flag is in place immediately, and it is
  // reset to false if startForegroundService throws, so the preferences never report sharing that
  // did not start.
  button(d,"Start visible sharing with confirmed parent",()->{if(prefs.getString("pair","").isEmpty()){Toast.makeText(this,"Complete both pairing approvals first",Toast.LENGTH_LONG).show();return;}if(!allowed("android.permission.ACCESS_FINE_LOCATION") && !allowed("android.permission.ACCESS_COARSE_LOCATION")){Toast.makeText(this,"Allow location separately first",Toast.LENGTH_LONG).show();return;}explain("Share location with parent","Coordinates, fix time, accuracy and battery will be sent to your confirmed parent through encrypted cloud communication. A visible notification stays on. This development integration has not passed physical-phone tests. Stop ends future updates; records remain subject to retention access. Do you agree?",()->{prefs.edit().putBoolean("shareLocation",true).apply();try{startForegroundService(new Intent(this,LocationService.class).putExtra("share",true));}catch(Exception e){prefs.edit().putBoolean("shareLocation",false).apply();Toast.makeText(this,"Android could not start sharing",Toast.LENGTH_LONG).show();}});});
  // Clears the sharing flag and stops the service, whether or not it is running.
  button(d,"Stop location check / sharing",()->{prefs.edit().putBoolean("shareLocation",false).apply();stopService(new Intent(this,LocationService.class));Toast.makeText(this,"Location service stopped",Toast.LENGTH_SHORT).show();});
  // Both extra buttons appear only when "lat" is stored. Coordinates are stored as strings, so a
  // missing "lon" or unparsable text fails in parseDouble and lands in the catch.
  if(prefs.contains("lat"))button(d,"Look up last-known address",()->{try{AddressLookup.ask(this,Double.parseDouble(prefs.getString("lat","")),Double.parseDouble(prefs.getString("lon","")),prefs.getLong("fixTime",0));}catch(Exception e){Toast.makeText(this,"No valid last-known fix",Toast.LENGTH_SHORT).show();}});
  // Builds a geo URI with the coordinates both as the point and as the query. For example, lat
  // "51.5" and lon "-0.12" give geo:51.5,-0.12?q=51.5,-0.12. The catch covers the case where no
  // app can handle the URI.
  if(prefs.contains("lat"))button(d,"Open last fix in map app",()->{String geo=prefs.getString("lat","")+","+prefs.getString("lon","");explain("Open external map","Coordinates will be passed to the map app you choose. This is a last-known fix, not live tracking.",()->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("geo:"+geo+"?q="+geo)));}catch(Exception e){Toast.makeText(this,"No map app installed",Toast.LENGTH_SHORT).show();}});});
  // The stored geofenceStatus text is appended to the card body. The stop button appears only
  // while geofenceOptIn is true, and the redraw after stopping removes it if the flag has been
  // cleared.
  LinearLayout g=card("Boundary report preparation","Geofence evaluation is disabled pending integration and physical-phone tests. No background-location permission is requested. "+prefs.getString("geofenceStatus","Not enabled."));button(g,"Review child geofence consent",()->Geofences.consent(this));if(prefs.getBoolean("geofenceOptIn",false))button(g,"Stop boundary reports",()->{Geofences.stop(this);draw();});
 }

 /**
  * Usage access is an app-op that the user grants in Settings, not a runtime permission, so it is
  * checked through AppOpsManager for this uid and package. Any mode other than MODE_ALLOWED,
  * including the default, counts as not allowed.
  */
 boolean usageAllowed(){AppOpsManager a=(AppOpsManager)getSystemService(APP_OPS_SERVICE);return a.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,android.os.Process.myUid(),getPackageName())==AppOpsManager.MODE_ALLOWED;}
 void activity(){
  // Parents see one card with one launch button and return early.
  if(role.equals("Parent")){button(card("Child usage snapshots","Manual, separately consented Android foreground estimates. Development integration, not both-phone tested. No automatic report or total screen-on timer."),"Load actual shared usage snapshots",()->ActivityReports.view(this));return;}
  LinearLayout u=card("This phone's app usage","Local Android estimates only. Not a remote child report. App foreground durations are not an exact total screen-on timer.");LinearLayout inv=card("Visible apps on this phone","Local launchable-app review only. Not a complete installed inventory or installation alerts.");button(inv,"Review Android-visible apps",()->InstalledApps.review(this));if(prefs.contains("visibleInventoryBaseline"))button(inv,"Forget saved local package comparison",()->{InstalledApps.forget(this);draw();});
  // Without usage access, the method returns after adding the Settings button. The usage reading,
  // automatic report, snapshot, reminder and app-limit cards then do not appear, while the
  // app-inventory card above still shows.
  if(!usageAllowed()){button(u,"Review & allow Usage Access",()->explain("Usage Access","Android can share app foreground usage with AZ Safety. You grant this in Settings. No automatic usage upload is enabled. A separate one-time consent controls snapshot sharing.",()->startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))));return;}
  // Each loop makes one button per period of 1, 7 and 30 days. The lambda captures that
  // iteration's d.
  for(int d:new int[]{1,7,30})button(u,"Review screen-interactive events / "+d+" day(s)",()->ScreenTimeReports.view(this,d));for(int d:new int[]{1,7,30})button(u,d==1?"Read today's local usage":"Read last "+d+" days locally",()->showUsage(d));
  // As with the other opt-ins, the stop button is shown only while its preference flag is true,
  // and it redraws after stopping.
  LinearLayout au=card("Automatic report preparation","Daily, weekly and monthly automatic usage reports remain disabled pending acceptance tests.");button(au,"Review automatic usage consent",()->AutomaticUsage.ask(this));if(prefs.getBoolean("automaticUsageOptIn",false))button(au,"Stop automatic usage reports",()->{AutomaticUsage.stop(this);draw();});
  // One button per period; each passes its own day count to the share call.
  LinearLayout s=card("Share one usage snapshot","Separate one-time consent is required. No automatic usage upload. Server access rules are published; paired and real-phone acceptance is still pending.");for(int d:new int[]{1,7,30})button(s,"Share "+d+" day(s) with confirmed parent",()->ActivityReports.share(this,d));
  LinearLayout b=card("Local usage-limit reminder candidate","Child-controlled reminder only. Android scheduling and aggregation are approximate; no application is blocked and no parent alert is sent.");button(b,"Review local reminder",()->UsageLimitReminder.ask(this));if(prefs.getBoolean("usageLimitOptIn",false))button(b,"Stop local reminder",()->{UsageLimitReminder.stop(this);draw();});
  note("App limits & blocking","Not available on an ordinary installation through package suspension APIs. Device/profile-owner provisioning is a separate managed-device workflow, not a permission switch. No accessibility overlay bypass is used.");
 }
 /**
  * The start time for days 1 is local midnight today; otherwise it is the current time minus that
  * many days, so 7 means the same clock time a week ago. A failed query and an empty result show
  * different messages. Entries are sorted by foreground time, longest first, zero-time entries are
  * skipped, and the package name is shown when no label can be found. Minutes are truncated, so
  * 119999 ms shows as 1 min. At most 40 lines are listed, and show counts only printed lines, so
  * all-zero data still gets the empty message.
  */
 void showUsage(int days){Calendar c=Calendar.getInstance();if(days==1){c.set(Calendar.HOUR_OF_DAY,0);c.set(Calendar.MINUTE,0);c.set(Calendar.SECOND,0);c.set(Calendar.MILLISECOND,0);}else c.add(Calendar.DAY_OF_YEAR,-days);UsageStatsManager m=(UsageStatsManager)getSystemService(USAGE_STATS_SERVICE);Map<String,UsageStats> map;try{map=m.queryAndAggregateUsageStats(c.getTimeInMillis(),System.currentTimeMillis());}catch(RuntimeException e){new AlertDialog.Builder(this).setMessage("Android usage query failed. No zero-time or activity conclusion can be drawn.").setPositiveButton("Close",null).show();return;}if(map==null||map.isEmpty()){new AlertDialog.Builder(this).setMessage("No usage records available. This does not mean no activity occurred.").setPositiveButton("Close",null).show();return;}List<UsageStats> list=new ArrayList<>(map.values());Collections.sort(list,(a,z)->Long.compare(z.getTotalTimeInForeground(),a.getTotalTimeInForeground()));StringBuilder sb=new StringBuilder("Android foreground estimates; aggregation may extend to interval boundaries.\n\n");int show=0;for(UsageStats s:list){if(s.getTotalTimeInForeground()<=0)continue;String name=s.getPackageName();try{PackageManager pm=getPackageManager();name=pm.getApplicationLabel(pm.getApplicationInfo(name,0)).toString();}catch(Exception ignored){}sb.append(name).append(" · ").append(s.getTotalTimeInForeground()/60000).append(" min\n");if(++show>=40)break;}if(show==0)sb.append("No usage records available.");new AlertDialog.Builder(this).setTitle("Local usage · "+days+" day(s)").setMessage(sb.toString()).setPositiveButton("Close",null).show();}

 void alerts(){
  // Shown to both roles before the role-specific cards.
  note("Remote alert preparation","Cloud delivery is best effort. An empty feed never means a device is safe.");
  // Each stop button appears only while its opt-in flag is set, and these flags are read only
  // during draw(). The push stop redraws afterwards; the report and status stops do not.
  if(role.equals("Parent")){LinearLayout n=card("Parent notification consent","Android notification permission and cloud receiving consent are separate. Status: "+prefs.getString("pushNote","not registered"));button(n,"Review cloud alert consent",()->PushConsent.ask(this));button(n,"Review selected child SOS reports",()->SosReports.view(this));button(n,"Review report-notification categories",()->ReportAlerts.ask(this));if(prefs.getBoolean("reportAlertsOptIn",false))button(n,"Stop report notifications",()->ReportAlerts.stop(this));button(n,"Review parent status-check consent",()->StatusAlerts.ask(this));if(prefs.getBoolean("statusAlertsOptIn",false))button(n,"Stop parent status checks",()->StatusAlerts.stop(this));if(prefs.getBoolean("pushOptIn",false))button(n,"Stop receiving on this device",()->{PushConsent.stop(this);draw();});}
  else{button(card("One-time SOS","Only your confirmed parent may receive a report. A last-known location, if available, keeps its original fix time. This never places a call."),"Review and send SOS",()->SosConsent.ask(this));note("Last SOS request",prefs.getString("sosStatus","No SOS requested on this device."));}
  // Shown to both roles after the role-specific cards.
  LinearLayout e=card("Emergency readiness","This is not an emergency response service. A real phone call is the fallback; cloud alerts must never replace it.");button(e,"Open emergency options",()->emergency());button(e,"Review contact call or text",()->EmergencyContact.review(this));
  // Both the button label and the handler branch on role. The stop button needs both the Child
  // role and the screenSharing flag.
  LinearLayout sh=card("Screen sharing preparation","Disabled pending secure signaling and real-phone tests. Video only, fresh child Android consent each session, visible notification and system indicators. No microphone or recording.");button(sh,role.equals("Parent")?"Review screen-session request":"Review parent screen requests",()->{if(role.equals("Parent"))ScreenShare.parent(this);else ScreenShare.child(this);});if(role.equals("Child")&&prefs.getBoolean("screenSharing",false))button(sh,"Stop screen sharing",()->ScreenShare.stop(this));
 }

 /**
  * ACTION_DIAL opens the dialer with no number and places no call, so no call permission is
  * needed. The catch handles devices with no dialer.
  */
 void emergency(){new AlertDialog.Builder(this).setTitle("No SOS alert will be sent").setMessage("Remote SOS is disabled and has no accepted end-to-end delivery in this build, even if a parent is paired. Open your phone dialer to call a trusted contact or local emergency service. You must choose and place the call yourself.").setNegativeButton("Cancel",null).setPositiveButton("Open dialer",(d,w)->{try{startActivity(new Intent(Intent.ACTION_DIAL));}catch(Exception x){Toast.makeText(this,"No dialer available",Toast.LENGTH_SHORT).show();}}).show();}
 /**
  * registerReceiver with a null receiver only returns the last sticky battery broadcast; it
  * registers nothing. The percentage is level*100/scale in integer math, so 45 of 50 gives 90%. It
  * shows "Unknown" when the intent is missing, level is negative, or scale is not positive, which
  * also avoids dividing by zero. A lastSync of 0 means no upload has been recorded.
  */
 void settings(){Intent bi=registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));int level=bi==null?-1:bi.getIntExtra(BatteryManager.EXTRA_LEVEL,-1),scale=bi==null?100:bi.getIntExtra(BatteryManager.EXTRA_SCALE,100);String battery=level<0||scale<=0?"Unknown":level*100/scale+"%";PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE);note("This device only","Role: "+role+"\nLocation: "+(allowed("android.permission.ACCESS_FINE_LOCATION")?"Precise allowed":allowed("android.permission.ACCESS_COARSE_LOCATION")?"Approximate allowed":"Not allowed")+"\nUsage Access: "+(usageAllowed()?"Allowed":"Not allowed")+"\nNotifications: "+(((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled()?"Allowed":"Not allowed")+"\nBattery: "+battery+"\nBattery optimization: "+(pm.isIgnoringBatteryOptimizations(getPackageName())?"Exempt":"Enabled")+"\nBuild: 0.4.0-test-exercise\nCloud session: "+(Cloud.uid().isEmpty()?"signed out":"signed in")+"\nLast confirmed upload: "+(prefs.getLong("lastSync",0)==0?"never":DateFormat.getDateTimeInstance().format(new java.util.Date(prefs.getLong("lastSync",0))))+"\nSelected link: "+(prefs.getString("pair","").isEmpty()?"none":"server validation required")+"\nSharing enabled: "+prefs.getBoolean("shareLocation",false)+"\nPending encrypted locations: "+prefs.getInt("pendingLocations",0)+"\nUpload note: "+prefs.getString("syncError","none"));
  // POST_NOTIFICATIONS is a runtime permission only from API 33, so the button is offered only
  // there, using request code 12.
  LinearLayout p=card("Permissions & privacy","Each Android permission is separate. Local reset does not unlink or delete cloud records. Manage pairing to revoke the link first.");if(Build.VERSION.SDK_INT>=33)button(p,"Allow visible notifications",()->explain("Notifications","Used for the visible location-check status. No remote alert delivery is available.",()->requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"},12)));
  // Reset stops the session, signs out, and clears every preference except accountGeneration,
  // which is read first and written back. commit() saves synchronously, so the following draw()
  // reads the cleared state and shows the welcome screen. Switching role stops the session first,
  // and any role other than "Parent" becomes "Parent".
  if(role.equals("Child")){button(p,"Review status-report consent",()->DeviceStatus.ask(this));if(prefs.getBoolean("statusOptIn",false))button(p,"Stop device status reporting",()->{DeviceStatus.stop(this);draw();});}if(role.equals("Parent"))button(p,"Review optional system app lock",()->AppLock.configure(this));button(p,"Android app settings",()->startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName()))));button(p,"Delete local data & reset role",()->explain("Delete local data","This stops location checks, removes the cached coordinates and resets this app's selected role. Android permissions remain under your control in Settings.",()->{SessionSafety.stop(this);Cloud.auth().signOut();long generation=prefs.getLong("accountGeneration",0);prefs.edit().clear().putLong("accountGeneration",generation).commit();role="";draw();}));button(p,"Switch role",()->{SessionSafety.stop(this);setRole(role.equals("Parent")?"Child":"Parent");});button(p,"Review private selected-link export",()->PrivacyExport.ask(this));note("Cloud retention & account deletion","Pairing settings let parents set history access to 1-90 days. Physical expiry purge, full account/data deletion and export are NOT ready. Do not treat local reset as cloud deletion.");note("Updates","No automatic updater is configured. Android must approve APK installation. This development APK must not be used as a production signing identity.");}
 /**
  * The length check guards against a cancelled request, which returns empty results. Only a
  * granted code 10 opens the scanner. Every code redraws so that permission-dependent buttons and
  * status lines update.
  */
 @Override public void onRequestPermissionsResult(int code,String[] p,int[] r){super.onRequestPermissionsResult(code,p,r); if(code==10&&r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED)startActivity(new Intent(this,QrScanActivity.class)); draw();}
}
