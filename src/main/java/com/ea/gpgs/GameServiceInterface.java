/*
 * A connect request plus hooks called when a service activity starts or closes, with a state or
 * result codes.
 */
package com.ea.gpgs;

import android.app.Activity;

public interface GameServiceInterface {

	public void Connect();

	public void OnServiceActivityClosed(String state);
	public void OnActivityStarted(Activity activity, int requestCode);
	
	public void OnServiceActivityClosed(int theRequestCode, int theReturnCode);

}
