/*
 * Persists app state in the default SharedPreferences file: Facebook identity strings, an
 * authentication JSON blob, the user profile as JSON, a GCM registration id tied to the app
 * version code, a push-notification flag, a JSON array of events and the last known location. Each
 * writer builds a JSON or plain value and saves it with a synchronous commit. Each reader parses
 * the value back, catching JSONException and returning null, an empty string or an empty list in
 * its place. The events key holds one array with two entry forms, forum entries and user entries;
 * the readers here return only forum entries.
 */
package com.almevia.twoqueens.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.almevia.twoqueens.model.Event;
import com.almevia.twoqueens.model.UserInfo;
import com.almevia.twoqueens.model.UserLocation;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferenceUtils {
    // User info key
    public static final String APP_USER = "app.user";
    public static final String FACEBOOK_ID = "facebook.id";
    public static final String FACEBOOK_ACCESS_TOKEN = "facebook.access.token";
    /**
     * Holds the raw authentication JSON; getAuthenticationToken reads its access_token field.
     */
    public static final String AUTHENTICATION_DATA = "authentication.data";
    public static final String USER_INFO = "user.info";                         // This is used for storing user profile

    // GCM key
    public static final String GCM_REG_ID = "registration_id";
    /**
     * Holds the version code that was current when the registration id was saved;
     * getGCMRegistrationId compares it with the running version.
     */
    public static final String GCM_APP_VERSION = "appVersion";
    /**
     * Stored inverted: true means push notifications are off.
     */
    public static final String GCM_IS_STATUS_OFF = "gcm.is.status.off";

    // key for storing event
    public static final String EVENT = "event";
    /**
     * Besides naming a preference, URL is reused as the field name for the link inside each stored
     * forum event entry.
     */
    public static final String URL = "url";
    public static final String FORUM_ID = "forum.id";
    /**
     * Key for the last location, stored as a JSON object with latitude and longitude fields.
     */
    public static final String LOCATION = "location";

    /**
     * Private constructor, since the class holds only static members.
     */
    private SharedPreferenceUtils() {
    }

    /**
     * Clear shared preference with the given name
     *
     * @param context
     * @param spName
     * @return
     */
    public static boolean clearSharePreference(Context context, String spName) {
        boolean isCleared = false;

        // Works on the named preferences file, not the default one; it returns false without
        // touching anything when context is null or the name is empty, and otherwise returns the
        // result of commit.
        if (context != null && !StringUtils.isEmpty(spName)) {
            SharedPreferences pref = context.getSharedPreferences(spName,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.clear();

            isCleared = editor.commit();
        }

        return isCleared;
    }

    public static SharedPreferences getDefaultSharePreferences(Context context) {
        // All other getters and setters in this class read and write this one default file.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    // Facebook_access_token
    public static void storeFacebookAccessToken(Context context, String access_token) {
        // commit writes synchronously; its success flag is ignored here, as in the other store
        // methods.
        getDefaultSharePreferences(context).edit().putString(FACEBOOK_ACCESS_TOKEN, access_token).commit();
    }

    public static String getFacebookAccessToken(Context context) {
        return getDefaultSharePreferences(context).
                getString(FACEBOOK_ACCESS_TOKEN, null);
    }

    // Facebook_id
    public static void storeFacebookID(Context context, String facebook_id) {
        getDefaultSharePreferences(context).edit().putString(FACEBOOK_ID, facebook_id).commit();
    }

    public static String getFacebookID(Context context) {
        return getDefaultSharePreferences(context).
                getString(FACEBOOK_ID, null);
    }

    // Facebook_Authenticate Info
    public static void storeAuthenticationData(Context context, String authenticationData) {
        // Logs only that storing happened, not the data itself.
        PopupUtils.showDebugLog("justtest", "Authenticate data stored");
        getDefaultSharePreferences(context).edit().putString(AUTHENTICATION_DATA, authenticationData).commit();
    }

    public static String getAuthenticationData(Context context) {
        return getDefaultSharePreferences(context).
                getString(AUTHENTICATION_DATA, null);
    }

    /**
     * Get auth token from shared preference
     *
     * @param context
     * @return Auth token
     */
    public static String getAuthenticationToken(Context context) {
        String authData = getAuthenticationData(context);
        String authToken = null;
        // Empty stored data gives "", while data that is not JSON or has no access_token gives
        // null, so callers get two different results for a missing token.
        if (!StringUtils.isStringEmpty(authData)) {
            try {
                JSONObject authDataObject = new JSONObject(authData);
                authToken = authDataObject.getString("access_token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            authToken = "";
        }

        return authToken;
    }

    // User Info
    public static UserInfo getUserInfoFromPref(Context context) {
        // Retrieve user info from shared preference
        String jsonUserInfoString = getUserInfoJSONFromPref(context);

        // Returns null when no profile is stored, because the empty default falls straight through
        // the converter.
        return convertJSONStringToUserInfo(jsonUserInfoString);
    }

    public static String getUserInfoJSONFromPref(Context context) {
        return getDefaultSharePreferences(context).
                getString(USER_INFO, "");
    }

    public static UserInfo convertJSONStringToUserInfo(String jsonUserInfoString) {
        PopupUtils.showDebugLog("justtest", "user profile json: " + jsonUserInfoString);

        UserInfo userInfo = null;

        // Every listed key must be present: one missing key or a shareLocation that is not a
        // boolean throws JSONException, and the method returns null instead of a partial profile.
        if (!StringUtils.isStringEmpty(jsonUserInfoString)) {
            try {
                JSONObject jsonUserInfoObject = new JSONObject(jsonUserInfoString);

                String udid = jsonUserInfoObject.getString("id");
                String name = jsonUserInfoObject.getString("name");
                String about = jsonUserInfoObject.getString("about");
                String photoURL = jsonUserInfoObject.getString("photo");
                String email = jsonUserInfoObject.getString("email");
                String address = jsonUserInfoObject.getString("address");
                String region = jsonUserInfoObject.getString("region");
                String phoneNumber = jsonUserInfoObject.getString("phone");
                // org.json's getBoolean also accepts the strings "true" and "false", which is the
                // form storeUserInfoToPref writes for this field.
                boolean shareLocation = jsonUserInfoObject.getBoolean("shareLocation");

                long birthday = 0;
                // dob is tried first as a millisecond count, the form storeUserInfoToPref writes,
                // e.g. "631152000000". If that fails, it is read as a date string through
                // CommonUtilities.toCalendar. If that throws ParseException, birthday stays 0.
                String birthdayString = jsonUserInfoObject.getString("dob");
                try {
                    // Milliseconds form
                    birthday = Long.parseLong(birthdayString);
                } catch (Exception e) {
                    try {
                        // Date string form
                        birthday = CommonUtilities.toCalendar(birthdayString).
                                getTimeInMillis();
                    } catch (ParseException e1) {
                        // Invalid form
                        e1.printStackTrace();
                    }
                }

                // Two arguments are passed as empty strings because the stored JSON carries no
                // values for them.
                userInfo = new UserInfo(udid, name, "", email, "",
                        birthday, photoURL,
                        about, region, address, phoneNumber, shareLocation);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return userInfo;
    }

    public static void storeUserInfoToPref(Context context, UserInfo userInfo) {
        // A null profile is ignored and nothing is written; null fields become empty strings, so
        // the reader's getString calls find every key.
        if (userInfo != null) {
            String udid = StringUtils.getSafeString(userInfo.getUdid(), "");
            // The "name" field is filled from getFirstName, and the reader passes it back as the
            // second constructor argument.
            String name = StringUtils.getSafeString(userInfo.getFirstName(), "");
            String about = StringUtils.getSafeString(userInfo.getAbout(), "");
            String photoURL = StringUtils.getSafeString(userInfo.getPhotoURL(), "");
            String email = StringUtils.getSafeString(userInfo.getEmail(), "");
            String address = StringUtils.getSafeString(userInfo.getAddress(), "");
            String region = StringUtils.getSafeString(userInfo.getRegion(), "");
            String phoneNumber = StringUtils.getSafeString(userInfo.getPhoneNumber(), "");
            long birthday = userInfo.getBirthday();
            boolean shareLocation = userInfo.getShareLocation();

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", udid);
                jsonObject.put("name", name);
                jsonObject.put("about", about);
                jsonObject.put("photo", photoURL);
                jsonObject.put("email", email);
                jsonObject.put("address", address);
                jsonObject.put("region", region);
                jsonObject.put("phone", phoneNumber);
                // Both values are written as strings: dob comes back through Long.parseLong in the
                // reader (0 is stored as "0"), and shareLocation through getBoolean's string
                // handling.
                jsonObject.put("dob", String.valueOf(birthday));
                jsonObject.put("shareLocation", String.valueOf(shareLocation));

                // Store UserInfo to shared pref
                getDefaultSharePreferences(context).edit().putString(USER_INFO, jsonObject.toString()).commit();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get shared preference for GCM
     *
     * @param context
     * @return
     */
    public static SharedPreferences getGcmPreferences(Context context) {
        // GCM values share the default file with every other key in this class.
        return SharedPreferenceUtils.getDefaultSharePreferences(context);
    }

    /**
     * Store regId and app versionCode in shared preference
     *
     * @param context
     * @param regId
     */
    public static void storeGCMRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        // The current version code is saved with the id, so getGCMRegistrationId can reject an id
        // saved by another build.
        int appVersion = PackageManagerUtils.getAppVersionCode(context);

        PopupUtils.showDebugLog("justtest", "Saving regId on app version " + appVersion);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GCM_REG_ID, regId);
        editor.putInt(GCM_APP_VERSION, appVersion);
        // Both values go into one commit, so the id and its version are written together.
        editor.commit();
    }

    /**
     * Get stored regId, or an empty string if none is stored or it was stored
     * by a different app version
     *
     * @param context
     * @return
     */
    public static String getGCMRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(GCM_REG_ID, "");

        if (registrationId.isEmpty()) {
            PopupUtils.showDebugLog("justtest", "Registration not found.");

            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(GCM_APP_VERSION, Integer.MIN_VALUE);
        // A missing version reads as Integer.MIN_VALUE for the comparison. For example, an id
        // saved at version 5 and read at version 6 returns "", and the stored id is left in place.
        int currentVersion = PackageManagerUtils.getAppVersionCode(context);
        if (registeredVersion != currentVersion) {
            PopupUtils.showDebugLog("justtest", "App version changed.");

            return "";
        }

        return registrationId;
    }

    // Events
    public static ArrayList<Event> getEvents(Context context) {
        ArrayList<Event> result = new ArrayList<>();
        String eventJSONString = getDefaultSharePreferences(context).
                getString(EVENT, "");

        // No data or data that will not parse gives an empty list; a malformed entry partway
        // through stops the loop and keeps the events already read.
        if (!StringUtils.isStringEmpty(eventJSONString)) {
            try {
                JSONArray jsonArray = new JSONArray(eventJSONString);
                JSONObject jsonObject;

                int jsonArrayLength = jsonArray.length();

                for (int i = 0; i < jsonArrayLength; i++) {
                    jsonObject = jsonArray.getJSONObject(i);

                    // Entries of the user form, which the userID branch of
                    // storeEvents(Context, Event) writes, have no forumID and are passed over.
                    if (!jsonObject.has("forumID")) {
                        continue;
                    }
                    // A forum entry must also carry url and subject; if either is missing,
                    // JSONException ends the loop.
                    String forumID = jsonObject.getString("forumID");
                    String url = jsonObject.getString(URL);
                    String subject = jsonObject.getString("subject");

                    result.add(new Event(subject, url, forumID));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static Event getEventByForumID(Context context, String forum_id) {
        // Only forum-form entries are searched, since getEvents returns no others. The first match
        // is returned, or null if nothing matches; a null forum_id never matches.
        ArrayList<Event> events = getEvents(context);
        int eventsSize = events.size();
        Event event;
        for (int i = 0; i < eventsSize; i++) {
            event = events.get(i);
            if (event.getForumID().equals(forum_id)) {
                return event;
            }
        }
        return null;
    }

    /**
     * Replaces the whole stored array with the given list, each item in forum form, so any
     * user-form entries stored before are discarded.
     */
    public static void storeEvents(Context context, ArrayList<Event> events) {
        int eventsSize = events.size();
        Event event;

        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < eventsSize; i++) {
            JSONObject jsonObject = new JSONObject();
            event = events.get(i);
            try {
                // org.json's put with a null value removes the key, so an event with a null
                // forumID is written without it and getEvents will skip that entry.
                jsonObject.put("forumID", event.getForumID());
                jsonObject.put(URL, event.getUrl());
                jsonObject.put("subject", event.getSubject());

                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        getDefaultSharePreferences(context).edit().putString(EVENT, jsonArray.toString()).commit();
    }

    /**
     * Append new event to all existing events and store to shared preference
     *
     * @param context
     * @param event
     */
    public static void storeEvents(Context context, Event event) {
        String eventJSONString = getDefaultSharePreferences(context).getString(EVENT, "");

        JSONArray eventJSONArray = new JSONArray();

        // Construct existing events array
        if (!StringUtils.isStringEmpty(eventJSONString)) {
            // If the stored string does not parse, the array starts empty and the commit below
            // overwrites the old data with only the new entry.
            try {
                eventJSONArray = new JSONArray(eventJSONString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Create new event for append into the list
        JSONObject jsonObject = new JSONObject();

        // Forum form is used only when forumID, url and subject are all non-empty. Otherwise the
        // user form is written: e.g. an event with a subject but an empty url is stored with
        // userID and userName, and getEvents will not return it.
        try {
            // Check what kind of event we create for saving in shared pref.
            if (!StringUtils.isStringEmpty(event.getForumID()) &&
                    !StringUtils.isStringEmpty(event.getUrl()) &&
                    !StringUtils.isStringEmpty(event.getSubject())) {
                jsonObject.put("forumID", event.getForumID());
                jsonObject.put(URL, event.getUrl());
                jsonObject.put("subject", event.getSubject());
            } else {
                jsonObject.put("userID", event.getUserID());
                jsonObject.put("userName", event.getUserName());
                jsonObject.put("subject", event.getSubject());
            }
            // The new entry is appended at the end without a duplicate check, so storing the same
            // event twice keeps two entries.
            eventJSONArray.put(jsonObject);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        getDefaultSharePreferences(context).edit().putString(EVENT, eventJSONArray.toString()).commit();
    }

    /**
     * Remove event with given forumID
     * If there's no event found with the given forumID, the events are stored unchanged
     *
     * @param context
     * @param forumID
     */
    public static void removeEvent(Context context, String forumID) {
        // Works on the stored entries themselves, so entries of the user form stay as they are.
        JSONArray events = new JSONArray();
        try {
            // The "[]" default lets an absent key parse cleanly. If parsing fails, events stays
            // empty and the commit below rewrites the key as "[]".
            events = new JSONArray(getDefaultSharePreferences(context).getString(EVENT, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reading the length once is enough because the loop stops right after its single removal,
        // so only the first entry with a matching forumID is removed.
        int eventsSize = events.length();

        for (int i = 0; i < eventsSize; i++) {
            // optString gives null for user-form entries, so they never match; forumID itself must
            // not be null.
            if (forumID.equals(events.optJSONObject(i).optString("forumID", null))) {
                events.remove(i);
                break;
            }
        }

        // Written back even when nothing matched.
        getDefaultSharePreferences(context).edit().putString(EVENT, events.toString()).commit();
    }

    public static void setPushNotificationEnable(Context context, boolean isEnable) {
        getDefaultSharePreferences(context).edit().putBoolean(GCM_IS_STATUS_OFF, !isEnable).commit();
    }

    /**
     * Negates the stored off flag, so an absent key, which reads as false, means notifications are
     * enabled.
     */
    public static boolean getPushNotificationEnable(Context context) {
        return !getDefaultSharePreferences(context).getBoolean(GCM_IS_STATUS_OFF, false);
    }

    public static ArrayList<UserLocation> convertJSONStringToUserLocation(String jsonArrayUserLocationString) {
        ArrayList<UserLocation> resultList = new ArrayList<>();

        // Each record needs id, longitude, latitude, distance and a nested user object that
        // supplies name and photo; the whole user object is also passed on as a JSON string. A
        // JSONException in any record stops parsing and returns the records already added.
        if (!StringUtils.isStringEmpty(jsonArrayUserLocationString)) {
            try {
                JSONArray jsonArrayUserLocation = new JSONArray(jsonArrayUserLocationString);
                JSONObject jsonUserLocation;

                int jsonArrayUserLocationLength = jsonArrayUserLocation.length();

                for (int i = 0; i < jsonArrayUserLocationLength; i++) {
                    jsonUserLocation = jsonArrayUserLocation.getJSONObject(i);
                    if (jsonUserLocation != null) {
                        // Parse each UserLocation object
                        int id = jsonUserLocation.getInt("id");
                        double lng = jsonUserLocation.getDouble("longitude");
                        double lat = jsonUserLocation.getDouble("latitude");

                        JSONObject userJSON = jsonUserLocation.getJSONObject("user");

                        String name = userJSON.getString("name");
                        String photo = userJSON.getString("photo");
                        double distance = jsonUserLocation.getDouble("distance");
                        resultList.add(new UserLocation(id, name, photo, lat, lng, userJSON.toString(), distance));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return resultList;
    }

    public static LatLng convertJSONStringToLocation(String jsonLocationData) {
        LatLng latLng = null;
        JSONObject jsonObject;

        // Returns null for empty input, malformed JSON or a missing latitude or longitude, so
        // callers must handle a null LatLng.
        if (!StringUtils.isStringEmpty(jsonLocationData)) {
            try {
                jsonObject = new JSONObject(jsonLocationData);
                double lat = jsonObject.getDouble("latitude");
                double lng = jsonObject.getDouble("longitude");

                latLng = new LatLng(lat, lng);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return latLng;
    }

    public static String convertLocationToJSONString(double latitude, double longitude) {
        String result = "";
        JSONObject jsonObject = new JSONObject();
        // org.json rejects NaN and infinite doubles with JSONException, and "" is then returned;
        // e.g. (10.5, 106.7) gives {"latitude":10.5,"longitude":106.7}.
        try {
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            result = jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void storeCurrentLocationToPref(Context context, double latitude, double longitude) {
        // A NaN or infinite coordinate stores "", which getCurrentLocationFromPref turns into
        // null.
        getDefaultSharePreferences(context).edit().putString(LOCATION, SharedPreferenceUtils.convertLocationToJSONString(latitude, longitude)).commit();
    }

    public static LatLng getCurrentLocationFromPref(Context context) {
        // Returns null when no location was ever stored, since the empty default parses to
        // nothing.
        String jsonString = getDefaultSharePreferences(context).getString(LOCATION, "");
        return SharedPreferenceUtils.convertJSONStringToLocation(jsonString);
    }
}
