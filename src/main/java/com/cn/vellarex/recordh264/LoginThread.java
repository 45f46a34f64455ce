/*
 * Performs one login off the main thread. It checks the network, stores the credentials in the
 * static CONSTANTS fields, calls HandlerNet.login, and posts 1 and then 2 (success), 3 (no
 * network) or 4 (failed) to the caller's handler. Failures and cancels clear CONSTANTS.run_id.
 */
package com.cn.vellarex.recordh264;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cn.vellarex.recordh264.net.HandlerNet;

public class LoginThread extends Thread{
	private String user;
	
	private String passwd;
	
	private String server;
	
	private String database;
	
	private Handler handler;
	
	private Context context;
	private boolean isCancel=false;
	public LoginThread(Context context,Handler handler,String user,String passwd,String server,String database){
		this.context=context;
		this.user=user;
		this.passwd=passwd;
		this.server=server;
		this.database=database;
		this.handler=handler;
		
	}
	public void run(){
		Looper.prepare();
		handler.sendEmptyMessage(1);	
		if(HandlerNet.CheckNet(context)){
			CONSTANTS.user=user;
			CONSTANTS.passwd=passwd;
			CONSTANTS.database=database;
			CONSTANTS.server=server;
			// The cancel flag is read both before and after login, so a cancel at either point
			// drops the result message and returns before Looper.loop.
			if(!isCancel&&HandlerNet.login(context)){	
				if(isCancel){
					CONSTANTS.run_id="";
					return;
				}else{
					handler.sendEmptyMessage(2);
				}
			}else{
				CONSTANTS.run_id="";
				if(isCancel){
					return;
				}
				handler.sendEmptyMessage(4);
			}	
		}else{
			CONSTANTS.run_id="";
			handler.sendEmptyMessage(3);
		}	
		Looper.loop();
	}
	public boolean isCancel() {
		return isCancel;
	}
	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}
	
}
