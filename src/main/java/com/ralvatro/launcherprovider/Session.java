/*
 * Holds session data as string key/value pairs, with constants naming the well-known keys.
 * Extended attributes are kept as one JSON object string under a single key, so each
 * extended-attribute call parses that string with Gson and, when it changes something, writes it
 * back whole.
 */
package com.ralvatro.launcherprovider;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Lightweight hashMap for session data
 */
public class Session extends HashMap<String, String> {
    public static final String USER_ID = "userId";
    public static final String USERNAME = "userName";
    public static final String ROLE = "role";
    public static final String GROUPS = "groups";
    public static final String EXTENDED_ATTRIBUTES="extendedAttributes";
    public static final String EXTENSION="extension";
    public static final String LOCATION="location";
    public static final String SESSION_MAX="session_max";
    public static final String SESSION_IDLE="session_idle";
    public static final String RETAIN_SESSION_ONCRADLE="retain_session_oncradle";
	public  Session(){
        super();
    }

    /**
     * Gives a logged-out session: empty user id, role and extension, with groups set to "*"; no
     * extended attributes are stored.
     */
    public static Session createDefault(){
        Session session=new Session();

        session.put(USER_ID,"");
        session.put(USERNAME,"");
        session.put(ROLE,"");
        session.put(GROUPS, "*");
        session.put(EXTENSION,"");
        return session;
    }

    public void setGroups(String groups)
    {
        put(GROUPS,groups);
    }

    public String getGroups()
    {
        return get(GROUPS);
    }

    /**
     * Groups are one pipe-separated string, for example "sales|ops" gives ["sales", "ops"] and the
     * default "*" gives ["*"]; a missing or empty value gives an empty array.
     */
    public String[] getGroupsAsArray()
    {
        String[] groupArray=new String[]{};
        String groupString=getGroups();
        if(groupString!=null && groupString.length()>0) {
            groupArray = getGroups().split("\\|");
        }

        return groupArray;
    }

    /**
     * Returns defaultVal when the key is missing, empty or not a valid int, for example "12x" with
     * default 5 gives 5.
     */
    public int getAsInt(String key, int defaultVal)
    {
        int value=defaultVal;
        try {


            String stringValue = get(key);
            if(stringValue!=null && stringValue.length()>0) {
                value = Integer.parseInt(stringValue);
            }
        }catch (Exception ex)
        {

        }
        return value;
    }

    /**
     * If the stored JSON is missing or cannot be parsed, a new map is started, so this call
     * replaces any unparseable value.
     */
    public Session putExtendedAttribute(String key, String value) {
        Map<String, String> attrs=null;
        try {
            attrs=new Gson().fromJson(get(EXTENDED_ATTRIBUTES), HashMap.class);
        }catch (Exception ex){}
        if (attrs==null) {
            attrs = new HashMap<>();
        }

        attrs.put(key,value);
        put(EXTENDED_ATTRIBUTES,new Gson().toJson(attrs));

            return this;
        }


    /**
     * On a parse failure the session is returned unchanged instead of being overwritten.
     */
    public Session removeExtendedAttribute(String key) {
        Map<String, String> attrs=null;
        try {
            attrs=new Gson().fromJson(get(EXTENDED_ATTRIBUTES), HashMap.class);
        }catch (Exception ex){
            return this;
        }

        if(attrs!=null && attrs.containsKey(key)){
            attrs.remove(key);
        }
        put(EXTENDED_ATTRIBUTES,new Gson().toJson(attrs));

        return this;

    }

    /**
     * Returns null when the key is absent or the stored JSON cannot be parsed.
     */
    public String getExtendedAttribute(String key) {
        try {
            Map<String, String> attrs = new Gson().fromJson(get(EXTENDED_ATTRIBUTES), HashMap.class);
            if (attrs != null && attrs.containsKey(key)) {
                return attrs.get(key);
            }
        } catch (Exception ex) {
        }
        return null;


    }

    /**
     * Logged in means a non-empty user id.
     */
    public boolean isLoggedIn() {
        String userId=get(USER_ID);
        Timber.d("IsLogged in as %s",userId);
        return (userId!=null && userId.length()>0);
    }

    /**
     * True for the "AdminRole" role or when the user id equals customerAdmin; false if either
     * stored value is null.
     */
    public boolean isAdmin(String customerAdmin) {
        String userId=get(USER_ID);
        String role=get(ROLE);
        return (userId!=null &&role!=null && (role.equals("AdminRole") ||userId.equals(customerAdmin)));
    }
}
