/*
 * Keeps each user's recently played channels in preferences as a JSON array of title and group
 * pairs, newest first. resolve maps a stored pair back to a loaded channel, treating an empty
 * group as matching any group and also returning null when nothing matches.
 */
package tv.drarezo.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecentChannels {
    /**
     * Entries without a title are dropped, and a parse error keeps whatever was read before it. An
     * empty result falls back to the single stored last-channel title and group.
     */
    static List<JSONObject> read(Context context,String user){SharedPreferences p=StartupChannel.prefs(context,user);List<JSONObject> result=new ArrayList<>();try{JSONArray stored=new JSONArray(p.getString("recent-channels","[]"));for(int i=0;i<stored.length();i++){JSONObject item=stored.optJSONObject(i);if(item!=null&&!item.optString("title").isEmpty())result.add(item);}}catch(Exception ignored){}if(result.isEmpty()){String title=p.getString("last-channel-title","");if(!title.isEmpty())result.add(MainActivity.json("title",title,"group",p.getString("last-channel-group","")));}return result;}
    /**
     * The played channel goes first, any old entry with the same title and group is skipped, and
     * the list stops at six; replaying the fourth of six entries yields it followed by the other
     * five.
     */
    static void remember(Context context,String user,MainActivity.Channel channel){JSONArray next=new JSONArray();next.put(MainActivity.json("title",channel.title,"group",channel.group));for(JSONObject old:read(context,user)){if(!channel.title.equals(old.optString("title"))||!channel.group.equals(old.optString("group")))next.put(old);if(next.length()==6)break;}StartupChannel.prefs(context,user).edit().putString("recent-channels",next.toString()).apply();}
    // Returns null when the title matches more than one channel
    static MainActivity.Channel resolve(String title,String group,List<MainActivity.Channel> channels){MainActivity.Channel match=null;for(MainActivity.Channel channel:channels){if(title.equals(channel.title)&&(group.isEmpty()||group.equals(channel.group))){if(match!=null)return null;match=channel;}}return match;}
}
