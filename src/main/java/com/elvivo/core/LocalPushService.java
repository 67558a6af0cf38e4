/*
 * Keeps a list of scheduled local notifications alive in a background service. An intent carries a
 * "size" count and "data0".."dataN" LocalPushData extras, which replace the list; overdue one-off
 * entries are dropped and overdue repeating ones are rolled forward. The list is then saved as
 * JSON to a file under external storage, or under the app's files dir. A polling thread wakes
 * every second, posts a notification for each due entry while the app is not in the foreground,
 * then advances or removes that entry and rewrites the file. With no intent, as on a sticky
 * restart, the list is reloaded from that file. On destroy the service restarts itself and
 * broadcasts a restart action, which the receiver registered in onCreate turns into a new
 * startService carrying the list reread from disk.
 */
package com.elvivo.core;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocalPushService extends Service {
	
	/**
	 * Current schedule; pushDataFlush replaces it while holding the service's lock, and TaskThread
	 * edits it in place under the same lock.
	 */
	private ArrayList<LocalPushData> mLocalPushDatas = new ArrayList<LocalPushData>();
	private TaskThread mPushThread = null;
	/**
	 * Last intent handed to pushDataFlush, possibly null; onDestroy restarts the service with it.
	 */
	private Intent mSaveIntent = null;
	private boolean mIsRunning = false;
	
	public class ServiceDestoryBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.i("Android ======>> onReceive ", intent.getAction());
			
			// Builds the same "size"/"dataN" intent that pushDataFlush reads, but from the saved
			// file rather than the broadcast's extras; with no file or an empty list, "size" is
			// absent, and getIntExtra's default of 0 gives pushDataFlush an empty list.
			if(intent.getAction().equals("Elvivo_Xiyou_RestartService")) {
				
				Intent pIntent = new Intent();
				
				// 重新从本地文件读取推送数据
				ArrayList<LocalPushData> sLocalPushDatas = readLocalList();
				if (sLocalPushDatas != null && sLocalPushDatas.size() > 0) {
					pIntent.putExtra("size", sLocalPushDatas.size());
					for (int i = 0; i < sLocalPushDatas.size(); ++i)
					{
						pIntent.putExtra(String.format("data%d", i),sLocalPushDatas.get(i));
					}				
				}
				
				pIntent.setClass(context, LocalPushService.class);
				context.startService(pIntent);
				
			}
			
		}
	}
	
	public static String getSDCardPath()
	{
		String sdcardPathDir = "";
		// Uses the mounted external storage root, otherwise the activity context's internal files
		// dir, so a Cocos2dxActivity context must exist in that case.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
		{
		  sdcardPathDir=  Environment.getExternalStorageDirectory().toString();
		}
		else
		{
			sdcardPathDir = Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath();
		}
		
		return sdcardPathDir;
	}
	
	public void createLocalNotification(String tickerString,String titleString)
	{
		Context context = getApplicationContext();
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification();
		
		Resources resources = getResources(); 
		
		// Icon and callback activity are looked up by resource name at run time; a missing icon
		// only logs, and a missing name falls back to the fixed class name.
		int iconID = resources.getIdentifier("icon", "drawable", getPackageName());
		if (iconID > 0) {
			
			notification.icon = iconID;
			
		} else {
			
			Log.i("com.elvivo.xiyou", "建立推送的时候，找不到图标资源");
		}
		
		int callbackActivityID = resources.getIdentifier("call_back_activity", "string", getPackageName());
		String callbackActivity = "com.elvivo.xiyou.Xiyou";
		if (callbackActivityID > 0) {
			
			callbackActivity = resources.getString(callbackActivityID);
			
		} else {
			
			Log.i("com.elvivo.xiyou", "找不到点击推送图标回调的activity名称 ，请在string 资源中配置 call_back_activity ");
		}

		notification.tickerText = tickerString;
		notification.when = System.currentTimeMillis();
		notification.defaults |= Notification.DEFAULT_SOUND;

		// 点开后要显示的activity
		Intent notificationIntent = new Intent();
		notificationIntent.setClassName(context.getPackageName(), callbackActivity);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		
		// The notification's title is the app name and its text is tickerString.
		notification.setLatestEventInfo(context,context.getResources().getText(R.string.app_name).toString(),
				tickerString, pendingIntent);


		//FLAG_AUTO_CANCEL 点击后会消失
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		// id为0 为覆盖
		notificationManager.notify(0, notification);
	}

	   /**
	    * Adds whole periods until the time is strictly after curtime. For example, pushTime 1000
	    * with offset 86400 and curtime 200000 goes 87400, then 173800, then 260200, which is
	    * returned; a non-positive offset returns pushTime unchanged, so the loop cannot run
	    * forever.
	    */
	   public double getCycleTime(double mPushTime,double mPushtimeOffset, double curtime) {  
	        
		   if (mPushtimeOffset <= 0.0) {
			   return mPushTime;
		   }
		   
	        while(mPushTime <= curtime)  
	        {  
	        	mPushTime += mPushtimeOffset;
	        }  
	      
	        return mPushTime;
	   }
	   
	   /**
	    * True when any running process named after this package has foreground importance; a null
	    * process list counts as background.
	    */
	   public boolean isAppOnForeground(){  
		  
		   boolean res = false;
	       ActivityManager activityManager = (ActivityManager) getApplicationContext()  
	               .getSystemService(Context.ACTIVITY_SERVICE);  
	       String packageName = getApplicationContext().getPackageName();  
	       List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager  
	               .getRunningAppProcesses();  
	       if (appProcesses == null)  
	           return res;  
	       for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {  
	          
	           if (appProcess.processName.equals(packageName)  
	                   && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	               res = true;
	           }  
	       }  
	       return res;  
	   }  
	
	@Override
	public IBinder onBind(Intent intent) {
		
		Log.i("PushService", "LocalPushService onBind");
		// Binding runs the same flush as a start and returns null, so a bound client gets no
		// interface.
		pushDataFlush(intent);
		
		return null;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		Log.i("PushService", "LocalPushService onCreate");
		
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("Elvivo_Xiyou_RestartService");
		ServiceDestoryBroadCastReceiver mReceiver = new ServiceDestoryBroadCastReceiver();
		registerReceiver(mReceiver, mFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Only asks the old thread to stop; it exits after its current one-second sleep.
		if (mPushThread != null) {
			mPushThread.setRunningState(false);
		}
		
		// 强制复活 (a sticky restart has no intent; the broadcast below still carries the list)
		if (mSaveIntent != null) {
			startService(mSaveIntent);
		}
		Log.i("PushService", "push_service destroy");
		// The broadcast carries the in-memory list in the same extras format.
		sendRestartBC();
		
	}

	@Override
	public void onStart(Intent intent, int startId) {
		
		Log.i("PushService", "LocalPushService onStart");
		pushDataFlush(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.i("PushService", "LocalPushService onStartCommand");
		pushDataFlush(intent);
		// With START_STICKY the system may recreate the service with a null intent, which
		// pushDataFlush handles by reading the file.
		return Service.START_STICKY;
	}
	
	public synchronized void pushDataFlush(Intent intent){
	
		// Stored even when null.
		mSaveIntent = intent;
		
		if(intent != null){
			
			mLocalPushDatas = new ArrayList<LocalPushData>();
			
			int sz = intent.getIntExtra("size", 0);
			
			Log.i(" size ===> ", String.format("size:%d", sz));
			
			// 把所有的推送存起来
			for(int i =0 ; i < sz ; i++){
				
				LocalPushData _data = intent.getParcelableExtra(String.format("data%d",i));
				Log.i(" pushDataFlush  data =  ", String.valueOf(_data));
				if(_data != null){
					
					// Times are seconds since the epoch as doubles, matching mPushTime.
					double curentTime = System.currentTimeMillis() / 1000.0;
					boolean shouldAdd = true;
					
					// 已过期的推送：重复的顺延到下一个周期，一次性的丢弃
					if (_data.mPushTime <= curentTime) 
					{
						if (_data.mRepeatType == 1) {
							
							_data.mPushTime = getCycleTime(_data.mPushTime, 24*60*60, curentTime);
							
						} else if (_data.mRepeatType == 2) {
							
							_data.mPushTime = getCycleTime(_data.mPushTime, 7*24*60*60, curentTime);
							
						} else {
							
							shouldAdd = false;
						}
						
					}
					
					if (shouldAdd) {
						
						mLocalPushDatas.add(_data);
					}
					
				}
				
			}
			
			// After an intent, the file always mirrors the filtered list.
			storeList(mLocalPushDatas);
			
		}else {
			
			// 从本地文件恢复推送数据
			ArrayList<LocalPushData> sLocalPushDatas = readLocalList();
			if (sLocalPushDatas != null && sLocalPushDatas.size() > 0) {

				// An empty or unreadable file leaves the current list as it is.
				mLocalPushDatas = sLocalPushDatas;
			}
			
		}

		// ---> 开启轮询线程
		startPushThread();
		
	}
	
	public ArrayList<LocalPushData>  readLocalList(){
		
		try{
			
			ArrayList<LocalPushData> msgdata = null;
			String sdcardPathDir = getSDCardPath();
			
	        String filePath = sdcardPathDir;
	        
	        // Joins the directory and the file name with one separator whether or not the path
	        // already ends in one.
	        if(!filePath.endsWith("/") && !filePath.endsWith("\\"))
	        {
	        	filePath += "/xiyoupmsg.dat";
	        }else {
	        	
	        	filePath += "xiyoupmsg.dat";
	        }
	        
			File dataFile = new File(filePath);  
			
	        // A missing parent directory is created, and there is then nothing to read.
	        if(!dataFile.getParentFile().exists())  
	        {  
	        	dataFile.getParentFile().mkdirs();  
	        	return null;
	        }
			
	        if(!dataFile.exists())  
			{
	        	return null;
			}
			
	        StringBuilder sBuilder = new StringBuilder();
			
			FileInputStream fInputStream = new FileInputStream(dataFile.toString());
			
			InputStreamReader isr = new InputStreamReader(fInputStream);
			BufferedReader br = new BufferedReader(isr);
			
	        char[] buf = new char[1024];
	        int len = 0;
	        
	        while ((len = isr.read(buf)) > 0) {
	            sBuilder.append(new String(buf, 0, len));
	        }
	        
	        String jsonString = sBuilder.toString();
	        br.close();
			isr.close();
			fInputStream.close();
	        
	        // Expects a JSON array of objects with the four keys storeList writes; a missing key
	        // or bad JSON throws, and the catch below makes the whole read return null.
	        JSONArray pushMsgs = new JSONArray(jsonString);
	        msgdata = new ArrayList<LocalPushData>();
	        for (int i = 0; i < pushMsgs.length(); i++) {

				JSONObject data = pushMsgs.getJSONObject(i);
				if (data == null) {
					
					continue;
				}
				
				String nameString = data.getString("mNameString");
				String msgString = data.getString("mMsgString");
				double pushTime = data.getDouble("mPushTime");
				int repeat = data.getInt("mRepeatType");
				
				if (nameString == null || msgString == null) {
					
					continue;
				}
				
				LocalPushData pushData = 
						new LocalPushData(nameString, msgString, repeat, pushTime);
				msgdata.add(pushData);
	        }
			
	        
	        return msgdata;
	        
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void sendRestartBC()
	{
		Intent restartService = new Intent();
		restartService.setAction("Elvivo_Xiyou_RestartService");
		
		// Uses the same "size"/"dataN" layout that pushDataFlush reads.
		restartService.putExtra("size", mLocalPushDatas.size());
		for(int i = 0 ; i < mLocalPushDatas.size() ; i ++ ){
			
			restartService.putExtra(String.format("data%d",i),mLocalPushDatas.get(i));
		}
		
		sendBroadcast(restartService);
	}
	
	public void startPushThread()
	{
		// The previous thread is signalled and the list saved before the new thread starts at
		// once.
		if (mPushThread != null) {
			
			mIsRunning = false;
			mPushThread.setRunningState(false);
			
			if (mLocalPushDatas != null && mLocalPushDatas.size() > 0) {
				
				storeList(mLocalPushDatas);
			}
		}
		
		mIsRunning = true;
		mPushThread = new TaskThread();
		mPushThread.start();

	}
	
	/**
	 * Overwrites the file with the list as a JSON array; a null list is ignored, and write errors
	 * are only printed.
	 */
	public void storeList(ArrayList<LocalPushData> listData){
		
		if (listData == null) {
			
			return ;
		}
		
		try{
			
			String sdcardPathDir = getSDCardPath();
	        
	        String filePath = sdcardPathDir;
	        
	        if(!filePath.endsWith("/") && !filePath.endsWith("\\"))
	        {
	        	filePath += "/xiyoupmsg.dat";
	        }else {
	        	
	        	filePath += "xiyoupmsg.dat";
	        }
	        
	        File dataFile = new File(filePath);  
	        
	       if(!dataFile.getParentFile().exists())  
	       {
	    	   dataFile.getParentFile().mkdirs();  
	       }
	       
	       if(!dataFile.exists())  
	       {
	    	   dataFile.createNewFile();
			}
	       
	       JSONArray jsonArray = new JSONArray();
	       
		   for (int i = 0 ; i<listData.size(); i++)
		   {
			   JSONObject jsonObject = new JSONObject();
			   jsonObject.putOpt("mNameString", listData.get(i).mNameString);
			   jsonObject.putOpt("mMsgString", listData.get(i).mMsgString);
			   jsonObject.putOpt("mPushTime", listData.get(i).mPushTime);
			   jsonObject.putOpt("mRepeatType", listData.get(i).mRepeatType);
			   jsonArray.put(jsonObject);
		   }
		   
	       String jsonString = jsonArray.toString();
	       if(jsonString != null)
	       {
	    	   FileOutputStream foutStream = new FileOutputStream(dataFile.getAbsolutePath());
	    	   foutStream.write(jsonString.getBytes());
	    	   foutStream.flush();
	    	   foutStream.close();
	       }
	        
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class TaskThread extends Thread  {
        /**
         * Volatile, so a flag cleared from another thread is seen by the loop.
         */
        private volatile boolean isrunning = false;
        public TaskThread()  {
            isrunning = true;
        }

        public void setRunningState(boolean running) {
        	
           this.isrunning = running;
           
        }
        
        @Override
        public synchronized void start() {
            super.start();
        }
        
        @Deprecated
        public void destroy() {
            super.destroy();
        }
        
        @Override
        public void run() {
        	
            super.run();
            
            // The flag is checked only between the one-second sleeps.
            while (isrunning) { 
            	
                try {
                   
                	Thread.sleep(1000);
                	
                	if (mLocalPushDatas == null) {
                		
                		Thread.sleep(10000);
                		continue;
                	}
                	
                	// Locking the service keeps pushDataFlush from swapping the list during a
                	// scan.
                	synchronized (LocalPushService.this) {
                	double curentTime = System.currentTimeMillis() / 1000.0;
                	
                	// Counts the entries removed in this pass, so i - offsetIndex is the real
                	// index. For example, in [A once-only and due, B], i=0 removes A and
                	// offsetIndex becomes 1, then i=1 gives _j=0, which is B.
                	int offsetIndex = 0;
                	for (int i = 0; i - offsetIndex < mLocalPushDatas.size(); i++) {
                		
                		int _j = i - offsetIndex;//确保当前的索引和真实的索引一致
                		
                		LocalPushData data= mLocalPushDatas.get(_j);
                		if (data == null) {
                			
                			continue;
                		}
                		
                		if (data.mPushTime <= curentTime) {
                			
                			// In the foreground no notification is posted, but the entry is still
                			// advanced or removed.
                			boolean forground = isAppOnForeground();
                			
                			if (!forground) {
                				
                				// 本地数据推送
                				createLocalNotification(data.mMsgString, data.mNameString);
                			}
                			
                			// 处理定时推送任务
    						if (data.mRepeatType == 1) {
    							
    							data.mPushTime = data.mPushTime + 24*60*60;
    							
    						} else if (data.mRepeatType == 2) {
    							
    							data.mPushTime = data.mPushTime + 7*24*60*60;
    							
    						} else {
    							
    							mLocalPushDatas.remove(_j);
    							offsetIndex++;
    						}
                			
                			// 修改时间后进行保存
                			storeList(mLocalPushDatas);
                		}
                		
					}
                	}
                	
                } catch (InterruptedException e) {
                	
                	e.printStackTrace();
                	
                	// An interrupt ends the thread.
                	break;
                }
            }
        }
    }

}
