/*
 * Runs a one-shot account export: the system document picker supplies a JSON destination, then a
 * background thread has AccountExportBuilder fill a cache temp file using a fresh AES-256 key and
 * 12-byte nonce, decrypts that file with AES/GCM and streams it to the chosen document. current()
 * is rechecked before, during and after the copy, so a sign-out, re-pair, account-generation
 * change or teardown aborts the run. The temp file is deleted on every exit path, and the status
 * text reports only what was observed.
 */
package com.raldelor.safety;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class ExportActivity extends SafetyActivity{
    /**
     * ended is volatile because the export thread reads it through current(); busy is set once and
     * never cleared, so each activity instance starts at most one export.
     */
    TextView status; String uid,pair; long generation; volatile boolean ended; boolean busy;
    @Override public void onCreate(Bundle b){super.onCreate(b);secureWindow();
        status=new TextView(this);status.setPadding(30,80,30,30);status.setTextColor(MainActivity.INK);
        status.setBackgroundColor(MainActivity.BG);setContentView(status);uid=Cloud.uid();
        SharedPreferences prefs=getSharedPreferences("safety",MODE_PRIVATE);
        // The pair and generation read here are the baseline that current() compares against the
        // stored values on every later check.
        pair=prefs.getString("pair","");generation=prefs.getLong("accountGeneration",0);
        // A non-null saved state means the activity was recreated, so a picker result from before
        // recreation is never acted on.
        if(uid.isEmpty()||b!=null){ended=true;status.setText("Start a fresh export while signed in. No export resumed from a stale file picker.");return;}
        status.setText("Choose a private destination. All accessible links will be read; no cloud data changed.");
        Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_TITLE,"AZ-Safety-accessible-account.json");
        try{startActivityForResult(i,31);}catch(Exception e){status.setText("No Android document provider available.");}
    }
    /**
     * True only while the activity is live and the signed-in uid, stored pair and account
     * generation all still match the values captured in onCreate.
     */
    boolean current(){SharedPreferences p=getSharedPreferences("safety",MODE_PRIVATE);return !ended&&!isFinishing()
        &&uid!=null&&uid.equals(Cloud.uid())&&pair.equals(p.getString("pair",""))
        &&generation==p.getLong("accountGeneration",0);}
    @Override public void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);
        if(!current()||busy||code!=31||result!=RESULT_OK||data==null||data.getData()==null)return;
        Uri out=data.getData();
        // The builder writes into encrypted temporary storage; the content is then
        // decrypted and copied once to the provider's output stream.
        if(!"content".equals(out.getScheme())){status.setText("Unsupported document destination.");return;}
        busy=true;
        status.setText("Paging accessible server records into private temporary storage. No success or completeness claim yet.");
        new Thread(()->export(out),"privacy-export").start();
    }
    void export(Uri out){File temp=null;boolean opened=false;
        try{if(!current())throw new IOException();temp=File.createTempFile("az-private-export-",".json",getCacheDir());
            KeyGenerator keyGen=KeyGenerator.getInstance("AES");keyGen.init(256);
            // The key and nonce exist only as locals of this call, used once to write and once to
            // read the temp file.
            SecretKey key=keyGen.generateKey();byte[]nonce=new byte[12];new SecureRandom().nextBytes(nonce);
            AccountExportBuilder b=new AccountExportBuilder(uid,this::current);b.build(temp,key,nonce);
            if(!current())throw new IOException();
            b.recheck();
            Cipher read=Cipher.getInstance("AES/GCM/NoPadding");
            read.init(Cipher.DECRYPT_MODE,key,new GCMParameterSpec(128,nonce));
            try(InputStream in=new CipherInputStream(new FileInputStream(temp),read)){
                // Mode "wt" opens the document for writing and truncates any existing content.
                try(OutputStream outputStream=getContentResolver().openOutputStream(out,"wt")){
                    if(outputStream==null||!current())throw new IOException();
                    // From here a failure may leave a partial document, which selects the wording
                    // of the catch message.
                    opened=true;
                    byte[]copyBuffer=new byte[16384];int count;
                    // Checked for every 16 KiB chunk, so a session change stops the copy partway
                    // through the file.
                    while((count=in.read(copyBuffer))!=-1){if(!current())throw new IOException();outputStream.write(copyBuffer,0,count);}
                    outputStream.flush();
                }
            }
            b.check();
            b.recheck();
            // For example, a 1,016-byte temp file is reported as 1,000 bytes.
            long size=temp.length()-16; // GCM tag is integrity transport, not user records
            // current() is checked again on the UI thread because the activity may have been torn
            // down while this was queued.
            runOnUiThread(()->{if(current())status.setText("Private export written: "+size
                +" bytes. Accessible links were paged to their returned ends. Not an atomic or complete account export: privileged metadata, expired/inaccessible records and transient screen-session signaling are excluded. Keep the file private. Cloud records unchanged.");});
        }catch(Exception e){boolean written=opened;runOnUiThread(()->{if(!ended&&!isFinishing())status.setText(written
            ?"Export not confirmed. A partial file may exist at your chosen destination; remove it if unwanted. Cloud records unchanged."
            :"Export not written. Server access, time, size or session checks failed. An empty destination may exist. Cloud records unchanged.");});
        } finally{
            if(temp!=null)temp.delete();
        }
    }
    @Override public void onDestroy(){ended=true;super.onDestroy();}
}
