/*
 * Gathers app-wide helpers behind one lazily built instance that holds the application context, a
 * shared Apache HTTP client and an in-memory key/value map, alongside static helpers for screen
 * metrics, cookies, JSON-RPC posts, dialogs, storage paths and a PREFERENCES table. getInstance or
 * setContext must run before any instance method or dpToPx gives useful results, because the
 * constructor reads the stored context to get the connectivity service, the device-type string and
 * the display density. Cookies move between the WebView cookie manager and the HTTP client's
 * cookie store through copyWebViewCookies and pushCookiesToWebView. The preference helpers build
 * SQL text by hand and pass every name and value through escapeSql.
 */
package org.cylerix.dk.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.RFC2109Spec;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtils {
	private static AppUtils instance = null;
	/**
	 * Set by getInstance on its first call and by setContext; the constructor and all storage,
	 * asset and preference methods read it.
	 */
	static private Context appContext = null;
	/**
	 * Connection timeout in milliseconds applied by createHttpClient; changing it affects only
	 * clients created afterwards.
	 */
	public static int connectionTimeout = 15000;
	/**
	 * Filled by the constructor; until an instance exists it is 0, so dpToPx returns 0 for every
	 * input.
	 */
	private static float density;
	public static SQLiteDatabase database = null;
	ConnectivityManager connectivityManager = null;
	private DefaultHttpClient httpClient = null;
	/**
	 * Per-instance map behind putValue, getValue, takeValue and hasValue; setContext replaces the
	 * instance, which starts a new empty map.
	 */
	private HashMap<String, Object> valueStore = new HashMap<String, Object>();

	/**
	 * Static but written by every constructor run, so the latest instance decides its value.
	 */
	public static boolean tablet = false;
	public static final int portraitLayout = 0;
	public static final int landscapeLayout = 1;
	public static final long oneSecondMillis = 1000;
	public static final int notificationId = 96789;
	public static final String DOWNLOAD_SERVICE_ACTION = "download_book_service_action_dk";
	/**
	 * Differs from Configuration.ORIENTATION_PORTRAIT (1) and ORIENTATION_LANDSCAPE (2), so
	 * getScreenShape can return all three from one int.
	 */
	public static final int squareScreen = 3;
	
	public static final int maxRetries = 8;
	public AppUtils(){
		
		// Needs appContext already set; getInstance and setContext assign it before calling this
		// constructor.
		connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Looks up a string resource named deviceType by name; if it is absent the id is 0 and
		// getString throws Resources.NotFoundException, so construction fails.
		int deviceTypeID = appContext.getResources().getIdentifier("deviceType", "string", appContext.getPackageName()); 
		tablet =  appContext.getResources().getString(deviceTypeID).compareTo("Tablet") == 0;
		density = appContext.getResources().getDisplayMetrics().density;
	}
	
	public synchronized boolean isTablet(){
		return tablet;
	}
	
	static public AppUtils getInstance(Context context){
		// Only the first caller's context is kept; later contexts are ignored while the instance
		// exists.
		if (instance == null){
			appContext = context; 
			instance = new AppUtils(); 
		}
			
		return instance;		
	}
	
	synchronized static public int getLayoutType(Context context){
		// Any orientation other than portrait, including undefined, maps to landscapeLayout.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? portraitLayout : landscapeLayout;
	}
	
	synchronized static public int getOrientation(Context context){
		return context.getResources().getConfiguration().orientation;		
	}
	
	synchronized static public int getScreenShape(Activity context){
		Display display = context.getWindowManager().getDefaultDisplay(); 
		Point size = new Point(); 
		display.getSize(size); 
		int width = size.x; 
		int height = size.y;
		// Compares the raw pixel size of the default display, e.g. 1080x1920 gives portrait and
		// 1920x1080 landscape.
		if (width == height) {
			return squareScreen;
		}else if(width < height) {
			return Configuration.ORIENTATION_PORTRAIT;
		}else {
			return Configuration.ORIENTATION_LANDSCAPE;
		}
	}
	
	 /**
	 * @return The number of cores (At least 1)	 
	 */
	synchronized static public int getCpuCount() {
		int result = 1;
		try{
			class CpuFileFilter implements FileFilter {
			    public boolean accept(File pathName) {
			        // Matches names like cpu0 or cpu12 but not cpufreq or cpuidle, so only
			        // per-core entries are counted.
			        if (Pattern.matches("cpu[0-9]+", pathName.getName())) {
			            return true;
			        }
			        return false;
			    }   
			}

			//Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			//Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFileFilter());
			//Return the number of cores (virtual CPU devices)      
			result = files.length;
		} catch(Exception e){} // Assume 1 core if we can't read the info
		return result;
	}
	
	static public Context getContext(){
		return appContext;
	}
	
	static public void setContext(Activity context){
		// Always builds a fresh instance, discarding the cached HTTP client and the stored values
		// of the previous one.
		appContext = context; 
		instance = new AppUtils(); 
	}
	
	static public synchronized int dpToPx(float dp) {
		// Adding 0.5 before truncation rounds to the nearest pixel, e.g. density 1.5 and dp 3 give
		// 4.5 + 0.5 = 5.
		return (int)(density * dp + 0.5f);
	}
	
	public synchronized DefaultHttpClient getHttpClient(){
		// Lazily creates the client once per instance, so callers share its connection manager and
		// cookie store.
		if (httpClient == null)
			httpClient = createHttpClient();
		return httpClient;
	}

	public synchronized DefaultHttpClient createHttpClient()
	{
		//threaded
	    DefaultHttpClient ret = new DefaultHttpClient();
	    // The first client exists only to supply default params and a scheme registry for the
	    // thread-safe manager built next.
	    ClientConnectionManager mgr = ret.getConnectionManager();
	    HttpParams params = ret.getParams();
	    org.apache.http.params.HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
	    // A ThreadSafeClientConnManager lets several threads use this one client at once while
	    // keeping the timeout set above.
	    ret = new DefaultHttpClient( new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
	    return ret;
	}
	
	public static void copyWebViewCookies(Context context, String url,  HttpClient httpClient){
		// Replaces any cookie store on the client, so cookies it held before are dropped in favour
		// of the WebView's.
		BasicCookieStore cookieStore = new BasicCookieStore(); 
		((DefaultHttpClient)httpClient).setCookieStore(cookieStore); 

		// before Lollipop guard for cookiesync instance
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			try{
				// Before Lollipop, CookieSyncManager must exist before CookieManager is used;
				// getInstance throws if it was never created, which the catch handles by creating
				// it.
				if (CookieSyncManager.getInstance() == null)
					CookieSyncManager.createInstance(context);
			}catch(Exception e){
				CookieSyncManager.createInstance(context);
			}
		}
		
		CookieManager cookieManager = CookieManager.getInstance();
		
		if (cookieManager != null) {

			try {
				RFC2109Spec spec = new RFC2109Spec();

				URL webviewURL;
				try {
					webviewURL = new URL(url);
					// The lookup uses only the host, so the cookies returned are those the WebView
					// holds for that host.
					String cookie = cookieManager.getCookie(webviewURL.getHost());

					if (cookie != null) {
						// A URL without an explicit port reports -1, so its scheme's default is
						// used, e.g. 443 for https.
						int port = (webviewURL.getPort() == -1) ? webviewURL.getDefaultPort() : webviewURL.getPort();
						CookieOrigin origin = new CookieOrigin(webviewURL.getHost(), port, "/", false);

						// The WebView cookie string is parsed as if it were a Set-Cookie header
						// under RFC 2109 rules, with path "/" and a non-secure origin.
						List<org.apache.http.cookie.Cookie> cookies = spec.parse(new BasicHeader("set-cookie", cookie), origin);	

						if (cookies.size() > 0) {
							cookieStore.addCookies(cookies.toArray(new org.apache.http.cookie.Cookie[cookies.size()]));
						}

						// Copy the first LULUTATA cookie explicitly
						String[] subcookies = cookie.split(";");
						for (int i = 0; i < subcookies.length; i++) {
							String[] cookiePieces = subcookies[i].split("=");
							if (cookiePieces[0].contains("LULUTATA")) {
								BasicClientCookie sessionCookie = new BasicClientCookie(cookiePieces[0].trim(), cookiePieces[1]);
								sessionCookie.setDomain(webviewURL.getHost());
								cookieStore.addCookie(sessionCookie);
								break;
							}
						}
					}
				} catch (MalformedURLException e) {
				}
			} catch (MalformedCookieException e) {
			} catch (Exception e) {
			}
		}
	}
	
	public static void pushCookiesToWebView(Context context, String url, DefaultHttpClient httpClient, Context apiContext){
		
		// Sends whatever the client's cookie store holds now, normally after a request has run.
		List<org.apache.http.cookie.Cookie> cookies = httpClient.getCookieStore().getCookies();
		
		if ( cookies.size() < 1 ) return;

		CookieSyncManager csm = null; 

		// before Lollipop guard for cookiesync instance
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			try{
				csm = CookieSyncManager.getInstance();
				if (csm == null)
					csm = CookieSyncManager.createInstance(context);
			}catch(Exception e){
				csm = CookieSyncManager.createInstance(context);
			}
		}

		CookieManager cm = CookieManager.getInstance();
		if (cm != null){
			for(org.apache.http.cookie.Cookie c : cookies){
				// Stops at the first cookie named $Version, so cookies listed after it are not
				// copied.
				if("$Version".equals(c.getName()))
					break;

				// Each cookie is written as name=value; Domain=domain against the given url, e.g.
				// sid=42; Domain=example.com.
				String cs = c.getName() + "=" +  c.getValue() + "; Domain=" + c.getDomain();
				cm.setCookie(url, cs ); 	 
			}
			// Before Lollipop, sync flushes the cookies so the WebView sees them.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				csm.sync();
		}
	}
	
	public boolean isNetworkAvailable(){
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Returns true whenever an active network is reported, without checking whether it is
		// connected.
		if (info == null) return false;
		return true;
	}
	
	/**
	 * Builds a body like {"method":"login","id":1,"params":["a","b"]}; any failure, such as a null
	 * params array, is swallowed and the post is returned without a body.
	 */
	public static HttpPost createJsonRpcPost(String serviceUrl, String method, String[] params){
		HttpPost httpPost = new HttpPost(serviceUrl); 
		try{
			JSONObject jsonObj = new JSONObject(); 
			jsonObj.put("method", method);
			jsonObj.put("id", 1);
			JSONArray jsonArray = new JSONArray();
			for(String param : params){
				jsonArray.put(param);
			}
			jsonObj.put("params", jsonArray);
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setEntity(new StringEntity(jsonObj.toString(), "UTF-8")); 
		}
		catch(Exception ex){}

		return httpPost; 
	}

	public void putValue( String key, Object value ){
		valueStore.put(key, value);
	}
	
	public Object  getValue(String key){
		return takeValue(key, false);
	}

	/**
	 * With removeKey true the entry is removed after reading; a missing key and a stored null both
	 * return null, which hasValue tells apart.
	 */
	public Object  takeValue(String key, boolean removeKey){
		Object value = valueStore.get(key);
		if ( removeKey )
			valueStore.remove(key);
		return value;
	}
	
	public boolean  hasValue(String key){
		return valueStore.containsKey(key);
	}
	
	public static String getFileNameFromUrl(String url){
		String fileName = null;
		// Returns null for an invalid URL, otherwise the name URLUtil.guessFileName derives from
		// it.
		if ( URLUtil.isValidUrl(url) ) {
			fileName = URLUtil.guessFileName(url, null, null);
			if ( fileName != null && !fileName.isEmpty() ) {
				String[] extSplit = fileName.split(".");
				if ( extSplit != null && extSplit.length > 1 ) {
					String baseName = extSplit[0];
				}
			}
		}
		return fileName;
	}
	 
	/**
	 * Maps each listed Turkish or circumflex letter, upper or lower case, to a lowercase ASCII
	 * base letter and leaves all other characters as they are, e.g. "ŞIK" becomes "siK" since K is
	 * not in the table.
	 */
	public static String foldTurkishChars(String str){
		StringBuffer ret = new StringBuffer(); 
		char[] charArray = str.toCharArray(); 
		for(int i = 0; i < charArray.length; i++){ 
			char c = charArray[i];	
			switch(c){
			case 'I':
			case 0x0130: // upper case I with a dot
			case 0x0131: // lower case i without a dot
			case 0x00CE: // upper case I with hat
			case 0x00EE: // lower case i with hat
				c = 'i';
				break;
			case 0x00C2: // upper case a with hat
			case 0x00E2: //  lower case a with hat
				c = 'a';
				break;
			case 0x00D4: // upper case o with hat
			case 0x00D6: // upper case o with diaresis
			case 0x00F4: // lower case o with hat
			case 0x00F6: // lower case o with diaresis
				c = 'o';
				break;
			case 0x00DB: // upper case u with hat
			case 0x00DC: // upper case u with diaresis
			case 0x00FB: // lower case u with hat
			case 0x00FC: // lower case u with diaresis
				c = 'u';
				break;
			case 0x015E: // upper s with cedilla 
			case 0x015F: // lower s with cedilla 
				c = 's';
				break;
			case 0x00C7: // upper C with curl 
			case 0x00E7: // lower C with curl 
				c = 'c';
				break;
			case 0x011E: // upper g with breve 
			case 0x011F: // lower g with breve 
				c = 'g';
				break;
			}
			ret.append(c); 
		}
		return ret.toString(); 
	}
	
	/**
	 * Returns the app's external files directory with a trailing slash; a read-only mount throws
	 * ReadOnlyStorage and any other unmounted state throws NoStorage.
	 */
	public String getStorageDir() throws StorageException{
		String state = Environment.getExternalStorageState();
	    File dir; 

	    if (Environment.MEDIA_MOUNTED.equals(state)){
	    	File externalFilesDirectory = appContext.getExternalFilesDir(null); 
	        dir = new File(externalFilesDirectory.getAbsolutePath());
	        if(!dir.exists()){
	           dir.mkdir();
	        }
	        return dir.getAbsolutePath() + "/";
	    }else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	    	 throw new StorageException(NoStorageToWriteExceptionType.ReadOnlyStorage); 

	    } else {
	    	 throw new StorageException(NoStorageToWriteExceptionType.NoStorage); 
	    } 
	}
	
	public String getStorageSubdir(String subdir) throws StorageException{
		String state = Environment.getExternalStorageState();
	    File dir; 

	    if (Environment.MEDIA_MOUNTED.equals(state)){
	    	File externalFilesDirectory = appContext.getExternalFilesDir(null); 
	        // For subdir "books" this yields the files directory followed by /books/; mkdir
	        // creates only this last level.
	        dir = new File(externalFilesDirectory.getAbsolutePath() + "/" + subdir + "/");
	        if(!dir.exists()){
	           dir.mkdir();
	        }
	        return dir.getAbsolutePath() + "/";
	    }else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	    	 throw new StorageException(NoStorageToWriteExceptionType.ReadOnlyStorage); 

	    } else {
	    	 throw new StorageException(NoStorageToWriteExceptionType.NoStorage); 
	    } 
	}

	public boolean assetExists(String path, String fileName) {
		boolean ret = true;
		try{
			AssetManager am = appContext.getAssets();
			// Path and name are joined without a separator, so path must end in a slash, e.g.
			// "fonts/" and "a.ttf".
			InputStream input = am.open(path + fileName);
			input.close();
		}
		catch(Exception ex) {		
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Checks the bundled assets first and only on failure falls back to the external files
	 * directory; any error or missing media gives false.
	 */
	public boolean assetOrFileExists(String path, String fileName) {
		boolean ret = true;
		try{
			AssetManager am = appContext.getAssets();
			InputStream input = am.open(path + fileName);
			input.close();
		}
		catch(Exception ex) {		
			// try to open the file
			try {
			    String state = Environment.getExternalStorageState();
			    if (Environment.MEDIA_MOUNTED.equals(state)){ 			    
			    	File externalFilesDirectory = appContext.getExternalFilesDir(null);
			    	// This fallback puts a slash between the files directory, path and fileName.
			    	String filePath = externalFilesDirectory.getAbsolutePath() + "/" + path + "/" + fileName;
			    	File file  = new File(filePath);
			    	if (!file.exists())
			    		ret = false;
			     }else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			    	 ret = false;
			     } else {
			    	 ret = false;
			     } 
			}catch(Exception e){
				ret = false; 
			}
		}
		return ret;
	}
	
	/**
	 * Returns an open stream from assets or external storage, or null if neither works; the caller
	 * must close a non-null stream.
	 */
	public InputStream openAssetOrFile(String path, String fileName) {

		InputStream input = null;
		try{
			AssetManager am = appContext.getAssets();
			input = am.open(path + fileName);
		}
		catch(Exception ex) {		
			// try to open the file
			try {
			    String state = Environment.getExternalStorageState();
			    if (Environment.MEDIA_MOUNTED.equals(state)){ 			    
			    	File externalFilesDirectory = appContext.getExternalFilesDir(null);
			    	// Here path and fileName are joined directly, so path needs its own trailing
			    	// slash in this fallback.
			    	String filePath = externalFilesDirectory.getAbsolutePath() + "/" + path + fileName;
			    	File file  = new File(filePath);
			    	input = new FileInputStream(file); 
			     }else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			    	 // The StorageException thrown here is caught just below, so callers only ever
			    	 // see null.
			    	 throw new StorageException(NoStorageToWriteExceptionType.ReadOnlyStorage); 
	
			     } else {
			    	 throw new StorageException(NoStorageToWriteExceptionType.NoStorage); 
			     } 
			}catch(Exception e){
				input = null; 
			}
		}

		return input;
	}
	
	// doubles single quotes so the text stays inside its SQL string literal
	private static String escapeSql(String text){
		// String.valueOf turns null into the text null, and quotes are doubled, e.g. it's becomes
		// it''s.
		return String.valueOf(text).replace("'", "''");
	}
	
	/**
	 * Uses a helper the caller has already opened and leaves it open; when no row is found or its
	 * second column is null, the default is inserted and returned.
	 */
	public String getPreference(DatabaseHelper dbHelper, String name, String defaultValue){
		String value = null;
		Cursor cursor = dbHelper.query("SELECT * FROM PREFERENCES WHERE name = '" + escapeSql(name) + "'", null, false);
		if (dbHelper.moveToNextRow(cursor))
			value = dbHelper.getString(cursor, 1);
		cursor.close();

		if ( value == null){
			cursor = dbHelper.query("INSERT INTO PREFERENCES VALUES('" + escapeSql(name) + "', '" + escapeSql(defaultValue) + "')", null, true);
			cursor.close(); 
			// return the default because the one we found is null
			value = defaultValue;
		}
		return value;
	}

	public void replacePreference(DatabaseHelper dbHelper, String name, String value){
		// Deleting before inserting keeps at most one row per name from this method.
		Cursor cursor = dbHelper.query("DELETE FROM PREFERENCES WHERE name = '" + escapeSql(name) + "'", null, true);
		cursor.close(); 
		cursor = dbHelper.query("INSERT INTO PREFERENCES VALUES('" + escapeSql(name) + "', '" + escapeSql(value) + "')", null, true);
		cursor.close(); 
	}
	
	/**
	 * Opens and closes its own helper; if ensureDatabase fails the stack trace is printed and
	 * nothing is saved.
	 */
	public void savePreference(String name, String value){
		DatabaseHelper dbHelper = new DatabaseHelper(appContext);
		try {
			dbHelper.ensureDatabase();
		} catch (IOException e1) {
			e1.printStackTrace();
			return; 
		}
		dbHelper.openDatabase(SQLiteDatabase.OPEN_READWRITE);

		Cursor cursor = dbHelper.query("DELETE FROM PREFERENCES WHERE name = '" + escapeSql(name) + "'", null, true);
		cursor.close(); 
		cursor = dbHelper.query("INSERT INTO PREFERENCES VALUES('" + escapeSql(name) + "', '" + escapeSql(value) + "')", null, true);
		cursor.close(); 
		dbHelper.close();
	}
	/**
	 * Same lookup-or-insert logic as getPreference but on its own helper, returning null when the
	 * database cannot be ensured.
	 */
	public String getOrSavePreference(String name, String defaultValue){
		String value = null;
		DatabaseHelper dbHelper = new DatabaseHelper(appContext);
		try {
			dbHelper.ensureDatabase();
		} catch (IOException e1) {
			dbHelper.close();
			e1.printStackTrace();
			return null; 
		}
		dbHelper.openDatabase(SQLiteDatabase.OPEN_READWRITE);

		Cursor cursor = dbHelper.query("SELECT * FROM PREFERENCES WHERE name = '" + escapeSql(name) + "'", null, false);
		if (dbHelper.moveToNextRow(cursor))
			value = dbHelper.getString(cursor, 1);
		cursor.close();

		if ( value == null){
			cursor = dbHelper.query("INSERT INTO PREFERENCES VALUES('" + escapeSql(name) + "', '" + escapeSql(defaultValue) + "')", null, true);
			cursor.close(); 
			// return the default because the one we found is null
			value = defaultValue;
		}
		dbHelper.close();
		return value;
	}

	
	/**
	 * A true success flag calls onPositive; otherwise every entry of errors is joined, each
	 * followed by a newline, and shown in an alert whose OK button does nothing, so onNegative is
	 * never called here.
	 */
	static public void handleJsonResponse(Context callerContext, JSONObject response, final ResultCallback callback ) {
		try{
			if ( response.getBoolean("success") ) {
				callback.onPositive();
			} else { 
				JSONArray errArray = response.getJSONArray("errors");
				String errorMessage = "";
				for(int i =0; i < errArray.length(); i++){
					errorMessage += errArray.getString(i) + "\n";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(callerContext);
				builder.setMessage(errorMessage);
				builder
						.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {}
						}).show();
			}
		}
		catch(Exception err){
			// A missing success or errors key raises a JSON exception, which is only logged.
			Log.d("Defines.java", err.getMessage());
		}
	}
	
	/**
	 * Returns the builder unshown, so the caller must call show.
	 */
	static public AlertDialog.Builder createMessageDialog(Context callerContext, String message) {  

		AlertDialog.Builder builder = new AlertDialog.Builder(callerContext);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
			}
		});
		builder.setMessage(message);

		return builder;
	}
	static public AlertDialog.Builder createCallbackDialog(Context callerContext, String message, final ResultCallback callback ) {  

		AlertDialog.Builder builder = new AlertDialog.Builder(callerContext);

		// The dialog is dismissed before the callback runs; a null callback just closes it.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
				if ( callback != null)
					callback.onPositive();
			}
		});
		builder.setMessage(message);

		return builder;
	}

	static public AlertDialog.Builder createOkCancelDialog(Context callerContext, String message, final ResultCallback callback ) {  

		AlertDialog.Builder builder = new AlertDialog.Builder(callerContext);

		// Unlike createCallbackDialog, the callback runs before the dismiss.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				if ( callback != null)
					callback.onPositive();
				dialog.dismiss();
			}
		});
	

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if ( callback != null)
					callback.onNegative();
				dialog.dismiss();
			}
		});
		
		builder.setMessage(message);

		return builder;
	}

	/**
	 * The dialog cannot be closed with back or an outside tap; the only way out is the cancel
	 * button added when canCancel is true, placed in the positive slot.
	 */
	public static AlertDialog.Builder createProgressDialog(Context callerContext, String message, boolean canCancel, final CancelCallback callback) {
		ProgressBar pb = new ProgressBar(callerContext);
		AlertDialog.Builder builder = new AlertDialog.Builder(callerContext);
		builder.setView(pb); 
		builder.setCancelable(false);
		if ( canCancel){
			builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {				
					dialog.dismiss();
					if ( callback != null ) callback.onCancel();
				}
			});
		}
		builder.setMessage(message);
		return builder; 
	}
	
	public static void deleteRecursively(File file){
	    // Children are deleted first because a directory can only be deleted once it is empty.
	    if (file.isDirectory()) 
	        for (File child : file.listFiles()) 
	            deleteRecursively(child); 
	    file.delete(); 
	}
	
	public int getScreenWidth(){
		WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		Point size = new Point();
		try{
			// Display.getSize does not exist before API 13, so the error falls back to the older
			// width and height getters.
			display.getSize(size); 
		}catch(NoSuchMethodError nsme){
			 size.x =  display.getWidth(); 
			 size.y =  display.getHeight(); 
		}
		return size.x; 
	}
	 
	/**
	 * onPositive and onNegative match the OK and Cancel buttons of the dialog builders above.
	 */
	public interface ResultCallback {
		public void onPositive();
		public void onNegative();
	}
	
	public interface CancelCallback {
		public void onCancel();
	}

}
