/*
 * Shows a modal TV programme guide for one channel, one Moscow-time day at a time, and can open a
 * catch-up recording from it. show builds the window and starts the first load. load sends the
 * request through the Gateway on the Executor and hands the reply back to apply on the main-thread
 * Handler. A shared generation counter, together with the day captured by each request, lets late
 * replies and retry polls recognise that they are stale; a reply whose day was changed meanwhile
 * loads the new day instead of its own, and the rest do nothing. Navigation buttons share
 * one list so setBusy can disable them all while a request runs, and archive passes a successful
 * reply to Playback after closing the guide.
 */
package tv.drarezo.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All view work runs on the main thread; generation is the only field read from executor threads,
 * which is why it alone is volatile.
 */
final class MobileGuideDialog
{
  /**
   * Called on an executor thread; a thrown exception is kept as the error shown to the user, and a
   * null reply is treated as a failure.
   */
  interface Gateway { JSONObject request(String path,JSONObject data)throws Exception; }
  /**
   * Invoked on the main thread with the archive reply, after the guide has already been dismissed.
   */
  interface Playback { void start(JSONObject response); }

  final Activity activity;
  /**
   * ui runs posted replies, retry polls and the tick on the main looper, so its callbacks can
   * touch views directly.
   */
  final String sid,cid,title; final Executor executor; final Gateway api; final Playback playback; final Handler ui=new Handler(Looper.getMainLooper());
  /**
   * zone pins day boundaries, clock labels and the date picker to Moscow time whatever the device
   * zone is; programmes is the adapter's backing list, and navigation holds the buttons that
   * setBusy toggles.
   */
  final java.util.TimeZone zone=java.util.TimeZone.getTimeZone("Europe/Moscow"); final ArrayList<JSONObject> programmes=new ArrayList<>(); final ArrayList<Button> navigation=new ArrayList<>();
  /**
   * detail and picker are kept so that dismissing the guide can also close them.
   */
  Dialog dialog,detail; DatePickerDialog picker; LinearLayout content; ListView list; TextView date,status,empty; BaseAdapter adapter;
  // generation is bumped to invalidate requests that are still in flight
  Runnable onDismiss=()->{}; long day; volatile int generation; int retries; boolean busy;
  /**
   * day holds the shown day as epoch seconds at midnight in zone, starting at today.
   */
  MobileGuideDialog(Activity a,String s,String c,String t,Executor e,Gateway g,Playback p){activity=a;sid=s;cid=c;title=t;executor=e;api=g;playback=p;day=today();}
  MobileGuideDialog(Activity a,String s,String c,String t,Executor e,Playback p){this(a,s,c,t,e,MainActivity::api,p);}
  /**
   * Truncates the current moment to 00:00:00.000 in zone and returns epoch seconds, so day values
   * compare exactly against today() in changeDay and the "Сейчас" action.
   */
  long today(){java.util.Calendar calendar=java.util.Calendar.getInstance(zone);calendar.set(java.util.Calendar.HOUR_OF_DAY,0);calendar.set(java.util.Calendar.MINUTE,0);calendar.set(java.util.Calendar.SECOND,0);calendar.set(java.util.Calendar.MILLISECOND,0);return calendar.getTimeInMillis()/1000;}
  int dp(int value){return AppStyle.dp(activity,value);} TextView text(String value,int size,int color,boolean bold){return Design.text(activity,value,size,color,bold);}
  /**
   * Every button made here joins navigation, and its click is ignored while busy; callers that
   * must stay usable remove it from navigation and replace the listener.
   */
  Button action(String label,Runnable callback){Button button=new Button(activity);button.setAllCaps(false);button.setText(label);button.setTextSize(13);button.setTextColor(Design.WHITE);button.setMinWidth(0);button.setMinimumWidth(0);button.setMinimumHeight(0);button.setMinHeight(0);button.setPadding(dp(5),0,dp(5),0);button.setBackground(Design.panel(activity,false));button.setOnClickListener(v->{if(!busy)callback.run();});navigation.add(button);return button;}
  /**
   * The close button is taken out of navigation and given an ungated listener, so it stays enabled
   * and closes the guide even while a load is in flight.
   */
  void show(){dialog=new Dialog(activity);dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);content=Design.col(activity);Design.pad(content,12);content.setBackground(Design.panel(activity,false));LinearLayout header=Design.row(activity);LinearLayout headings=Design.col(activity);TextView heading=text(title,20,Design.WHITE,true);heading.setSingleLine(true);heading.setEllipsize(TextUtils.TruncateAt.END);headings.addView(heading);headings.addView(text("ПРОГРАММА ПЕРЕДАЧ · МСК",10,Design.MINT,true));header.addView(headings,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));Button close=action("×",this::close);navigation.remove(close);close.setOnClickListener(v->close());close.setTextSize(25);close.setContentDescription("Закрыть программу передач");header.addView(close,new LinearLayout.LayoutParams(dp(44),dp(44)));content.addView(header,new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)));
    // The date label doubles as the picker trigger; it checks busy itself and is disabled by
    // setBusy like the buttons.
    LinearLayout days=Design.row(activity);Button previous=action("‹ День",()->changeDay(-1));previous.setContentDescription("Предыдущий день");days.addView(previous,new LinearLayout.LayoutParams(dp(72),dp(42)));date=text("",14,Design.WHITE,true);date.setGravity(Gravity.CENTER);date.setSingleLine(true);date.setEllipsize(TextUtils.TruncateAt.END);date.setContentDescription("Выбрать дату программы");date.setBackground(Design.panel(activity,true));date.setOnClickListener(v->{if(!busy)pickDate();});days.addView(date,new LinearLayout.LayoutParams(0,dp(42),1));Button next=action("День ›",()->changeDay(1));next.setContentDescription("Следующий день");days.addView(next,new LinearLayout.LayoutParams(dp(72),dp(42)));content.addView(days);
    // "Сегодня" always reloads; "Сейчас" reloads only when another day is shown, otherwise it just
    // scrolls to the airing programme.
    LinearLayout actions=Design.row(activity);actions.addView(action("Начало",()->list.smoothScrollToPosition(0)),new LinearLayout.LayoutParams(0,dp(40),1));actions.addView(action("Сегодня",()->{day=today();load(false,false);}),new LinearLayout.LayoutParams(0,dp(40),1));actions.addView(action("Сейчас",()->{if(day!=today()){day=today();load(false,false);}else scrollToCurrent();}),new LinearLayout.LayoutParams(0,dp(40),1));actions.addView(action("Обновить",()->load(true,false)),new LinearLayout.LayoutParams(0,dp(40),1));LinearLayout.LayoutParams actionsParams=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);actionsParams.topMargin=dp(6);content.addView(actions,actionsParams);
    // getView ignores the recycled view and builds a fresh row, so each notify recomputes badges
    // and progress. On dismiss, bumping generation makes pending replies and polls discard
    // themselves, and removing callbacks stops the tick and retries.
    status=text("",12,Design.MUTED,false);status.setMaxLines(2);status.setPadding(0,dp(5),0,dp(5));content.addView(status,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));FrameLayout body=new FrameLayout(activity);list=new ListView(activity);list.setDivider(new ColorDrawable(Color.TRANSPARENT));list.setDividerHeight(dp(7));list.setClipToPadding(false);list.setPadding(0,dp(3),0,dp(6));list.setSelector(new ColorDrawable(0x2276F5CC));list.setFastScrollEnabled(true);adapter=new BaseAdapter(){public int getCount(){return programmes.size();}public Object getItem(int p){return programmes.get(p);}public long getItemId(int p){return p;}public View getView(int p,View old,android.view.ViewGroup parent){return programmeRow(programmes.get(p));}};list.setAdapter(adapter);list.setOnItemClickListener((parent,view,position,id)->{if(position<programmes.size())details(programmes.get(position));});body.addView(list,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));empty=text("Загружаем телепрограмму…",16,Design.MUTED,false);empty.setGravity(Gravity.CENTER);empty.setPadding(dp(16),dp(16),dp(16),dp(16));body.addView(empty,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));content.addView(body,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));dialog.setContentView(content);dialog.setOnDismissListener(dialog->{generation++;ui.removeCallbacksAndMessages(null);if(detail!=null)detail.dismiss();if(picker!=null)picker.dismiss();onDismiss.run();});dialog.show();resize();load(false,false);ui.postDelayed(tick,30000);}
  /**
   * Redraws rows every 30 seconds so the on-air badge and progress bar advance; it stops
   * rescheduling once the dialog is gone.
   */
  final Runnable tick=new Runnable(){public void run(){if(!showing())return;adapter.notifyDataSetChanged();ui.postDelayed(this,30000);}};
  /**
   * Width is clamped between dp(240) and dp(760) after leaving dp(20) of margin, and height leaves
   * dp(28) but never drops below dp(180); the detail dialog is resized too.
   */
  void resize(){if(dialog==null||dialog.getWindow()==null)return;android.util.DisplayMetrics metrics=activity.getResources().getDisplayMetrics();Window window=dialog.getWindow();window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND|WindowManager.LayoutParams.FLAG_SECURE);window.setDimAmount(.72f);window.setLayout(Math.min(dp(760),Math.max(dp(240),metrics.widthPixels-dp(20))),Math.max(dp(180),metrics.heightPixels-dp(28)));window.setGravity(Gravity.CENTER);resizeDetails();}
  void close(){if(dialog!=null)dialog.dismiss();}
  boolean showing(){return dialog!=null&&dialog.isShowing();}
  /**
   * Buttons removed from navigation are left untouched.
   */
  void setBusy(boolean value){busy=value;for(Button button:navigation)button.setEnabled(!value);date.setEnabled(!value);}
  /**
   * Days move in fixed 86400-second steps within 14 days either side of today; for example, from
   * today+14 days, +1 would give today+15 days, so a toast is shown and day is unchanged.
   */
  void changeDay(int offset){long next=day+(long)offset*86400;if(next<today()-14*86400||next>today()+14*86400){Toast.makeText(activity,"Выберите дату в пределах доступной программы",Toast.LENGTH_SHORT).show();return;}day=next;load(false,false);}
  /**
   * The picker allows today−14 days up to the last millisecond of today+14 days, matching
   * changeDay. A chosen date is cleared and set to midnight in zone, so day stays aligned with
   * today().
   */
  void pickDate(){java.util.Calendar calendar=java.util.Calendar.getInstance(zone);calendar.setTimeInMillis(day*1000);picker=new DatePickerDialog(activity,(p,y,m,d)->{java.util.Calendar chosen=java.util.Calendar.getInstance(zone);chosen.clear();chosen.set(y,m,d,0,0,0);day=chosen.getTimeInMillis()/1000;load(false,false);},calendar.get(java.util.Calendar.YEAR),calendar.get(java.util.Calendar.MONTH),calendar.get(java.util.Calendar.DATE));picker.getDatePicker().setMinDate((today()-14*86400)*1000);picker.getDatePicker().setMaxDate((today()+15*86400)*1000-1);picker.show();}
  String dateLabel(){SimpleDateFormat format=new SimpleDateFormat("dd MMM · EEE",new Locale("ru","RU"));format.setTimeZone(zone);return format.format(new Date(day*1000));}
  String clock(long seconds){SimpleDateFormat format=new SimpleDateFormat("HH:mm",Locale.ROOT);format.setTimeZone(zone);return format.format(new Date(seconds*1000));}
  /**
   * The airing interval is half-open, [start, end); a row with no "end" reads as 0 and is never
   * current.
   */
  static boolean current(JSONObject row,long now){return row.optLong("start")<=now&&row.optLong("end")>now;}
  /**
   * Assumes rows are sorted by start, as apply leaves them. It returns the airing row, else the
   * first future row, else 0. With hourly rows at 10:00, 11:00 and 12:00 and now 11:30 it gives 1;
   * after every row has ended it gives 0.
   */
  static int currentPosition(List<JSONObject>rows,long now){for(int i=0;i<rows.size();i++)if(current(rows.get(i),now))return i;for(int i=0;i<rows.size();i++)if(rows.get(i).optLong("start")>now)return i;return 0;}
  void scrollToCurrent(){if(!programmes.isEmpty())list.smoothScrollToPositionFromTop(currentPosition(programmes,System.currentTimeMillis()/1000),0);}
  /**
   * force sends refresh "1"; a polling call keeps the current list and retry count. The task skips
   * work if it is already superseded, and the reply is dropped unless the dialog is showing, the
   * activity is alive, and generation is unchanged; if day has changed since, the new day is loaded
   * in its place. While the reply says "loading", it polls every 5 seconds, at most 90 times.
   */
  void load(boolean force,boolean polling){if(busy||!showing())return;if(!polling)retries=0;int request=++generation;long requestedDay=day;setBusy(true);date.setText(dateLabel());status.setText("Загружаем программу на день…");if(!polling){programmes.clear();adapter.notifyDataSetChanged();empty.setVisibility(View.VISIBLE);empty.setText("Загружаем телепрограмму…");}executor.execute(()->{if(request!=generation)return;JSONObject response=null;Exception error=null;try{response=api.request("/tv/native/guide", MainActivity.json("session",sid,"channel",cid,"start",Long.toString(requestedDay),"refresh",force?"1":"0"));}catch(Exception caught){error=caught;}JSONObject responseFinal=response;Exception errorFinal=error;ui.post(()->{if(!showing()||activity.isDestroyed()||request!=generation)return;setBusy(false);if(day!=requestedDay){load(false,false);return;}apply(responseFinal,errorFinal);if(responseFinal!=null&&responseFinal.optBoolean("loading")&&retries++<90)ui.postDelayed(()->{if(showing()&&day==requestedDay&&generation==request)load(false,true);},5000);});});}
  /**
   * Non-object array entries are skipped and rows are sorted by start. When the list is empty, the
   * message comes from the ApiError or a generic network text if there was no reply, otherwise
   * from the reply's "message", falling back to a default if it is blank.
   */
  void apply(JSONObject response,Exception error){programmes.clear();JSONArray array=response==null?null:response.optJSONArray("programmes");if(array!=null)for(int i=0;i<array.length();i++){JSONObject programme=array.optJSONObject(i);if(programme!=null)programmes.add(programme);}java.util.Collections.sort(programmes,(left,right)->Long.compare(left.optLong("start"),right.optLong("start")));adapter.notifyDataSetChanged();if(!programmes.isEmpty()){empty.setVisibility(View.GONE);status.setText("Весь день · передач: "+programmes.size()+" · нажмите для описания");list.setSelection(currentPosition(programmes,System.currentTimeMillis()/1000));}else{empty.setVisibility(View.VISIBLE);String message=response==null?(error instanceof MainActivity.ApiError?error.getMessage():"Не удалось получить программу. Проверьте интернет и нажмите «Обновить»."):response.optString("message","");if(message.isEmpty())message="На этот день поставщик пока не передал программу.";empty.setText(message);status.setText(response!=null&&response.optBoolean("loading")?"Подготавливаем программу — список обновится автоматически":"Программа пока недоступна");}}
  /**
   * The badge is checked in order: on air, catch-up available, upcoming, finished. Progress is in
   * thousandths: start 10:00, end 11:00 and now 10:15 give 900*1000/3600 = 250. It is clamped to
   * 0..1000, and a zero duration gives 0.
   */
  View programmeRow(JSONObject programme){long now=System.currentTimeMillis()/1000;boolean state=current(programme,now);LinearLayout row=Design.col(activity);row.setBackground(Design.panel(activity,state));row.setPadding(dp(12),dp(10),dp(12),dp(10));LinearLayout labels=Design.row(activity);labels.setGravity(Gravity.TOP);LinearLayout time=Design.col(activity);time.addView(text(clock(programme.optLong("start")),15,state?Design.MINT:Design.WHITE,true));time.addView(text(clock(programme.optLong("end")),12,Design.MUTED,false));labels.addView(time,new LinearLayout.LayoutParams(dp(64),WRAP_CONTENT));LinearLayout main=Design.col(activity);TextView title=text(programme.optString("title","Передача"),16,Design.WHITE,true);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);main.addView(title);String badgeText=state?"В ЭФИРЕ":programme.optBoolean("catchup")?"ДОСТУПНА ЗАПИСЬ":programme.optLong("start")>now?"ДАЛЕЕ":"ЗАВЕРШЕНО";main.addView(text(badgeText,10,state||programme.optBoolean("catchup")?Design.MINT:Design.MUTED,true));labels.addView(main,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));row.addView(labels);if(state){ProgressBar bar=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);bar.setMax(1000);long duration=programme.optLong("end")-programme.optLong("start");long value=duration>0?Math.max(0,Math.min(1000,(now-programme.optLong("start"))*1000/duration)):0;bar.setProgress((int)value);bar.setProgressTintList(ColorStateList.valueOf(Design.MINT));LinearLayout.LayoutParams progress=new LinearLayout.LayoutParams(MATCH_PARENT,dp(3));progress.topMargin=dp(7);row.addView(bar,progress);}Remote.passive(row);return row;}
  /**
   * Each tap builds a new dialog and replaces detail. Its buttons are removed from navigation so
   * setBusy cannot disable them, though watch still checks busy. resizeDetails runs after show
   * because it does nothing until the dialog is showing.
   */
  void details(JSONObject programme){detail=new Dialog(activity);detail.requestWindowFeature(Window.FEATURE_NO_TITLE);LinearLayout frame=Design.col(activity);frame.setBackground(Design.panel(activity,false));Design.pad(frame,16);TextView title=text(programme.optString("title"),20,Design.WHITE,true);title.setMaxLines(3);title.setEllipsize(TextUtils.TruncateAt.END);frame.addView(title);TextView time=text(clock(programme.optLong("start"))+" – "+clock(programme.optLong("end"))+" · МСК",13,Design.MINT,true);time.setPadding(0,dp(6),0,dp(12));frame.addView(time);ScrollView scroll=new ScrollView(activity);String descriptionText=programme.optString("description").isEmpty()?"Поставщик не передал описание этой передачи.":programme.optString("description");TextView description=text(descriptionText,16,Design.WHITE,false);description.setLineSpacing(dp(3),1);scroll.addView(description);frame.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));LinearLayout buttons=Design.row(activity);Button close=action("Закрыть",()->detail.dismiss());navigation.remove(close);close.setOnClickListener(v->detail.dismiss());buttons.addView(close,new LinearLayout.LayoutParams(0,dp(46),1));if(programme.optBoolean("catchup")){Button watch=action("Смотреть запись",()->archive(programme));navigation.remove(watch);watch.setOnClickListener(v->{if(!busy)archive(programme);});buttons.addView(watch,new LinearLayout.LayoutParams(0,dp(46),1));}frame.addView(buttons);detail.setContentView(frame);detail.show();Window window=detail.getWindow();window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND|WindowManager.LayoutParams.FLAG_SECURE);window.setDimAmount(.8f);resizeDetails();}
  /**
   * Takes the smaller of a fixed cap and the screen size minus a margin: 640 wide and 560 high,
   * less 28 and 48.
   */
  void resizeDetails(){if(detail==null||!detail.isShowing()||detail.getWindow()==null)return;android.util.DisplayMetrics metrics=activity.getResources().getDisplayMetrics();detail.getWindow().setLayout(Math.min(dp(640),metrics.widthPixels-dp(28)),Math.min(dp(560),metrics.heightPixels-dp(48)));}
  /**
   * Bumping generation here also invalidates any pending guide reply or retry poll. A failure
   * leaves the guide open with the message in status. On success the guide is closed first and
   * then playback starts, because the close does not stop this already-running callback.
   */
  void archive(JSONObject programme){if(busy||!programme.optBoolean("catchup"))return;setBusy(true);int request=++generation;status.setText("Открываем запись…");if(detail!=null)detail.dismiss();executor.execute(()->{if(request!=generation)return;JSONObject response=null;Exception error=null;try{response=api.request("/tv/native/archive",MainActivity.json("session",sid,"channel",cid,"programme",programme.optString("id")));}catch(Exception caught){error=caught;}JSONObject responseFinal=response;Exception errorFinal=error;ui.post(()->{if(!showing()||activity.isDestroyed()||request!=generation)return;setBusy(false);if(responseFinal==null){status.setText(errorFinal instanceof MainActivity.ApiError?errorFinal.getMessage():"Не удалось открыть запись. Повторите попытку.");return;}close();playback.start(responseFinal);});});}
}
