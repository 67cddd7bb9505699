/*
 * Keeps the saved sign-in (a JSON object holding the refresh value) in the app's private preferences.
 * load gives null when nothing is stored or the stored text is not a JSON object.
 */
package tv.drarezo.player;

import android.content.Context;

import org.json.JSONObject;

final class SessionVault {
    static JSONObject load(Context c){String raw=c.getSharedPreferences("session-vault",Context.MODE_PRIVATE).getString("session",null);if(raw==null)return null;try{return new JSONObject(raw);}catch(Exception e){return null;}}
    static void save(Context c,JSONObject session){c.getSharedPreferences("session-vault",Context.MODE_PRIVATE).edit().putString("session",session.toString()).apply();}
    static void clear(Context c){c.getSharedPreferences("session-vault",Context.MODE_PRIVATE).edit().remove("session").apply();}
}
