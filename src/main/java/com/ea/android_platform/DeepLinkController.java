/*
 * An activity launched for a link URI that turns the URI's query parameters into a JSON object and
 * sends it to the Unity method mapped to the URI's host, then finishes at once. Static
 * registration methods supply the accepted schemes, the host-to-method map and the target object.
 * A link is forwarded only when its scheme is registered, its host is mapped and an object name is
 * set.
 */
package com.ea.android_platform;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class DeepLinkController extends Activity 
{
	/**
	 * Static, so registrations made before the activity is launched are visible to it; created
	 * lazily on first registration.
	 */
	static ArrayList<String> schemeList;
	static HashMap<String, String>    functionNameMap;
	static String objectName;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        Uri data = this.getIntent().getData();
        String host = data.getHost();
        String scheme = data.getScheme();

        if (schemeList != null && schemeList.contains(scheme)) 
        {
        	if (functionNameMap != null &&
        		functionNameMap.containsKey(host) &&
        		objectName != null)
        	{
        		Set<String> names = data.getQueryParameterNames();
        		Map<String, String> map = new HashMap<String, String>();
        		
        		for (String n : names)
        		{
        			// Only the first value of a repeated parameter is kept; for example,
        			// "?id=7&tag=a" becomes {"id":"7","tag":"a"}.
        			map.put(n, data.getQueryParameter(n));
        		}

        		JSONObject json_map = new JSONObject(map);
        		UnityPlayer.UnitySendMessage(objectName, functionNameMap.get(host), json_map.toString());
        	}
        }
        // The activity finishes whether or not the link matched, so it never stays on screen.
        finish();
    }

	public static void RegisterDeepLinkScheme(String scheme)
	{
		if (schemeList == null)
		{
			schemeList = new ArrayList<String>();
		}
		// Duplicates are appended as well; they do not change the contains check.
		DeepLinkController.schemeList.add(scheme);
	}

    public static void RegisterDeepLinkCommand(String command, String callback)
    {
    	if (functionNameMap == null)
    	{
    		functionNameMap = new HashMap<String, String>();
    	}
    	// Registering the same command again replaces its callback.
    	functionNameMap.put(command, callback);
    }
    
    public static void RegisterDeepLinkObject(String object)
    {
    	DeepLinkController.objectName = object;
    }
}
