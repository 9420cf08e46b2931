/*
 * Converts JSON text into plain Java collections: objects become Hashtables and arrays become
 * ArrayLists. Nested values are converted by recursion, and scalars are left as the JSON library
 * returns them.
 */
package packet;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonParser {

    private static final Logger logger = Logger.getLogger( JsonParser.class.getName() );

    public static Object parse(String jsonString) {
        try {
            // Only the first character decides the type. Text with leading whitespace, or any
            // other non-JSON text, comes back unchanged; for example, " {}" is returned as the
            // same string.
            if (jsonString.startsWith("{")) {
                return toHashtable(new JSONObject(jsonString));
            } else if (jsonString.startsWith("[")) {
                return toList(new JSONArray(jsonString));
            }
            return jsonString;
        } catch (Exception e) {
            return null;
        }
    }

    private static ArrayList toList(JSONArray array) throws JSONException {
        ArrayList arrayList = new ArrayList();
        for(int i = 0; i < array.length(); i++) {
            Object val = array.get(i);

            if (val instanceof JSONObject) {
                arrayList.add(toHashtable((JSONObject) val));
            } else if(val instanceof JSONArray) {
                arrayList.add(toList((JSONArray) val));
            } else {
                arrayList.add(val);
            }
        }
        return arrayList;
    }

    private static Hashtable toHashtable(JSONObject jObject) throws JSONException {
        Hashtable hashtable = new Hashtable();
        Iterator<String> keys;
        // Hashtable keeps no key order, so the order of the JSON object's keys is lost.
        for (keys = jObject.keys(); keys.hasNext();) {
            String key = keys.next();
            Object val = jObject.get(key);
            if (val instanceof JSONObject) {
                hashtable.put(key, toHashtable((JSONObject) val));
            } else if (val instanceof JSONArray) {
                hashtable.put(key, toList((JSONArray) val));
            } else {
                hashtable.put(key, val);
            }
        }
        return hashtable;
    }

}
