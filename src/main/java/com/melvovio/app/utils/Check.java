/*
 * Small static checks used across the app. They cover network state, whether a text parses as a
 * number, whether a permission is declared in the manifest, and the tablet resource flag. Others
 * read the database to decide whether a launcher shows its settings, or test whether a class is
 * one of the launcher screens.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.launcher.LauncherList;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

public class Check {
	public static boolean isConnectedToInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// A connection that is still being set up also counts as connected.
			if (ni != null && ni.isConnectedOrConnecting())
				return true;
		}
		return false;
	}

	/**
	 * Uses Double.parseDouble, so forms such as "1e3", "NaN" and "Infinity" count as numbers. The
	 * value must not be null.
	 */
	public static boolean isNumeric(String value) {
		boolean isNumber;

		try {
			Double.parseDouble(value);
			isNumber = true;
		} catch (NumberFormatException nfe) {
			isNumber = false;
		}

		return isNumber;
	}

	public static boolean inflateView(View v) {
		return (v == null || v.getParent() == null || v.getParent().getClass() != ViewGroup.class);
	}
	
	/**
    * Checks whether a permission is declared in the AndroidManifest.
    * 
    * @param context the context
    * @param permissionName the permission name, like "android.permission.INTERNET"
    * @return whether the permission has been declared in AndroidManifest.
    */
    public static boolean hasPermissionInManifest(Context context, String permissionName){
        boolean found = false;
        String packageName = context.getPackageName();
        try {
            // Get permissions
            PackageInfo packageInfo = context
                            .getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            
            // requestedPermissions is null when the app requests none; a missing package also
            // yields false.
            String[] declaredPermissions = packageInfo.requestedPermissions;
            if (declaredPermissions != null && declaredPermissions.length > 0){
                for (String p : declaredPermissions){
                    if (p.equals(permissionName)){
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {      
        }
        return found;
    }
    
    public static boolean useTabletSplash(Context c) {
    	Resources r = c.getResources();
    	
    	boolean useTabletSplash = false;
    	
    	if (r != null)
    		useTabletSplash = r.getBoolean(R.bool.tablet);
    	
    	return useTabletSplash;
    }
    
    
    /**
     * True when app and event languages together number more than one, for example one app
     * language plus one event language, or when a module type 49 launcher exists.
     */
    public static boolean showSettingsOnLauncher(String eventid) {
    	return 
    			(DB.getSize("languages") + DB.getSize("eventlanguages", "eventid", eventid)) > 1 || 
    			DB.getSize("launchers", "moduletypeid", "49") > 0;
	}
    
    public static boolean isLauncher(String s) {
    	// Matches on fully qualified class names. This list includes GridLauncherFragment but not
    	// LauncherDrawer, the reverse of isLauncherClassWithAds.
    	return	s.equals("com.melvovio.app.modules.launcher.Launcher")						||
				s.equals("com.melvovio.app.modules.launcher.LauncherList")					||
				s.equals("com.melvovio.app.modules.launcher.TileLauncher")					||
				s.equals("com.melvovio.app.modules.launcher.GridLauncherFragment");
    }
    
    public static boolean isLauncherClassWithAds(Class c) {
    	return c == Launcher.class || c == TileLauncher.class
				|| c == LauncherList.class || c == LauncherDrawer.class;
    }
}
