package com.obdanex.cordova;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.EstimoteSDK;
import com.estimote.sdk.Region;
import com.estimote.sdk.SecureRegion;
import com.estimote.sdk.SystemRequirementsChecker;
import com.estimote.sdk.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class McBeaconMyDeck extends CordovaPlugin {

	private final String LOGTAG = "McBeaconMyDeck";
	private final int TYPE_SECURITY_BEACON = 2;
	private Activity activity;
	
    //configuration, estimote and mydeck calls
    private String mydeckBaseURL;
    private String appName;
    private String estimoteZoneUUID;
    
    //parameter from cordova plugin init call
    private String mallId;
    private String userId;
    private String lang;
    
    //current welcome message, is set by welcome message callback
    private String welcomeMessage;
    private String welcomeMessageCallbackID;
    
    //callback for security beacon detected
    private String onSecurityBeaconCallbackID;
    
    //callback for message beacon detected
    private String onMessageCallbackID;
    
    
    //gets set everytime the welcome message is shown 
    private Date welcomeTimeout;
    
    //reference to the cordova interface
    private CordovaInterface cordova;
    
    private Intent ibeaconMydeckServiceIntent;
    
    //reference for direct api calls to estimote
    private BeaconManager beaconManager;
    
    //the mydeck beacons in here will dynamically be monitored if needed.
    private Map<String, MCBeacon> mydeckBeacons = new ConcurrentHashMap<>();

    /**
     * Called on plugin init, does all the manager inits needed.
     */
    @Override
    public void initialize(CordovaInterface _cordova, CordovaWebView webView) {
      super.initialize(_cordova, webView);
      this.cordova = _cordova;
      this.activity = this.cordova.getActivity();
      SystemRequirementsChecker.checkWithDefaultDialogs(this.cordova.getActivity());
      
      //init plugin configuration
      String estimoteAppID = getStringResource("estimote_app_id");
      String estimoteAppToken = getStringResource("estimote_app_token");
      this.mydeckBaseURL = getStringResource("mydeck_base_url");
      this.estimoteZoneUUID = getStringResource("estimote_zone_uuid");
      
      // getString throws for a missing resource before this check is reached, so the fallback only
      // covers an empty value.
      if(this.estimoteZoneUUID == null || this.estimoteZoneUUID.isEmpty()) {
    	  //no zone configured so we stick with estimote's demo room:
    	  Log.d(LOGTAG, "Falling back on Estimote demo zone. No zone specified in config.xml");
    	  this.estimoteZoneUUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
      }
      
      String initLog = "Initializing Mall-Connect beacon logic. \n"
      		+"EstimoteAppID: "+estimoteAppID
      		+"EstimoteAPPToken: ***"
      		+"EstimoteZoneUUID: "+this.estimoteZoneUUID
      		+"MydeckBaseURL: "+this.mydeckBaseURL;
      Log.d(LOGTAG, initLog);
      
      //init the estimote SDK
      EstimoteSDK.initialize(this.activity.getApplication(), estimoteAppID, estimoteAppToken);
      beaconManager = new BeaconManager(this.activity.getApplication());
      // configure on discovery: 
      beaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {
          @Override
          public void onEnteredRegion(final Region region, List<Beacon> beacons) {
              Log.d(LOGTAG, "REGION ENTERED: " + region);              
              // Shown on every region entry, but the end-of-day timeout in showWelcomeMessage
              // limits it to once per local day.
              showWelcomeMessage();
              beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
                  @Override
                  public void onServiceReady() {
                      // Stops before starting so a repeated region entry does not leave ranging
                      // running twice for the same region.
                      beaconManager.stopRanging((SecureRegion) region);
                      beaconManager.startRanging((SecureRegion) region);
                  }
              });              
          }

          @Override
          public void onExitedRegion(Region region) {
              Log.d(LOGTAG, "REGION LEFT: " + region);
              beaconManager.stopRanging((SecureRegion) region);
          }
      });
      
      beaconManager.setRangingListener(new BeaconManager.RangingListener() {
    	  @Override
    	  public void onBeaconsDiscovered(Region region, List<Beacon> beacons) {
    		  // Sends false on every ranging pass before any check, so the page sees the flag drop
    		  // as soon as no near security beacon is nearest; a true result below follows it in
    		  // the same pass.
    		  foundSecurityBeacon(false);
    		  if(!beacons.isEmpty()) {
    			  //we only take the closest beacon of the discovered ones...
        		  Beacon nearestBeacon = beacons.get(0);
        		  // Lookup key is "minor-major", the same order MCBeacon parses and the order of
        		  // the keys mydeck returns; swapping the two here would miss every registered
        		  // beacon.
        		  MCBeacon mcb = mydeckBeacons.get(nearestBeacon.getMinor()+"-"+nearestBeacon.getMajor());
        		  Log.d(LOGTAG, "Registered beacon found: "+mcb);
        		  // Beacons whose proximity is UNKNOWN are ignored entirely, so neither the
        		  // security flag nor a message is raised for them.
        		  if(mcb != null && Utils.computeProximity(nearestBeacon) != Utils.Proximity.UNKNOWN) {        			  
        			  // Only NEAR or IMMEDIATE counts as found; a security beacon reported FAR
        			  // sends false.
        			  foundSecurityBeacon(mcb.getTypeID() == TYPE_SECURITY_BEACON
        					  && (Utils.computeProximity(nearestBeacon) == Utils.Proximity.NEAR 
        					  || Utils.computeProximity(nearestBeacon) == Utils.Proximity.IMMEDIATE));
        			  if(mcb.getMessage() != null) {
        				  //we found a beacon with a message. 
        				  //checking on mydeck and showing a notification.
        				  mydeckShowBeaconMessage(mcb);
        			  }
        			  
        		  }        		  
        		  
    		  }    		  
    	  }
      });
      
    }
    
    /**
     * callback for security beacon
     * @param found
     */
    private void foundSecurityBeacon(boolean found) {
    	if(onSecurityBeaconCallbackID != null) {
    		PluginResult pr = new PluginResult(PluginResult.Status.OK, found);
    		// Kept so every ranging pass can report to the same callback.
    		pr.setKeepCallback(true);
    		webView.sendPluginResult(pr, onSecurityBeaconCallbackID);
    	} else {
    		Log.d(LOGTAG, "Found security beacon but no callback configured");
    	}
    }

    /**
     * Queries mydeck for the beacon list. Then sets up monitoring for all queried beacons that need it.
     */
    private void initializeBeaconData() {
        Log.d(LOGTAG, "Querying mydeck for beacon data");

        StringBuilder uri = new StringBuilder(this.mydeckBaseURL)
        		.append(this.appName).append("/getBeacons.php?mydeckKey=")
        		.append(this.mallId);
        // cdv_init runs this on Cordova's thread pool, so waiting for mydeck holds no other plugin call.
        JSONObject object = mydeckGETJSON(uri);
        if (object == null) {
            Log.d(LOGTAG, "No beacon data received from mydeck");
            return;
        }

        try {
            JSONObject beaconsJSON = object.getJSONObject("beacons");
            
            Iterator<String> beaconKeys = beaconsJSON.keys();
            while (beaconKeys.hasNext()) {
            	String minorMajor = beaconKeys.next();
            	MCBeacon mcb = new MCBeacon(minorMajor,beaconsJSON.getJSONObject(minorMajor));
            	
            	// Every beacon is stored, but only those that need a monitor get a region; ranging
            	// only happens inside monitored regions.
            	this.mydeckBeacons.put(minorMajor, mcb);
            	
            	
            	
            	if(mcb.needsMonitor()) {
            		Log.d(LOGTAG, "Starting monitor for beacon: "+mcb.getID());
            		startMonitorForRegion(mcb);    
            	}        		
            }            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(LOGTAG, "Beacons loaded");
    }
    
    /**
     * Convenience method to show the welcome message by mall-connect - respects it's timeout.
     */
    private void showWelcomeMessage() {
    	if(welcomeMessage != null) {
    		Date now = new Date(System.currentTimeMillis());
    		// A null timeout means the message has not been shown yet in this plugin instance.
    		// Example: shown at 10:00 sets the timeout to 23:59:59.999 today, so entries until
    		// midnight are skipped.
    		if(welcomeTimeout == null || welcomeTimeout.before(now)) {
    			showNotification(welcomeMessage);
    			// The timeout is set only after a successful show, so a missing welcome message
    			// never starts the timeout.
    			welcomeTimeout = getEndOfDay();
    			sendCordovaResult(PluginResult.Status.OK, welcomeMessage, welcomeMessageCallbackID);
    		} else {
    			Log.d(LOGTAG, "Welcome message timeout active...");
    		}    		
    	} else {
    		Log.d(LOGTAG, "No welcome message configured");
    	}
    }
    
    /**
     * Variable callback result method
     * @param status
     * @param message
     * @param callbackID
     */
    private void sendCordovaResult(PluginResult.Status status, String message, String callbackID) {
		PluginResult pr = new PluginResult(status, message);
		// Keeping the callback lets the same id receive more results later; without it Cordova
		// drops the callback after the first one.
		pr.setKeepCallback(true);
		webView.sendPluginResult(pr, callbackID);    	
    }
    
    /**
     * Returns the local time of the current day (today) with hour minute and second set to their max inscription, respectively (23:59.59.999)
     */
    private Date getEndOfDay() {
    	Calendar calendar = Calendar.getInstance();
	   	calendar.setTime(new Date(System.currentTimeMillis()));
	   	calendar.set(Calendar.HOUR_OF_DAY, 23);
	   	calendar.set(Calendar.MINUTE, 59);
	   	calendar.set(Calendar.SECOND, 59);
	   	calendar.set(Calendar.MILLISECOND, 999);
	   	return calendar.getTime();
    }
    
    /**
     * Shows a notification with the app name as title and the given message as text.
     * @param message
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showNotification(String message) {
    	// Notification title comes from the app_name string resource.
    	String title = this.cordova.getActivity().getString(getAppResource("app_name","string"));
        Intent notifyIntent = new Intent(this.cordova.getActivity().getApplicationContext(), this.cordova.getActivity().getClass());
        // Reuses the activity if it is already on top
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent for every notification.
        PendingIntent pendingIntent = PendingIntent.getActivities(this.cordova.getActivity().getApplicationContext(),
             0, new Intent[]{notifyIntent}, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = new Notification.Builder(this.cordova.getActivity().getApplicationContext())
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();               
        // Sound is added after build through the defaults field.
        notification.defaults |= Notification.DEFAULT_SOUND;
        		
        NotificationManager notificationManager = (NotificationManager) this.cordova.getActivity().getSystemService(Activity.NOTIFICATION_SERVICE);
		// Always uses id 1, so each new notification replaces the last one.
		notificationManager.notify(1, notification);
    }
    
    /**
     * checks on mydeck if we really need to show the given beacon's message and shows it if so
     * @param mcb
     */
    private void mydeckShowBeaconMessage(final MCBeacon mcb) {
    	// Runs on a new thread because network access on the UI thread fails on Android; the UI
    	// work is posted back through runOnUiThread.
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				//send user ID and beacon ID to MyDeck for validation if message should be shown.
				//Response: message: boolean
				
				StringBuilder uri = new StringBuilder(mydeckBaseURL)
	    		.append(appName).append("/checkBeacons.php");
				
				HttpURLConnection urlConnection = null;
				InputStream inStream = null;
				try {
					// The userId is URL encoded, so a '&' or '=' in it stays part of its value.
					String postData = "userId="+URLEncoder.encode(userId, "UTF-8")+"&beacons[]="+mcb.getID();
					byte[] postDataBytes = postData.getBytes("UTF-8");
				
					URL url = new URL(uri.toString());

					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					urlConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
					urlConnection.setDoOutput(true);
					urlConnection.getOutputStream().write(postDataBytes);
					
					inStream = urlConnection.getInputStream();
					BufferedReader bReader = new BufferedReader(new InputStreamReader(inStream));
					
					String temp, response = "";
					while ((temp = bReader.readLine()) != null) {
					    response += temp;
					}
					
					JSONObject jo = (JSONObject) new JSONTokener(response).nextValue();
					Log.d(LOGTAG, "Mydeck said: "+jo);
					
					// getBoolean throws when "message" is absent or not a boolean; the catch below
					// only logs it and no notification is shown.
					if(jo.getBoolean("message")) {						
						cordova.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showNotification(mcb.getMessage());
								sendCordovaResult(PluginResult.Status.OK, mcb.getMessage(), onMessageCallbackID);
							}
						});
					}
					
					
				} catch (Exception e) {
					Log.e(LOGTAG, "Failed to get beacon list from MyDeck", e);					
				} finally {
					if (inStream != null) {
						try {
							inStream.close();
						}
						catch (IOException ignored) {}
					}
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
				
				
			}
		}).start();
    	
    	
    }
        
    /**
     * Gets JSON from the specified url
     * @param uri
     * @return the parsed JSON object or null on failure
     */
    private JSONObject mydeckGETJSON(StringBuilder uri) {
    	HttpURLConnection urlConnection = null;
		InputStream inStream = null;
		try {
			URL url = new URL(uri.toString());

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();
			
			inStream = urlConnection.getInputStream();
			BufferedReader bReader = new BufferedReader(new InputStreamReader(inStream));
			
			String temp, response = "";
			while ((temp = bReader.readLine()) != null) {
			    response += temp;
			}
			
			// The cast throws when the body is a JSON array or plain value; the catch then leads
			// to the null return.
			return (JSONObject) new JSONTokener(response).nextValue();
		} catch (Exception e) {
			Log.e(LOGTAG, "Failed to get beacon list from MyDeck", e);
			
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				}
				catch (IOException ignored) {}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		// Reached after any exception; callers must treat null as "no data".
		return null;
    }

	/**
	 * starts region monitoring for the given beacon
	 * @param mcBeacon
	 */
	private void startMonitorForRegion(final MCBeacon mcBeacon) {
		// Monitoring can only start once the service is ready, so the call is made from the
		// connect callback.
		beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
	        @Override
	        public void onServiceReady() {	            
	            // Each beacon gets its own region, named by its mydeck id, with the configured
	            // zone UUID and its major and minor.
	            beaconManager.startMonitoring(new SecureRegion("region monitor beacon: "+mcBeacon.getID(), 
	                    UUID.fromString(estimoteZoneUUID), mcBeacon.getMajor(), mcBeacon.getMinor()));
	        }
	    });
	}
	
	
    /**
     * Get string resources from your app
     * @param name - String to return
     */
    private String getStringResource(String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }
	
    /**
    *
    * Used to get the applications resource
    *
    * @param name - name of the resource
    * @param defType - defType of the resource
    * @return the resource identifier
    */
   @Deprecated
   private int getAppResource (String name, String defType) {
	   return cordova.getActivity().getResources().getIdentifier(name, defType, cordova.getActivity().getPackageName());
   }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackCtx) throws JSONException {
      boolean result = true;
      Log.d(LOGTAG,"Action called on mc-mydeck-beacon plugin: "+action);

      if (action.equals("cdv_init")) {
    	  this.mallId = args.getString(0);
    	  this.userId = args.getString(1);
    	  this.lang = args.getString(2);
    	  this.appName = args.getString(3);
    	  this.cdv_init(callbackCtx);
      } else if(action.equals("cdv_regionWelcome")) {
    	  // The callback id is kept so later welcome shows reach this same page callback, which is
    	  // why results keep the callback.
    	  welcomeMessage = args.getString(0);
    	  welcomeMessageCallbackID = callbackCtx.getCallbackId();    	
    	  
      } else if(action.equals("cdv_onSecurityBeacon")) {
    	  onSecurityBeaconCallbackID = callbackCtx.getCallbackId();
    	  Log.d(LOGTAG, "cdv_onSecurityBeacon callbackId: "+onSecurityBeaconCallbackID);
      } else if(action.equals("cdv_onMessageBeacon")) {
    	  onMessageCallbackID = callbackCtx.getCallbackId();
    	  Log.d(LOGTAG, "cdv_onMessageBeacon callbackId: "+onMessageCallbackID);
      } else {
        // Returning false tells Cordova the action is unknown.
        result = false;
        Log.d(LOGTAG, "Unknown action called on mc-beacon-mydeck plugin: "+action);
      }

      return result;
    }

    private void cdv_init(final CallbackContext callbackCtx) {
      // All four arguments must be non-empty; otherwise no beacon data is loaded and the error
      // callback is called.
      if ((this.mallId != null && this.mallId.length() > 0) 
    		  && (this.userId != null && this.userId.length() > 0) 
    		  && (this.lang != null && this.lang.length() > 0) 
    		  && (this.appName != null && this.appName.length() > 0)) {
    	  cordova.getThreadPool().execute(new Runnable() {
    		  @Override
    		  public void run() {
    			  initializeBeaconData();      
    			  // Success is reported even when loading beacon data failed, since initializeBeaconData
    			  // only logs errors.
    			  callbackCtx.success("true");  
    		  }
    	  });
    	  
      } else {
        callbackCtx.error("Missing arguments, please use: cordova.plugins.mc_beacon_mydeck.init(mallId, userId, mydeckLanguage, appName, success, error)");
      }
    }
    
    private class MCBeacon {
    	
    	public static final int TYPE_PROMO = 1;
    	public static final int TYPE_SECURITY = 2;
    	public static final int TYPE_LOCATION = 3;
    	
    	private int minor;
    	private int major;
    	private String message;
    	private int typeID;
    	private int ID;
    	
    	/**
    	 * Expects a key like "12-345": minor before the dash, major after. A key without a dash
    	 * throws ArrayIndexOutOfBounds and a non-number throws NumberFormatException; neither is
    	 * caught here.
    	 */
    	public MCBeacon (String minorMajor, JSONObject jsonObject) {
    		String[] minorAndMajor = minorMajor.split("-");
    		this.minor = Integer.valueOf(minorAndMajor[0]);
    		this.major = Integer.valueOf(minorAndMajor[1]);
    		try {
				this.ID = jsonObject.getInt("id");
				this.typeID = jsonObject.getInt("typeId");
				JSONObject msgJSON = jsonObject.optJSONObject("message");
				if(msgJSON != null) {
					this.message = resolveMessage(msgJSON);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	// prefers the loyalty message, falls back on the promo message
    	private String resolveMessage(JSONObject message) throws JSONException {
    		String loyalty = message.optString("loyalty");
    		String promo = message.optString("promo");
    		// A present non-null "loyalty" wins even when it is an empty string; otherwise "promo"
    		// is used, and optString gives "" when promo is missing.
    		if(!message.isNull("loyalty")) {
    			return loyalty;
    		} else {
    			return promo;
    		}    		
    	}
    	
    	/**
    	 * Beacons with a message, security beacons and location beacons are monitored.
    	 */
    	public boolean needsMonitor() {
    		// Any beacon with a message is monitored whatever its type; promo beacons without a
    		// message are not.
    		return this.message != null || this.typeID == TYPE_SECURITY || this.typeID == TYPE_LOCATION;
    	}
    	
    	public int getMinor() {
    		return this.minor;
    	}
    	
    	public int getMajor() {
    		return this.major;
    	}
    	
    	public String getMessage() {
    		return this.message;
    	}
    	
    	public int getTypeID() {
    		return this.typeID;
    	}
    			
    	public int getID() {
    		return this.ID;
    	}
    	
    	@Override
    	public String toString() {
    		return "MCBeacon{id:"+this.ID
    				+", typeID:"+this.typeID
    				+", message:"+this.message
    				+", minor:"+this.minor
    				+", major:"+this.major
    				+"}";
    	}
    	
    }

}
