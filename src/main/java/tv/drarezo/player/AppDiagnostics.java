/*
 * Keeps a short crash and lifecycle journal in private shared preferences and shows it in a dialog
 * that can copy it to the clipboard. install must run before event records anything, since event
 * returns early while prefs is null. install also chains a logging uncaught-exception handler and
 * records the process start and, on API 30 and later, the previous exit reason. report calls
 * install itself, so show works even if nothing installed it earlier.
 */
package tv.drarezo.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class AppDiagnostics {
 /**
  * Static state shared by all callers; installed and prefs are set inside the synchronized
  * install, so a second call returns without adding another handler.
  */
 static boolean installed; static SharedPreferences prefs;
 static synchronized void install(Context c){if(installed)return; installed=true;prefs=c.getApplicationContext().getSharedPreferences("diagnostic-v1",Context.MODE_PRIVATE);
  Thread.UncaughtExceptionHandler old=Thread.getDefaultUncaughtExceptionHandler();
  // Only the exception class and at most the top 10 frames, as class.method:line, are logged, not
  // the message. event uses commit(), so the entry is written before the previous handler runs or,
  // when there is none, before the process is killed with exit status 10.
  Thread.setDefaultUncaughtExceptionHandler((thread,error)->{StringBuilder s=new StringBuilder(error.getClass().getName());StackTraceElement[] e=error.getStackTrace();for(int i=0;i<Math.min(10,e.length);i++)s.append("\n").append(e[i].getClassName()).append('.').append(e[i].getMethodName()).append(':').append(e[i].getLineNumber());event("JAVA_CRASH",s.toString());if(old!=null)old.uncaughtException(thread,error);else{android.os.Process.killProcess(android.os.Process.myPid());System.exit(10);}});
  event("PROCESS_START",Build.MANUFACTURER+" / "+Build.MODEL+" / API "+Build.VERSION.SDK_INT);
  // getHistoricalProcessExitReasons exists only from API 30.
  if(Build.VERSION.SDK_INT>=30)history(c);
 }
 /**
  * pid 0 with a limit of 1 returns just the most recent recorded exit of this package; any failure
  * is swallowed.
  */
 static void history(Context c){try{ActivityManager a=(ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);List<ApplicationExitInfo> x=a.getHistoricalProcessExitReasons(c.getPackageName(),0,1);if(!x.isEmpty()){ApplicationExitInfo i=x.get(0);event("PREVIOUS_EXIT","reason="+i.getReason()+" status="+i.getStatus()+" time="+i.getTimestamp());}}catch(Exception ignored){}}
 // Appends a timestamped line to the journal, keeping only its last 12000 characters.
 static synchronized void event(String name,String value){if(prefs==null)return;String old=prefs.getString("journal","");String row=new SimpleDateFormat("MM-dd HH:mm:ss",Locale.ROOT).format(new Date())+" "+name+" "+value.replace('\r',' ').replace('\n',' ')+"\n";String next=old+row;if(next.length()>12000)next=next.substring(next.length()-12000);prefs.edit().putString("journal",next).commit();}
 /**
  * availMem is in bytes, so dividing by 1048576 gives whole megabytes, e.g. 2147483648 becomes
  * 2048. The version stays empty if the package lookup fails.
  */
 static String report(Context c){install(c);ActivityManager a=(ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);ActivityManager.MemoryInfo mi=new ActivityManager.MemoryInfo();a.getMemoryInfo(mi);String version="";try{version=c.getPackageManager().getPackageInfo(c.getPackageName(),0).versionName;}catch(Exception ignored){}return "DrareZo "+version+"\nRAM available MB="+mi.availMem/1048576+" lowMemory="+mi.lowMemory+"\nJava heap MB="+a.getMemoryClass()+"\n"+prefs.getString("journal","");}
 /**
  * The report is built once, so the copy button copies exactly the text shown in the dialog.
  */
 static void show(Activity a){String text=report(a);new AlertDialog.Builder(a).setTitle("Диагностика просмотра").setMessage(text).setPositiveButton("Скопировать",(d,w)->{((ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("DrareZo diagnostics",text));Toast.makeText(a,"Журнал скопирован",Toast.LENGTH_SHORT).show();}).setNegativeButton("Закрыть",null).show();}
}
