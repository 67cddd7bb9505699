/*
 * Reads optional metadata from catalog JSON entries for display and filtering: a rating limited to
 * above 0 and at most 10, a four-digit year, a caption line and a genre list without repeats.
 */
package tv.drarezo.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class MovieInfo {
 static boolean category(JSONObject o){String type=o.optString("type");return type.equals("category")||type.equals("videoportal");}
 /**
  * NaN, zero, negative or above 10 becomes 0, which caption treats as no rating.
  */
 static double rating(JSONObject o){double value=o.optDouble("rating",0);return Double.isNaN(value)||value<=0||value>10?0:value;}
 /**
  * Takes the first 19xx or 20xx run in the text, so "1999-2003" gives 1999; text with no such run
  * gives an empty string.
  */
 static String year(JSONObject o){String text=o.optString("year","");Matcher m=Pattern.compile("(?:19|20)[0-9]{2}").matcher(text);return m.find()?m.group():"";}
 /**
  * Rating 8 with year 2014 gives "★ 8.0  ·  2014"; no rating gives only the year, and neither
  * gives an empty string.
  */
 static String caption(JSONObject o){double rating=rating(o);String year=year(o);return(rating>0?"★ "+String.format(Locale.ROOT,"%.1f",rating)+(year.isEmpty()?"":"  ·  "):"")+year;}
 /**
  * Accepts an array of names or of objects with a name, or one string split on comma, semicolon,
  * slash or bar.
  */
 static List<String> genres(JSONObject o){ArrayList<String> values=new ArrayList<>();Object raw=o.opt("genres");if(raw instanceof JSONArray){JSONArray a=(JSONArray)raw;for(int i=0;i<a.length();i++){Object v=a.opt(i);add(values,v instanceof JSONObject?((JSONObject)v).optString("name"):String.valueOf(v));}}else if(raw instanceof String)for(String v:((String)raw).split("[,;/|]"))add(values,v);return values;}
 /**
  * Trims, then drops empty values, the literal null and repeats, keeping first-seen order.
  */
 static void add(List<String>values,String value){value=value.trim();if(!value.isEmpty()&&!value.equals("null")&&!values.contains(value))values.add(value);}
 /**
  * Categories always pass, so folders stay visible under any filter. A set year must match
  * exactly, and a genre matches case-insensitively.
  */
 static boolean matches(JSONObject o,String genre,String year){if(category(o))return true;if(!year.isEmpty()&&!year.equals(year(o)))return false;if(genre.isEmpty())return true;for(String value:genres(o))if(value.equalsIgnoreCase(genre))return true;return false;}
}
