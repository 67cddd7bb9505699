/*
 * Sends the user to one of two web pages, registration or tariffs, and offers it both as a QR code
 * for a phone camera and as a link this device's browser can open. onCreate builds the screen once
 * and keeps the title, help, link and QR views in fields. show switches the shared destination
 * field and refreshes those views. openWebsite later launches whatever destination show last
 * stored. The intent extra "destination" picks the starting page.
 */
package tv.drarezo.player;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

public class AccountAccessActivity extends Activity {
 static final String TARIFFS = "https://player-service.example/tariffs.html", REGISTER = "https://player-service.example/index/3";
 String destination; TextView title, help, link; ImageView qr;
 @Override public void onCreate(Bundle state) {
  // Only the exact extra "tariffs" opens the tariffs page; a missing or any other value falls back
  // to registration.
  super.onCreate(state); AppStyle.applyDevice(this); destination = "tariffs".equals(getIntent().getStringExtra("destination"))?TARIFFS:REGISTER;
  ScrollView root=new ScrollView(this); root.setBackground(new NeuralBackdrop()); LinearLayout col=Design.col(this); Design.pad(col,20); root.addView(col); setContentView(root); AppStyle.insets(this,col);
  col.addView(Design.brand(this)); Design.gap(col,14);
  // LayoutParams(0, WRAP_CONTENT, 1) means zero width, wrap-content height and weight 1, so the
  // two tab buttons split the row equally whatever their label lengths.
  LinearLayout tabs=Design.row(this); tabs.addView(Design.primary(this,"Создать аккаунт",()->show(REGISTER)),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); tabs.addView(Design.primary(this,"Тарифы и пополнение",()->show(TARIFFS)),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); col.addView(tabs);
  Design.gap(col,18);
  LinearLayout body=Design.row(this); body.setGravity(Gravity.CENTER_VERTICAL);
  qr=new ImageView(this); qr.setContentDescription("QR-код страницы DrareZo для телефона");
  // The QR view is 184dp square on a TV and 140dp elsewhere; the 360-pixel bitmap from qr is
  // scaled to fit it.
  int qrSize=Design.dp(this,AppStyle.tv(this)?184:140);
  body.addView(qr,new LinearLayout.LayoutParams(qrSize,qrSize));
  LinearLayout text=Design.col(this); text.setPadding(Design.dp(this,20),0,0,0);
  title=Design.text(this,"",22,Design.WHITE,true); text.addView(title); Design.gap(text,8);
  help=Design.text(this,"",14,Design.MUTED,false); text.addView(help); Design.gap(text,8);
  link=Design.text(this,"",13,Design.MINT,true); text.addView(link); Design.gap(text,12);
  text.addView(Design.primary(this,AppStyle.tv(this)?"Открыть на телевизоре":"Открыть сайт",this::openWebsite));
  body.addView(text,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); col.addView(body);
  // show must stay last, because it writes to title, help, link and qr, which are null until the
  // lines above create them.
  Design.gap(col,18); col.addView(Design.primary(this,"Вернуться ко входу",this::finish)); show(destination);
 }
 /**
  * Any url other than TARIFFS is normalised to REGISTER, so destination always holds one of the
  * two constants. If QR encoding throws, the help text is replaced with a fallback that points to
  * the link, which is still shown.
  */
 void show(String url){ destination=TARIFFS.equals(url)?TARIFFS:REGISTER; title.setText(destination.equals(REGISTER)?"Регистрация DrareZo":"Выбор тарифа и пополнение"); help.setText("Откройте сайт на этом устройстве или наведите камеру телефона на QR-код. Зарегистрируйтесь и войдите в свой аккаунт перед оплатой. После этого вернитесь в приложение и введите номер клиента."); link.setText(destination); try{qr.setImageBitmap(qr(destination));}catch(Exception e){help.setText("Откройте адрес ниже в браузере телефона или телевизора.");}}
 /**
  * Only ActivityNotFoundException is caught, for a device with no browser; the help text then
  * points the user to the QR code instead.
  */
 void openWebsite(){ try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(destination)).addCategory(Intent.CATEGORY_BROWSABLE));}catch(ActivityNotFoundException e){help.setText("На телевизоре не установлен браузер. Наведите камеру телефона на QR-код: регистрация и оплата доступны по той же ссылке. Затем вернитесь ко входу в приложение.");}}
 // Renders the text as a 360x360 QR code: dark modules on a white background.
 static Bitmap qr(String text)throws WriterException{Map<EncodeHintType,Object>hints=new EnumMap<>(EncodeHintType.class);hints.put(EncodeHintType.MARGIN,3);BitMatrix m=new QRCodeWriter().encode(text,BarcodeFormat.QR_CODE,360,360,hints);Bitmap b=Bitmap.createBitmap(360,360,Bitmap.Config.ARGB_8888);int[]p=new int[360*360];for(int y=0;y<360;y++)for(int x=0;x<360;x++)p[y*360+x]=m.get(x,y)?Design.BG:Color.WHITE;b.setPixels(p,0,360,0,0,360,360);return b;}
}
