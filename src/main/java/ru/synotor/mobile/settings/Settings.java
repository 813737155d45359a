/*
 * Keeps the app's settings in two static SettingsHolder objects, one for saved values and one for
 * edits, and copies values between a holder and the default SharedPreferences. readFromLocalCache
 * restores a holder from a Base64 blob stored in preferences, loadToLocal writes a holder's values
 * into individual preference keys, and loadFromLocal rebuilds a holder from those keys. init must
 * run first, because every method except isNotificationDisabled uses the static prefs or holders
 * that init creates.
 */
package ru.synotor.mobile.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import ru.synotor.mobile.utils.Log;

public class Settings {

	public static SettingsHolder holder;
	public static SettingsHolder holder_edit;
	public static SharedPreferences prefs;

	public static String LOG_TAG = "Settings";
	
	
	public static void init(Context ctx){
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		holder = new SettingsHolder();
		holder_edit = new SettingsHolder();

	}
	
	public static Object get(String key) throws Exception{
		return holder.get(key);
	}

	public static void readFromLocalCache(){
		readFromLocalCache(holder);
	}

	public static void readFromLocalCache(SettingsHolder h){
		Log.d(LOG_TAG, "readFromLocalCache start");
		byte[] data = null;
		SettingsHolder hTmp = new SettingsHolder();
		try {
			hTmp.resetToDefault();
		} catch (Exception e) {
		}
		byte[] base_data = hTmp.serialize();
		// When no cache is stored, the default is the Base64 of a freshly reset holder, so the
		// decode below gives default settings instead of failing.
		String cache = prefs.getString("local_settings_cache", Base64.encodeToString(base_data, Base64.DEFAULT));
		data = Base64.decode(cache, Base64.DEFAULT);
		try {
			// Exceptions from load are discarded, so this method never reports a bad cache to its
			// caller.
			h.load(data);
		} catch (Exception e) {
		} 
		Log.d(LOG_TAG, "readFromLocalCache end");
	}
	
	public static void loadToLocal() throws Exception{		
		loadToLocal(holder);
	}
	
	public static void loadToLocal(SettingsHolder h) throws Exception{
		

		prefs.getAll();

		// Use the stored settings version unless the main holder is empty
        byte metaDataVer  = holder.isEmpty()?SettingsHolder.ver : (byte) ((Integer) h.get("ver")).intValue();

		// Metadata is looked up by version byte; each item gives a preference key, its type and
		// its default.
		SettingsHolder.MetadataItem[] items = h.metadata.get(metaDataVer);

		SharedPreferences.Editor edit = prefs.edit();
		for ( SettingsHolder.MetadataItem e: items ){
			if ( e.name.equals("ver")) {
				continue;
			}
			if (e.type == SettingsHolder.Item_type.T_INT || e.type == SettingsHolder.Item_type.T_DOUBLE ){
				// Numbers are stored as strings, e.g. an int 5 becomes "5", and loadFromLocal
				// parses them back; an empty h writes the metadata default instead.
				edit.putString(e.name, String.valueOf(h.isEmpty()?e.defVal: h.get(e.name)) );
				continue;
			} 
			if ( e.type == SettingsHolder.Item_type.T_BOOL ){
				edit.putBoolean(e.name,  h.isEmpty()?(e.defVal > 0):h.getBool(e.name));
				continue;
			}
			
		}
		edit.commit();
	}
	
	
	public static void loadFromLocal() throws Exception{
		loadFromLocal(holder);
	}
	
	public static void loadFromLocal(SettingsHolder h) throws Exception{

		// h is cleared first, so keys absent from the current metadata version do not survive the
		// reload.
		h.clear();

        SettingsHolder.MetadataItem[] metadata = h.metadata.get(SettingsHolder.ver);

		prefs.getAll();
		for ( SettingsHolder.MetadataItem e: metadata ){
			if (e.name.equals("ver")){
                h.put(e.name, Integer.valueOf(SettingsHolder.ver), SettingsHolder.ver);
				continue;
			}
			if (e.type == SettingsHolder.Item_type.T_INT){
								
				// Parsed as a double and then truncated, so a stored "12.7" becomes 12; a missing
				// key falls back to the metadata default.
				h.putInt(e.name, (int)Double.parseDouble(prefs.getString(e.name, String.valueOf(e.defVal))) , SettingsHolder.ver);
                continue;
			} 
			if ( e.type == SettingsHolder.Item_type.T_DOUBLE ){
				h.putDouble(e.name, Double.parseDouble(prefs.getString(e.name, String.valueOf(e.defVal))) , SettingsHolder.ver);
				continue;
			}
			
			if ( e.type == SettingsHolder.Item_type.T_BOOL ){
				h.putBool(e.name, prefs.getBoolean(e.name,  (e.defVal > 0)) , SettingsHolder.ver);
				continue;
			}
		}
		
	}
	
	public static byte[] export(){
		return holder.serialize();
	}
	
	public static boolean areHoldersEqual(){
		
		byte[] savedBytes = holder.serialize();
		byte[] editedBytes = holder_edit.serialize();
		
		// The holders count as equal only when their serialized forms have the same length and
		// every byte matches.
		if (savedBytes.length != editedBytes.length)
			return false;
		
		for( int i = 0 ; i < savedBytes.length ; ++i ){
			if (savedBytes[i] != editedBytes[i])
				return false;
		}
		
		return true;
		
	}

	public static long getWarningDelayInMils(){
		int minutes = 0;
		try{
			minutes = ((Integer)get("settings_warning_delay")).intValue();
		} catch (Exception e) {
		}
		// Any exception, such as a missing key or a non-Integer value, leaves 0 minutes; the long
		// literal keeps large values from int overflow, and 5 minutes gives 300000 ms.
		return minutes * 60000L;
	}

	public static boolean isNotificationDisabled(Context ctx){
		// Reads preferences straight from the given context, so it works even before init has run.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean("settings_no_notifications", false);
	}

}
