/*
 * Loads vehicle descriptions from three places: a bundled raw JSON resource, JSON fetched over
 * HTTP, and JSON strings cached in SharedPreferences. Each source is turned by parseJSONObject
 * into a tree of HashMap, ArrayList and String values that the Vehicle constructor takes, and
 * toJSON turns such a tree back into text for storage. getVehicles first copies new remote
 * vehicles into the "iQuadStoredVehicles" store, keyed by vehicle name. It then re-reads that
 * store, flags entries whose remote version is higher, and returns them sorted by name with the
 * demo vehicle added. The remote methods do blocking HTTP reads.
 */
package com.brivavex.iQuad.vehicle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.brivavex.iQuad.MainActivity;
import com.brivavex.iQuad.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class VehicleDataSource {

    /**
     * Remote list documents; remoteVehicles picks one of them from MainActivity.viZion.
     */
    private static final String VEHICLE_LIST_URL = "http://www.vehicle-tuner.example/iquad/update.json";
    private static final String VIZION_LIST_URL = "http://www.vehicle-tuner.example/iquad1/update.json";
    /**
     * Key in the "iQuadPrefs" preferences whose value is the current vehicle's info map as JSON
     * text.
     */
    public static final String KEY_CURRENT_VEHICLE = "current_vehicle";

    /**
     * Returns the saved current vehicle, or null if the saved JSON fails to parse. On first use,
     * with no saved key, it loads the demo vehicle and saves it, so later calls take the parsing
     * branch.
     */
    public Vehicle getCurrentVehicle (Context context) {
        Vehicle theVehicle = null;
        SharedPreferences appPrefs = context.getSharedPreferences("iQuadPrefs", Context.MODE_PRIVATE);
        if (appPrefs.contains(KEY_CURRENT_VEHICLE)) {
            String json = appPrefs.getString(KEY_CURRENT_VEHICLE, null);
            try {
                JSONObject jsonObj = new JSONObject(json);
                HashMap<Object, Object> vehicleInfo = new HashMap<Object, Object>();
                parseJSONObject(jsonObj, vehicleInfo);
                theVehicle = new Vehicle(vehicleInfo);
            } catch (JSONException e) {
                Log.e("iQuadDebug", "getCurrentVehicle: Error Parsing", e);
                e.printStackTrace();
            }
        } else {
            theVehicle = getDefaultDemoVehicle();
            String json = toJSON(null, theVehicle.info).toString();
            SharedPreferences.Editor prefEd = appPrefs.edit();
            prefEd.putString(KEY_CURRENT_VEHICLE, json);
            // commit writes synchronously, so the key exists before this method returns.
            prefEd.commit();
        }

        return theVehicle;
    }

    /**
     * Fills map in place, and never clears it. A nested object becomes a HashMap, an array becomes
     * an ArrayList, and every other value becomes its string form. So
     * {"version":1.2,"a":[{"b":true}]} yields version -> "1.2" and a -> [ {b -> "true"} ].
     */
    public static void parseJSONObject(JSONObject obj, HashMap<Object, Object> map) {

        JSONArray objNames = obj.names();
        // An empty object, such as an empty map that toJSON wrote, has no names
        for (int i=0; objNames != null && i < objNames.length(); i++) {
            String currentName = objNames.optString(i);
            JSONObject tmpObj = obj.optJSONObject(currentName);
            if (tmpObj != null) {
                HashMap<Object, Object> tmpMap = new HashMap<Object, Object>();
                parseJSONObject(tmpObj, tmpMap);
                map.put(currentName, tmpMap);
            } else {
                JSONArray arr = obj.optJSONArray(currentName);
                if (arr != null) {
                    ArrayList<Object> tmpArray = new ArrayList<Object>();
                    // Inside an array, objects become HashMaps and every other element, nested
                    // arrays included, is added as its string form.
                    Integer numObjects = arr.length();
                    for (int j=0; j<numObjects; j++) {
                        JSONObject tmpjObj = arr.optJSONObject(j);
                        if (tmpjObj != null) {
                            HashMap<Object, Object> tmpMap = new HashMap<Object, Object>();
                            parseJSONObject(tmpjObj, tmpMap);
                            tmpArray.add(tmpMap);
                        } else {
                            String tmpStr = arr.optString(j);
                            if (tmpStr != null) {
                                tmpArray.add(arr.optString(j));
                            }
                        }
                    }
                    map.put(currentName, tmpArray);
                } else {
                    // Numbers and booleans are kept as strings here, so a round trip through
                    // toJSON writes them back as quoted strings.
                    String tmpString = obj.optString(currentName);
                    if (tmpString != null)
                        map.put(currentName, tmpString);
                }
            }

        }



    }

    /**
     * Writes map as one JSON object into js, creating a stringer when js is null. Nested maps and
     * list elements recurse with the same stringer, so they land in place as values. Keys are cast
     * to String, and only String, ArrayList and HashMap values are written. Member order follows
     * HashMap iteration, not the order they were parsed in.
     */
    public static JSONStringer toJSON(JSONStringer js, HashMap<Object, Object> map) {

        if (js==null)
            js = new JSONStringer();

        try {
            js.object();
            Set<Object> keySet = map.keySet();

            for (Object obj : keySet) {
                js.key((String)obj);
                Object genericObj = map.get(obj);
                if (genericObj instanceof String) {
                    js.value(genericObj);
                } else
                if (genericObj instanceof ArrayList) {
                    js.array();
                    ArrayList<Object> tmpArray = (ArrayList<Object>) genericObj;
                    for (Object subObj : tmpArray) {
                        if (subObj instanceof HashMap) {
                            // A map inside a list is written as an object element of the open
                            // array.
                            toJSON(js, (HashMap) subObj);
                        } else {
                            js.value(subObj);
                        }
                    }
                    js.endArray();
                } else
                if (genericObj instanceof HashMap) {
                    toJSON(js, (HashMap) genericObj);
                }
            }

            js.endObject();

        } catch (JSONException e) {
            // The error is only logged, and the stringer is returned as far as it got.
            Log.e("iQuadDebug", "toJSON: Error Parsing", e);
        }

        return js;

    }



    /**
     * Builds the demo vehicle from the raw resource R.raw.vehicle, reached through MainActivity's
     * static resources. It returns null when reading or parsing fails.
     */
    public Vehicle getDefaultDemoVehicle() {

        Vehicle vehicle = null;

        Resources resources = MainActivity.getOurResources();
        InputStream isText = resources.openRawResource(R.raw.vehicle);

        try {

            // The buffer is sized from available() and filled with a single read, and new String
            // decodes it with the platform default charset.
            int contentLength = isText.available();
            byte[] bText = new byte[contentLength];
            isText.read(bText);
            String json = new String(bText);

            HashMap<Object, Object> vehicleInfo = new HashMap<Object, Object>();

            try {
                JSONObject obj = new JSONObject(json);

                obj.length();
                parseJSONObject(obj, vehicleInfo);

                vehicle = new Vehicle(vehicleInfo);
            } catch (JSONException e) {
                Log.e("iQuadDebug", "Error Parsing", e);
            }

            isText.close();
        } catch (IOException e) {
            Log.e("iQuadDebug", "Read failure", e );
        }

        return vehicle;
    }

    /**
     * Fetches in two steps. The list document is a JSON array of objects, and each object's "url"
     * names a document holding one vehicle. Any exception stops the fetching, and the vehicles
     * collected so far are still returned. The result is never null.
     */
    public ArrayList<Vehicle> remoteVehicles () {
        ArrayList<Vehicle> theVehicles = new ArrayList<Vehicle>();

        try {

            URL url;
            if (MainActivity.viZion) {
                url = new URL(VIZION_LIST_URL);
            } else {
                url = new URL(VEHICLE_LIST_URL);
            }

            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            InputStream isText = http.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(isText));

            StringBuilder sb = new StringBuilder();


            String inputLine;
            // readLine drops line breaks, so the lines are joined with no separator; that leaves
            // the JSON intact, because line breaks are only whitespace between tokens.
            while ((inputLine = in.readLine()) != null) {
                sb.append(inputLine);
            }

            String json = sb.toString();

            isText.close();
            http.disconnect();

            try {
                JSONArray arr = new JSONArray(json);
                int numObjs = arr.length();

                for (int i=0; i<numObjs; i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    // Each vehicle document is fetched and parsed in turn; a parse failure ends
                    // the loop, and later entries are not read.
                    String tmp = obj.optString("url");
                    if (tmp != null) {

                        HttpURLConnection httpV = (HttpURLConnection) new URL(tmp).openConnection();
                        InputStream isTextV = httpV.getInputStream();
                        BufferedReader inV = new BufferedReader(new InputStreamReader(isTextV));

                        StringBuilder sbV = new StringBuilder();

                        String inputLineV;
                        while ((inputLineV = inV.readLine()) != null) {
                            sbV.append(inputLineV);
                        }

                        isTextV.close();
                        httpV.disconnect();

                        String jsonV = sbV.toString();
                        JSONObject objV = new JSONObject(jsonV);
                        HashMap<Object, Object> vehicleInfo = new HashMap<Object, Object>();

                        parseJSONObject(objV, vehicleInfo);

                        Vehicle vehicle = new Vehicle(vehicleInfo);

                        theVehicles.add(vehicle);

                    }
                }

            } catch (JSONException e) {

                Log.e("iQuadDebug", "Error Parsing", e);

            }

        } catch (Exception e) {
            Log.e("iQuadDebug", "Error in network call", e);
        }

        return theVehicles;

    }

    /**
     * Reads every entry of the "iQuadStoredVehicles" store, each a vehicle name mapped to JSON
     * text. It returns null, not an empty list, when the store is empty. Entries that fail to
     * parse are logged and skipped, and the order follows map iteration.
     */
    public ArrayList<Vehicle> storedVehicles (Context context) {
        ArrayList<Vehicle> theVehicles = null;

        SharedPreferences storedVehiclePrefs = context.getSharedPreferences("iQuadStoredVehicles", Context.MODE_PRIVATE);
        if (storedVehiclePrefs != null) {
            Map<String,String> storedVehicleMap = (Map<String,String>)storedVehiclePrefs.getAll();
            if (storedVehicleMap != null) {
                if (storedVehicleMap.size() > 0) {
                    theVehicles = new ArrayList<Vehicle>();
                    Object[] keySet = storedVehicleMap.keySet().toArray();
                    for (int i=0; i<keySet.length; i++) {
                        String json = storedVehicleMap.get(keySet[i]);
                        try {
                            JSONObject jsonObj = new JSONObject(json);
                            HashMap<Object, Object> vehicleInfo = new HashMap<Object, Object>();
                            parseJSONObject(jsonObj, vehicleInfo);
                            theVehicles.add(new Vehicle(vehicleInfo));
                        } catch (JSONException e) {
                            Log.e("iQuadDebug", "Stored Vehicle JSON error", e);
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return theVehicles;
    }

    /**
     * Inserts before the first vehicle whose name sorts after the new one, ignoring case. Equal
     * names go after existing ones. Example: inserting "charlie" into [Alpha, Delta]: Alpha
     * compares below, Delta above, so it lands at index 1.
     */
    private void addVehicleSorted(ArrayList<Vehicle> theVehicles, Vehicle vehicle) {

        boolean added = false;

        if (!theVehicles.isEmpty()) {
            for (int i = 0; i < theVehicles.size(); i++) {
                if (theVehicles.get(i).name.compareToIgnoreCase(vehicle.name) > 0) {
                    theVehicles.add(i, vehicle);
                    added = true;
                    break;
                }
            }
            if (!added)
                theVehicles.add(vehicle);
        } else {
            theVehicles.add(vehicle);
        }

    }

    /**
     * True only when there is an active network and its state is CONNECTED.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        boolean result = false;
        if ((ni != null) && (ni.getState() == NetworkInfo.State.CONNECTED)) {
            result = true;
        }
        return result;

    }

    /**
     * When online, it stores remote vehicles that are not yet stored. It then re-reads the store,
     * marks updates and sorts by name. The demo vehicle is added to each result, but it is never
     * written to the store.
     */
    public ArrayList<Vehicle> getVehicles (Context context) {
        ArrayList<Vehicle> theVehicles = new ArrayList<Vehicle>();

        ArrayList<Vehicle> remoteVs = null;
        ArrayList<Vehicle> storedVs;
        SharedPreferences.Editor prefEd = context.getSharedPreferences("iQuadStoredVehicles", Context.MODE_PRIVATE).edit();

        if (isOnline(context)) {
            remoteVs = remoteVehicles();
        }

        storedVs = storedVehicles(context);

        if (remoteVs != null) {
            if (remoteVs.size() > 0) {
                // With an empty store, every remote vehicle is written and committed once.
                if ((storedVs == null) || (storedVs.size() == 0)) {
                    for (int k=0; k<remoteVs.size(); k++) {
                        Vehicle tmp = remoteVs.get(k);
                        String json = toJSON(null, tmp.info).toString();
                        prefEd.putString(tmp.name, json);
                    }
                    prefEd.commit();
                } else {
                    // Otherwise only remote vehicles whose names are not stored are added. An
                    // existing stored copy is left as is, even when the remote one is newer; the
                    // loop below flags it instead.
                    for (int i=0; i<remoteVs.size(); i++) {
                        Vehicle tmpRV = remoteVs.get(i);
                        int j;
                        for (j=0; j<storedVs.size(); j++) {
                            Vehicle tmpSV = storedVs.get(j);
                            if (tmpSV.name.equals(tmpRV.name)) {
                                break;
                            }
                        }
                        // j reaches the size only when the inner loop found no matching name.
                        if (j == storedVs.size()) {
                            String json = toJSON(null, tmpRV.info).toString();
                            prefEd.putString(tmpRV.name, json);
                            prefEd.commit();
                        }
                    }
                }
            }
        }
        if (storedVs != null) {
            storedVs.clear();
        }

        // Re-read so that the vehicles just written are included.
        storedVs = storedVehicles(context);

        if (storedVs != null) {
            if (storedVs.size() > 0) {
                for (int i = 0; i< storedVs.size(); i++) {
                    Vehicle tmpSV = storedVs.get(i);
                    // flag stored vehicles that have a newer remote version
                    if (remoteVs != null) {
                        for (int j = 0; j < remoteVs.size(); j++) {
                            Vehicle tmpRV = remoteVs.get(j);
                            if (tmpSV.name.equals(tmpRV.name)) {
                                // Versions are compared as numbers, so 1.10 counts lower than 1.9.
                                Float storedVersion = new Float(tmpSV.version);
                                Float remoteVersion = new Float(tmpRV.version);
                                if (storedVersion < remoteVersion) {
                                    tmpSV.updateAvailable = true;
                                }
                                break;
                            }
                        }
                    }
                    addVehicleSorted(theVehicles, tmpSV);
                }
            }
        }

        Vehicle vehicle = getDefaultDemoVehicle();
        addVehicleSorted(theVehicles, vehicle);

        return theVehicles;
    }

    /**
     * When online, it replaces the stored entry that has the same name as a remote vehicle, then
     * returns the full list from getVehicles. When offline it returns null and changes nothing. If
     * no remote vehicle has that name, the store is left unchanged.
     */
    public ArrayList<Vehicle> updateStoredVehicle (Context context, Vehicle vehicleToUpdate) {

        ArrayList<Vehicle> remoteVs = null;

        if (isOnline(context)) {
            remoteVs = remoteVehicles();

            SharedPreferences.Editor prefEd = context.getSharedPreferences("iQuadStoredVehicles", Context.MODE_PRIVATE).edit();

            for (int i=0; i<remoteVs.size(); i++) {
                Vehicle tmp = remoteVs.get(i);
                if (vehicleToUpdate.name.equals(tmp.name)) {
                    // The stored vehicle goes only when the server gave its replacement
                    prefEd.remove(vehicleToUpdate.name);
                    String json = toJSON(null, tmp.info).toString();
                    prefEd.putString(tmp.name, json);
                    break;
                }
            }

            prefEd.commit();
            // getVehicles fetches the remote list again, and sees the replaced entry because it
            // was committed just above.
            remoteVs = getVehicles(context);

        }

        return remoteVs;
    }


}
