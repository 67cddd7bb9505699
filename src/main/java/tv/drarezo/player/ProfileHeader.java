/*
 * Builds the greeting for a user profile, appending a short display name when the profile has one.
 */
package tv.drarezo.player;

import org.json.JSONObject;

final class ProfileHeader {
    static String greeting(JSONObject profile){
        String nickname=nickname(profile);
        // An empty name gives the bare greeting with no trailing comma.
        return "Приятного просмотра"+(nickname.isEmpty()?"":", "+nickname);
    }
    // First non-empty name field, shortened to 10 code points
    static String nickname(JSONObject profile){
        if(profile==null)return "";
        for(String key:new String[]{"username","login","nickname","userName","name"}){
            String value=profile.optString(key,"").trim();
            // Keys are tried in order, and the literal string "null" is skipped just like an empty
            // value.
            if(!value.isEmpty()&&!value.equals("null")){
                // Cutting by code points keeps surrogate pairs whole; a 12-code-point name keeps
                // its first 10 and gains an ellipsis.
                if(value.codePointCount(0,value.length())>10)return value.substring(0,value.offsetByCodePoints(0,10))+"…";
                return value;
            }
        }
        return "";
    }
}
