/*
 * Builds a horizontal shelf of up to six film and series cards on the main screen and fills it
 * from a remote catalog in the background. attach adds a header, a placeholder button and a scroll
 * row. It then either renders the shared cache or starts one fetch on the io pool. The fetch calls
 * catalog for the root listing and for up to six child sections, merges playable items through
 * collect, sorts them by rating and hands them to render on the UI thread. The loading flag, owner
 * token, load time and cached list are shared by every shelf and guarded by the class lock.
 */
package tv.drarezo.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeShelf {
 /**
  * Two worker threads run both the catalog fetch and every poster download; extra tasks wait in
  * the pool's queue.
  */
 static final ExecutorService io=Executors.newFixedThreadPool(2);
 /**
  * Read and written only under the HomeShelf class lock. loading stops a second concurrent fetch,
  * owner is the token the cache was built for, and loaded is the cache's wall-clock time in
  * milliseconds.
  */
 static boolean loading;static long loaded;static String owner="";
 static final ArrayList<JSONObject> cached=new ArrayList<>();
 /**
  * Posts body as JSON with the bearer token and returns the parsed reply. Any status other than
  * 200 throws IOException, and with following turned off that includes a redirect. The connection
  * is always disconnected in the finally block.
  */
 static JSONObject catalog(String token,JSONObject body)throws Exception{
  HttpsURLConnection c=(HttpsURLConnection)new URL("https://api.lumen.example/media/catalog").openConnection();
  c.setConnectTimeout(10000);c.setReadTimeout(15000);c.setInstanceFollowRedirects(false);c.setRequestMethod("POST");
  c.setRequestProperty("Authorization","Bearer "+token);c.setRequestProperty("Origin","https://lumen.example");
  c.setRequestProperty("Content-Type","application/json");c.setDoOutput(true);try{try(OutputStream os=c.getOutputStream()){os.write(body.toString().getBytes("UTF-8"));}
  if(c.getResponseCode()!=200)throw new IOException();
  // The reply is read with a 2 MiB bound passed to CinemaActivity.read, then decoded as UTF-8
  // JSON.
  return new JSONObject(new String(CinemaActivity.read(c.getInputStream(),2*1024*1024),"UTF-8"));
  }finally{c.disconnect();}
 }
 /**
  * Appends playable entries (type stream or multistream) from root's items array to out. It skips
  * null entries, titles ParentalGate.adult flags and titles already in out, and stops scanning
  * once out holds 16, a cap that holds across repeated calls on the same list.
  */
 static void collect(JSONObject root,ArrayList<JSONObject> out){
  JSONArray a=root.optJSONArray("items");if(a==null)return;
  for(int i=0;i<a.length()&&out.size()<16;i++){JSONObject o=a.optJSONObject(i);
   if(o==null||ParentalGate.adult(o.optString("title")))continue;String type=o.optString("type");
   if(type.equals("stream")||type.equals("multistream")){
    // A repeated title keeps the first copy, so an entry from the root listing wins over the same
    // title found in a later section.
    boolean dup=false;for(JSONObject x:out)if(x.optString("title").equals(o.optString("title")))dup=true;
    if(!dup)out.add(o);
}
  }
 }
 /**
  * Card height in dp: 174 off TV; on TV 96 when the screen is under 400dp tall, else 154. The
  * image gets height minus 42, so a 154 card has a 112dp image and a round(112*16/9)=199dp width.
  */
 static int cardHeight(Context context){
  if(!AppStyle.tv(context))return 174;
  return context.getResources().getConfiguration().screenHeightDp<400?96:154;
 }
 /**
  * Does nothing without a token. The shelf is added to parent at once with a button that runs
  * open, so the screen has a target before the catalog arrives; render later replaces the row's
  * children.
  */
 static void attach(MainActivity activity,LinearLayout parent,String token,Runnable open){
  if(token.isEmpty())return;LinearLayout box=Design.col(activity);parent.addView(box,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
  TextView h=Design.text(activity,"КИНО НА ВЕЧЕР · ФИЛЬМЫ И СЕРИАЛЫ",11,Design.MINT,true);h.setSingleLine(true);box.addView(h,new LinearLayout.LayoutParams(MATCH_PARENT,AppStyle.dp(activity,18)));
  HorizontalScrollView hs=new HorizontalScrollView(activity);hs.setHorizontalScrollBarEnabled(false);hs.setClipToPadding(false);
  LinearLayout row=Design.row(activity);row.setPadding(AppStyle.dp(activity,3),AppStyle.dp(activity,3),AppStyle.dp(activity,3),AppStyle.dp(activity,3));hs.addView(row,new FrameLayout.LayoutParams(WRAP_CONTENT,MATCH_PARENT));
  int itemHeight=cardHeight(activity);box.addView(hs,new LinearLayout.LayoutParams(MATCH_PARENT,AppStyle.dp(activity,itemHeight)));
  synchronized(HomeShelf.class){
   // A cache built for the same token and under 600000 ms (ten minutes) old is rendered straight
   // away, from a copy taken under the lock.
   if(owner.equals(token)&&!cached.isEmpty()&&System.currentTimeMillis()-loaded<600000){render(activity,row,new ArrayList<>(cached),itemHeight);return;}
   // If another attach already has a fetch in flight, this shelf only gets the open button and
   // never receives that fetch's result; otherwise this call claims the fetch.
   if(loading){row.addView(Design.primary(activity,"Открыть кинотеатр",open));return;}loading=true;
  }
  row.addView(Design.primary(activity,"Выбрать фильм или сериал",open));
  io.execute(()->{
   ArrayList<JSONObject> out=new ArrayList<>();
   try{
    // The root listing is requested with an empty body, and its own playable items are collected
    // first.
    JSONObject sections=catalog(token,new JSONObject());collect(sections,out);
    JSONArray sec=sections.optJSONArray("items");
    // At most the first six root entries are opened, skipping adult titles and anything that is
    // not a category or videoportal, each fetched by its ref. The loop stops once 12 items are
    // gathered, though one section can still push the total to 16.
    if(sec!=null)for(int i=0;i<sec.length()&&i<6&&out.size()<12;i++){
     JSONObject o=sec.optJSONObject(i);if(o==null||ParentalGate.adult(o.optString("title"))||(!o.optString("type").equals("category")&&!o.optString("type").equals("videoportal")))continue;
     collect(catalog(token,MainActivity.json("ref",o.optString("ref"))),out);
    }
    // Highest rating first, with a missing rating counted as 0. An exception before this line
    // skips the sort but keeps the items gathered so far.
    Collections.sort(out,(a,b)->Double.compare(b.optDouble("rating",0),a.optDouble("rating",0)));
   }catch(Exception ignored){}
   // The flag is always cleared. The cache is replaced only by a non-empty result, so a failed
   // fetch keeps the previous cache and its old load time.
   synchronized(HomeShelf.class){loading=false;if(!out.isEmpty()){owner=token;loaded=System.currentTimeMillis();cached.clear();cached.addAll(out);}}
   // Draws this fetch's own list only if the activity is alive and the row is still in a window.
   activity.runOnUiThread(()->{if(!activity.isDestroyed()&&row.isAttachedToWindow()&&!out.isEmpty())render(activity,row,out,itemHeight);});});
 }
 /**
  * Replaces the row's children with cards for the first six entries of out. Each card has a poster
  * filling the top and a 36dp translucent label overlaid at the bottom, holding the title and
  * MovieInfo.caption.
  */
 static void render(MainActivity activity,LinearLayout row,ArrayList<JSONObject> out,int itemHeight){
  row.removeAllViews();for(int i=0;i<Math.min(6,out.size());i++){
   JSONObject o=out.get(i);FrameLayout card=new FrameLayout(activity);card.setBackground(Design.panel(activity,false));card.setClipToOutline(true);
   ImageView img=new ImageView(activity);img.setScaleType(ImageView.ScaleType.CENTER_CROP);
   card.addView(img,new FrameLayout.LayoutParams(MATCH_PARENT,AppStyle.dp(activity,itemHeight-42)));image(activity,img,o.optString("image"));
   TextView title=Design.text(activity,CinemaActivity.plain(o.optString("title")),11,Design.WHITE,true);title.setSingleLine(true);title.setEllipsize(TextUtils.TruncateAt.END);title.setIncludeFontPadding(false);
   LinearLayout label=Design.col(activity);label.setPadding(AppStyle.dp(activity,5),AppStyle.dp(activity,3),AppStyle.dp(activity,5),AppStyle.dp(activity,3));label.setBackgroundColor(0xDE07101E);
   label.addView(title,new LinearLayout.LayoutParams(MATCH_PARENT,AppStyle.dp(activity,16)));
   TextView meta=Design.text(activity,MovieInfo.caption(o),10,Design.MINT,true);meta.setSingleLine(true);meta.setIncludeFontPadding(false);label.addView(meta,new LinearLayout.LayoutParams(MATCH_PARENT,AppStyle.dp(activity,14)));
   // Blocking descendant focus makes the card itself the single remote focus target.
   card.addView(label,new FrameLayout.LayoutParams(MATCH_PARENT,AppStyle.dp(activity,36),Gravity.BOTTOM));card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
   // Token and client are read from the activity at click time, not taken from the token this
   // shelf was attached with. The search query is the plain title, and 505 is the request code for
   // the result.
   Remote.click(card,()->activity.startActivityForResult(new Intent(activity,CinemaActivity.class).putExtra("token",currentToken(activity)).putExtra("clientId",currentClient(activity)).putExtra("initialQuery",CinemaActivity.plain(o.optString("title"))),505));
   // Width keeps the image at 16:9, round((itemHeight-42)*16/9) dp, with a 10dp gap before the
   // next card.
   LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(AppStyle.dp(activity,Math.round((itemHeight-42)*16f/9f)),MATCH_PARENT);lp.rightMargin=AppStyle.dp(activity,10);row.addView(card,lp);
  }
 }
 static String currentClient(MainActivity a){return a.currentClient();}static String currentToken(MainActivity a){return a.currentToken();}
 /**
  * Loads a poster off the UI thread. An empty url, a non-200 reply or any exception leaves the
  * image blank.
  */
 static void image(Activity activity,ImageView img,String url){if(url.isEmpty())return;io.execute(()->{
  try{CinemaActivity.capability(url);HttpsURLConnection c=(HttpsURLConnection)new URL(url).openConnection();c.setConnectTimeout(8000);c.setReadTimeout(10000);c.setInstanceFollowRedirects(false);byte[] raw;try{
   if(c.getResponseCode()!=200)return;raw=CinemaActivity.read(c.getInputStream(),2*1024*1024);
  }finally{c.disconnect();}
   // Decodes twice: the first pass reads only the bounds, then inSampleSize doubles until both
   // sides are at most 300. A 1280x720 poster therefore decodes at 8 as 160x90. The bitmap is set
   // on the UI thread only if the activity still exists.
   BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(raw,0,raw.length,o);if(o.outWidth<1||o.outHeight<1)return;o.inSampleSize=1;while(o.outWidth/o.inSampleSize>300||o.outHeight/o.inSampleSize>300)o.inSampleSize*=2;o.inJustDecodeBounds=false;Bitmap b=BitmapFactory.decodeByteArray(raw,0,raw.length,o);activity.runOnUiThread(()->{if(!activity.isDestroyed())img.setImageBitmap(b);});
 }catch(Exception ignored){}});}
}
