/*
 * Guards adult content behind a four-digit PIN kept separately for each user. adult flags a title
 * by keyword. require runs the callback at once while an unlock is still valid; otherwise it shows
 * a dialog that either creates a salted PIN hash or checks an entry against the stored one. Failed
 * checks are counted in the user's preferences, and the fifth locks the gate for a minute. A
 * correct PIN unlocks one user for fifteen minutes, held in static fields shared by the whole
 * process.
 */
package tv.drarezo.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

final class ParentalGate {
    /**
     * This is a plain substring match on the lower-cased text, so a title containing any of these
     * fragments anywhere counts as adult.
     */
    static boolean adult(String value){String x=value.toLowerCase(Locale.ROOT);return x.contains("18+")||x.contains("adult")||x.contains("взросл")||x.contains("xxx")||x.contains("эрот")||x.contains("porn");}
    /**
     * Because these fields are static, only one user can hold an unlock at a time, and unlocking
     * another user replaces it.
     */
    private static long unlockedUntil; private static String owner="";
    /**
     * The check uses the monotonic elapsedRealtime clock, so changing the wall clock neither
     * extends nor ends the unlock.
     */
    static boolean unlocked(String user){return owner.equals(user)&&SystemClock.elapsedRealtime()<unlockedUntil;}
    static void lock(){unlockedUntil=0;owner="";}
    static void require(Activity activity,String user,Runnable ok){
        if(unlocked(user)){ok.run();return;}
        SharedPreferences stored=activity.getSharedPreferences("parent-"+user,Context.MODE_PRIVATE); long now=System.currentTimeMillis();
        // The block deadline is stored as wall-clock milliseconds, unlike the unlock window, which
        // lives only in memory.
        if(stored.getLong("blocked",0)>now){Toast.makeText(activity,"Слишком много попыток. Повторите через минуту.",Toast.LENGTH_LONG).show();return;}
        // Whether a hash is already stored decides the mode: create mode also shows a confirmation
        // field, while check mode reads only the PIN field.
        boolean create=!stored.contains("pin"); LinearLayout box=Design.col(activity); Design.pad(box,20);
        box.addView(Design.text(activity,create?"Создайте PIN из 4 цифр. Он защищает взрослые каналы на этом устройстве.":"Введите родительский PIN",15,Design.WHITE,false));
        EditText pin=Design.search(activity,"PIN · 4 цифры"); pin.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD); pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)}); box.addView(pin);
        EditText confirm=Design.search(activity,"Повторите PIN"); confirm.setInputType(pin.getInputType());
        if(create)box.addView(confirm);
        AlertDialog dialog=new AlertDialog.Builder(activity).setTitle(create?"Родительский контроль":"Раздел 18+").setView(box).setNegativeButton("Отмена",null).setPositiveButton(create?"Сохранить":"Открыть",null).create();
        // Replace the default click handling so the dialog stays open on a wrong PIN
        dialog.setOnShowListener(ignored->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click->{
            String value=pin.getText().toString();
            // Input that is not exactly four digits, or a confirmation that differs in create
            // mode, only sets an error and leaves the failure counters untouched.
            if(!value.matches("[0-9]{4}")||(create&&!value.equals(confirm.getText().toString()))){pin.setError(create?"Введите 4 цифры и повторите их":"Нужны 4 цифры");return;}
            // Each save stores a fresh random salt beside the hash of salt plus PIN. The check
            // branch compares hex hashes with MessageDigest.isEqual. Each mismatch increments
            // fail, and the fifth sets blocked to one minute after the time read when the dialog
            // was built and then closes the dialog.
            if(create){String salt=UUID.randomUUID().toString();stored.edit().putString("salt",salt).putString("pin",digest(salt+value)).apply();}
            else{String salted=stored.getString("salt","")+value,saved=stored.getString("pin",""),expected=digest(salted);if(!MessageDigest.isEqual(expected.getBytes(java.nio.charset.StandardCharsets.UTF_8),saved.getBytes(java.nio.charset.StandardCharsets.UTF_8))){int tries=stored.getInt("fail",0)+1;stored.edit().putInt("fail",tries).putLong("blocked",tries>=5?now+60000:0).apply();if(tries>=5){dialog.dismiss();Toast.makeText(activity,"Повторите через минуту",Toast.LENGTH_LONG).show();}else pin.setError("Неверный PIN");return;}}
            // This is reached after a successful create or check: it clears the failure count and
            // block, then opens a 15*60000 ms unlock for this user before running the callback.
            stored.edit().putInt("fail",0).putLong("blocked",0).apply(); owner=user; unlockedUntil=SystemClock.elapsedRealtime()+15*60000; dialog.dismiss(); ok.run();
        }));
        dialog.show(); pin.requestFocus();
    }
    /**
     * Hex-encodes the SHA-256 digest as two lowercase digits per byte, with b&255 dropping sign
     * extension, so the result is always 64 characters. A missing algorithm surfaces as
     * IllegalStateException.
     */
    static String digest(String value){try{byte[] raw=MessageDigest.getInstance("SHA-256").digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));StringBuilder out=new StringBuilder();for(byte b:raw)out.append(String.format(Locale.ROOT,"%02x",b&255));return out.toString();}catch(Exception e){throw new IllegalStateException(e);}}
}
