/*
 * Connects a Cocos2d-x Lua game to Android services through static entry points that forward to
 * one lazily created SYNative instance, which holds the activity passed to init. Results go back
 * either as strings returned at once or as Lua callbacks posted to the GL thread, and
 * callbackLuaFuncNRelease also frees the function handle after its single use. Local notifications
 * are kept in a list keyed by name, and adding, replacing or deleting one entry resends the whole
 * list to LocalPushService. Movie playback inflates an overlay on the UI thread, creates a
 * MediaPlayer once its surface exists, and tears everything down on completion, tap or error,
 * reporting through the stored Lua callback. init must run before any method that touches the
 * activity.
 */
package com.elvivo.core;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class SYNative {

	/**
	 * Set by init and cleared by Clean; almost every instance method dereferences it without a
	 * check.
	 */
	private  Cocos2dxActivity mContext = null ;
	
	/**
	 * Lua function id that ReceiveMemoryWarning calls; it is never released, so the same callback
	 * fires on every warning.
	 */
	private int mMemoryWarningFuncId = 0;
	/**
	 * Lua function id for keyboard state; 0 or below means no listener is registered.
	 */
	private int m_keyboardstateFunId = 0;
	
	private List<LocalPushData> mLocalPushDatas = new ArrayList<LocalPushData>();
	
	
	private MediaPlayer m_mp;
	
	private SurfaceView m_sv;
	private TextView m_tvstop;
	private View MovieLayout;
	/**
	 * Message code that mhandler treats as the timeout for hiding the stop label.
	 */
	public static final int BUTTONTIMEUP = 10000;
	private boolean isplaying = false;
	private boolean cancount = true;
	/**
	 * Lua function id to report the movie result to; only values above 0 are called, and it is
	 * released after one use.
	 */
	private int mvCompleteCallBack = 0;
	private String mvPath;
	/**
	 * 0 makes taps on the movie do nothing; any other value lets a tap end playback.
	 */
	private int mvCanJump = 1;
	/**
	 * -1 means there is no position to resume. A new movie clears it; otherwise it is consumed and
	 * reset in onPrepared, and only when it is above 0.
	 */
	public static int pausePoint = -1;
	public Handler mhandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.i("===========>>> handleMessage ", "***** " + msg.what );
			// The label is hidden only while a movie is playing, and cancount is re-enabled at the
			// same time.
			if (BUTTONTIMEUP == msg.what)
			{
				Log.i("===========>>> handleMessage ", "***** " + (m_tvstop != null) +" " + isplaying );
				
				if (m_tvstop != null  && isplaying) {
					m_tvstop.setVisibility(View.GONE);
					cancount = true;
				}
			}
			
		}
		
	};
	
	
	public BroadcastReceiver m_br = new  BroadcastReceiver (){

		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
		
	};
	
	/**
	 * Lazily creates the single instance; after Clean the next call builds a new one, which has no
	 * activity until init runs again.
	 */
	public static SYNative getInstance() {
		if (s_Instance == null) {
			s_Instance = new SYNative();
		}
		return s_Instance;
	}
	
	private static SYNative s_Instance = null;
	
	public static String  playMovie(String path,int callback,int mvCanJump)
	{
		SYNative inst = SYNative.getInstance() ;
		return inst.playMovie_(path,callback,mvCanJump);
	}
	public static String getMemoryInfo()
	{
		// Returns "total,available,process" in megabytes with two decimals; Locale.US forces a '.'
		// decimal separator so the Lua side can parse it.
		ActivityManager activityManager = (ActivityManager) getInstance().getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        
        long freeMemory = memoryInfo.availMem;

        //程序的虚拟内存大小。
        int memoryClass = activityManager.getMemoryClass();
        
        //当前进程内存信息
        Debug.MemoryInfo pidMemoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(pidMemoryInfo);
        
        int totalPss = pidMemoryInfo.getTotalPss();
        
        String memInfos = String.format
        		( Locale.US, "%.2f,%.2f,%.2f",(double) getInstance().getTotalMemory() / 1048576,(double)freeMemory / 1048576,(double)totalPss / 1024 ); 
        
        return memInfos;
	}
	public static String exitGame()
	{
		
		
		// System.exit ends the process right after the activity is asked to finish.
		getInstance().mContext.finish(); 
		System.exit(0);
		return "1";
	}
	public static String getDeviceName()
	{
		//获得当前手机的型号
		return Build.MODEL;
	}
	public static String getLocation() {
		
		return "0";
	}
	

	public long  getTotalMemory() { 
	    String memInfoPath = "/proc/meminfo";// 系统内存信息文件 
	    String firstLine; 
	    long initial_memory = 0; 

	    try { 
	        FileReader fileReader = new FileReader(memInfoPath); 
	        BufferedReader bufferedReader = new BufferedReader( 
	                fileReader, 8192); 
	        firstLine = bufferedReader.readLine();// 读取meminfo第一行，系统总内存大小 

	        // 获得系统总内存，单位：KB
	         String memory = "";
	         // Keeps every digit in the first line, so "MemTotal:  3891204 kB" becomes "3891204",
	         // then times 1024 gives bytes.
	         for (int i = 0; i < firstLine.length(); i++) {
	        	 char value = firstLine.charAt(i);
	        	 if(value >= '0' && value <= '9') {	        		
	        		 memory += value;
	        	 }
	         }
	        initial_memory = Integer.valueOf(memory) * 1024L;
	        bufferedReader.close(); 

	    } catch (IOException e) { 
	    } 
	    // Stays 0 when the file cannot be read.
	    return initial_memory;
	} 	

	// 注册了软键盘 监听
	public static String initKeyBoardCallBack(int k_id)
	{
		Log.i("注册了软键盘 监听 ", "  注册了软键盘 监听   " + k_id );
		getInstance()._initKeyBoardCallBack(k_id);
		return "1";
	}
	public static  void KeyBoardStateChange(int k_s)
	{
		getInstance()._KeyBoardStateChange(k_s);
	}
	
	//软键盘回调结果
	public void _KeyBoardStateChange(final int k_state) {
		
		Log.i("===============>>>> ", k_state + "AAAAAAAAAAAAAAAAAA " + m_keyboardstateFunId);
		if (m_keyboardstateFunId > 0) {		
			mContext.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					// The result is a Lua chunk such as " return { k_s = 1 }"; the id is not
					// released, so later state changes reach the same function.
					final String resultstr = String.format(" return { k_s = %d }", k_state);					
					Log.i("============>>>> resultstr ",resultstr);
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
							m_keyboardstateFunId, resultstr);
				}				
			});
			
		} else {
			Log.e("初始化设置错误", " 没有设置 软键盘状态监听 回调的 函数 ！！！");
		}
	}
	
	//初始化软键盘 回调函数
	public void _initKeyBoardCallBack(int k_i)
	{
		
		this.m_keyboardstateFunId = k_i ;
	}
	
	public static String getBatteryInfo()
	{
		SYNative inst = SYNative.getInstance() ;
		return inst.getBatteryInfo_();
	}

	public static String  getAppChannelInfo(String key, String _default)
	{
		SYNative inst = SYNative.getInstance() ;
		return inst.getAppChannelInfo_(key,_default);
	}
	public static String canPlayCG()
	{
		Log.i("===========>>> canPlayCG ", "***** " );
		return "1";
	}
	public static String  startListenMemoryWarning(int k_i)
	{
		SYNative inst = SYNative.getInstance() ;
		inst.setMemoryWarningFuncId(k_i);
		return "1";
	}
	public static String getPasteboardText(int maxlength, int callback)
	{
		Log.i("************>>>>  getPasteboardText ", maxlength +"" );
		return SYNative.getInstance().getPasteboardText_(maxlength,callback);
	}
	public static String createSettingNotification(String str)
	{
		SYNative inst = SYNative.getInstance() ;
		inst.createSettingNotification_(str);
		return "OK";
	}
	public static void createLocalNotificationInCollection(String k_c)
	{
		Log.i(" Android ==== >>>  createLocalNotificationInCollection  ", k_c );
		SYNative inst = SYNative.getInstance() ;
		inst.createLocalNotificationInCollection_(k_c);
	}
	public static String createLocalNotification(String name, String msg,
												 int k_flag, float pushTime)
	{
		SYNative inst = SYNative.getInstance() ;
		inst.createLocalNotification_(name,msg,k_flag,pushTime);
		return "1";
	}
	public static  long paserTime(String k_s,long k_temp)
	{
		Log.i("  paserTime ==== ",k_s) ;
		// Integer.valueOf runs first, so a value outside int range throws and k_temp is returned
		// unchanged; " 60 " gives 60, "abc" gives the default.
		if (k_s != null)
		{
			k_s = k_s.trim();

			try
			{
				int intValue = Integer.valueOf(k_s);
				Log.i("  paserTime ==== ", "" +  intValue);
				k_temp = Long.parseLong(k_s);

			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return k_temp ;			
	}
	public static String deleteLocalNotification(String name)
	{
		SYNative inst = SYNative.getInstance() ;
		inst.deleteLocalNotification_(name);
		return "1";
	}
	
	public void  Clean()
	{
		// After this updateNotification returns early, and the static instance is dropped so
		// getInstance makes a fresh one.
		mLocalPushDatas= null;
		mContext = null;


		if (s_Instance != null)
			s_Instance = null;
	}
	public void	ReceiveMemoryWarning()
	{
		callbackLuaFunc(mMemoryWarningFuncId, "");
	}
	public  void init(Cocos2dxActivity context){
		mContext = context;
		
	}
	
	public  void updateNotification(){
		
		if (mContext == null || mLocalPushDatas == null)
			return;

		// The service reads "size" and then "data0" up to "data(size-1)"; two entries give size=2,
		// data0 and data1.
		Intent i = new Intent();
		
		i.putExtra("size", mLocalPushDatas.size());
		
		for ( int ii = 0; ii < mLocalPushDatas.size(); ii++) {
			
			i.putExtra(String.format("data%d",ii) , mLocalPushDatas.get(ii));
		}

		i.setClass(mContext, LocalPushService.class);
		
		mContext.startService(i);
    }


	/**
	 * Runs the Lua function on the GL thread and keeps its handle, so it can be called again.
	 */
	public void callbackLuaFunc(final int luaFunctionId,final String strResult){
		
		mContext.runOnGLThread(new Runnable() {

			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, strResult);	
			}
		});
	}
	/**
	 * For one-shot callbacks: the handle is released right after the call, so the same id must not
	 * be used again.
	 */
	public void callbackLuaFuncNRelease(final int luaFunctionId,final String strResult){
		mContext.runOnGLThread(new Runnable() {

			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, strResult);	
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);	
			}
		});
	}	
	
	public void createLocalNotificationInCollection_(String str) {
		// "nil" is screened out as well as blank input, which leaves the current list untouched.
		if( str == null ||"".equals(str.trim())|| "nil".equals(str.trim()))
				return;

		// The list is replaced before parsing, so earlier entries are dropped even if no new entry
		// turns out valid.
		mLocalPushDatas = new ArrayList<LocalPushData>();
		String[] msgs = str.split("###");
		
		if (msgs != null && msgs.length > 0) {
			for (int ii = 0; ii < msgs.length; ii++) {
				String s = msgs[ii];
				if (s == null || "".equals(s.trim()))
					continue;
				// Each entry has the form name:::message:::repeatType:::pushTime; entries without
				// exactly four fields, or whose pushTime parses to 0 or below, are skipped.
				String[] msg = s.split(":::");
				if (msg != null && msg.length == 4) {
					String name = msg[0];
					String msgt = msg[1];
					long  repeatType  = paserTime(msg[2],0) ;
					long pushTime = paserTime(msg[3],0) ;

					if (pushTime > 0) {
						long now = System.currentTimeMillis();
						// Turns milliseconds into seconds; the value feeds only the log line
						// below.
						now /= 1000.0;

						Log.i(" Android ===== >> msg p2  " + ii ,
								name + "--" + repeatType + "   " + pushTime + "  " + now + "  " + (pushTime - now));

						createLocalNotification_(name, msgt, (int) repeatType,
								pushTime);
					}
				}
			}
		}
	}
	
	
	public void createLocalNotification_(String str, String msg, int k_flag,
			double pushTime) {

		LocalPushData lData = new LocalPushData(str, msg , k_flag, pushTime);
		int index = -1;
		for (int i = 0; i < mLocalPushDatas.size(); i++) {
			LocalPushData data = mLocalPushDatas.get(i);
			Log.i("SYNative",String.format("data_name=%s, name=%s  time = %s", data.mNameString, str,String.valueOf(lData.mPushTime) ));
			// Names are the key: a second entry with the same name replaces the first in place,
			// keeping its position in the list.
			if (str.equals(data.mNameString)) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			mLocalPushDatas.add(lData);
		} else {
			mLocalPushDatas.set(index, lData);
		}
		updateNotification();
	}
	public void createSettingNotification_(String str) {
		
		if( str == null ||"".equals(str.trim())){
			return;
		}			
		String[] strings = str.split(",");
	}
	public void deleteLocalNotification_(String str) {
        // Only the first entry with a matching name is removed; TextUtils.equals also matches two
        // null names, and the list is resent even when nothing matched.
        for (int i = 0; i < mLocalPushDatas.size(); i++) {
            LocalPushData data = mLocalPushDatas.get(i);
            if (TextUtils.equals(data.mNameString, str)) {
                mLocalPushDatas.remove(i);
                break;
            }
        }
        updateNotification();
    }
	public String getAppChannelInfo_(String key,String Default)
	{		
		String value = Default;
		try {
			PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			// versionCode and versionName come from the package info; a null versionName falls
			// through to the meta-data lookup below.
			if("versionCode".equals(key)){
				 value = String.valueOf(pinfo.versionCode);
				 
				 if(value != null){
					 return value;
				 }
			}else if("versionName".equals(key)){
				 value = pinfo.versionName;				 
				 if(value != null)
					 return value;
			}	
			
			Log.i("getAppChannelInfo_     ", key);
			 ApplicationInfo appInfo = mContext.getPackageManager().
					 				   getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			 // Other keys are read from the manifest meta-data; a missing package or absent
			 // metaData throws and ends in the catch, giving Default.
			 Object tempValue = appInfo.metaData.get(key);
			 
			 if(tempValue == null){
				 value = Default;
			 }else {
				 // Non-string meta-data such as an integer 5 comes back as "5".
				 value = String.valueOf(tempValue);
			 }
		} catch (Exception e) {
			e.printStackTrace();
			value = Default;
		}
		
		return value;
	}
	public String getBatteryInfo_() {
		
		// A null receiver only returns the last sticky battery broadcast and does not register
		// anything.
		Intent batteryInfo = mContext.getApplicationContext().registerReceiver
													(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int batterLevel = batteryInfo.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int batteryState = batteryInfo.getIntExtra(BatteryManager.EXTRA_STATUS, 0);		
		int Battery_Status = 0;
		
		// Status codes: 2 charging below 100, 1 not charging, 3 full, 0 otherwise, which includes
		// discharging and charging at 100; level 80 while charging gives "80,2".
		if(batteryState == BatteryManager.BATTERY_STATUS_CHARGING && batterLevel < 100 ){
			Battery_Status = 2;
		}else if(batteryState == BatteryManager.BATTERY_STATUS_NOT_CHARGING){
			Battery_Status = 1;
		}else if(batteryState == BatteryManager.BATTERY_STATUS_FULL){
			Battery_Status = 3;
		}
		
		return String.format("%d,%d", batterLevel,Battery_Status);
	}
	
	public void resumeMedia()
	{
		Log.i("=========>>>>>> resumeMedia ", (m_mp == null)  + "   " + pausePoint);
		// pausePoint is 0 or more only after pauseMedia ran with a live player.
		if (m_mp != null && pausePoint >= 0) {
			m_mp.start();
			
		}
		 
	}
	
	public void pauseMedia()
	{
		Log.i("=========>>>>>> pauseMedia ", (m_mp == null) +"   " + pausePoint);

		if (m_mp != null) {
			m_mp.pause();
			// Rewinds 1.5 seconds so the viewer sees context on resume; position 4000 gives 2500,
			// position 1000 is clamped to 0.
			pausePoint = m_mp.getCurrentPosition() - 1500;
			
			if (pausePoint < 0)
				pausePoint = 0;
			Log.i("=========>>>>>> pauseMedia  2", (m_mp == null )+ "   " + pausePoint);
			
		}else {
			// -1 tells resumeMedia and onPrepared that nothing is to be resumed.
			pausePoint = -1;
		}
		 
	}
	public Cocos2dxActivity getContext()
	{
		return mContext;
	}
	public MediaPlayer getCGMediaPlay()
	{
		return m_mp;
	}
	public void mvCallback(boolean suc)
	{
		Log.i("*********************** 2 mvCompleteCallBack ", mvCompleteCallBack +"");

		if (mvCompleteCallBack > 0)
		{
			// The result is a Lua chunk evaluated by the callback; tapping to skip also reports
			// true.
			String str = " return { true }";
			if (!suc)
				str = " return { false }";
			callbackLuaFuncNRelease(mvCompleteCallBack,str);
		}
	}
	public String playMovie_(String path,int callback,int canJump)
	{
		
		// Calls while a movie is playing are ignored, yet "1" is still returned.
		if(!isplaying) {
			mvCanJump = canJump;
			mvCompleteCallBack = callback;
			mvPath = path;
			// A new movie drops any resume point left over from an earlier one.
			pausePoint = -1;
			cancount = true;
			
			mContext.runOnUiThread(new Runnable(){
	
				@Override
				public void run() {
					LayoutInflater inflater = getContext().getLayoutInflater();			
					MovieLayout = inflater.inflate(R.layout.movieplay, null) ;
					m_sv = (SurfaceView) MovieLayout.findViewById(R.id.mv_display);		
					SurfaceHolder sh = m_sv.getHolder();
					// svcb creates the player only once the surface exists, so the display holder
					// is valid when setDisplay runs.
					sh.addCallback(svcb);
					// 让视频画面显示在其他Surface之上
					m_sv.setZOrderMediaOverlay(true);
					m_sv.setFocusableInTouchMode(true);
					m_tvstop = (TextView) MovieLayout.findViewById(R.id.mv_stop);		
					m_sv.setKeepScreenOn(true);
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
		                    ViewGroup.LayoutParams.MATCH_PARENT);
					getContext().addContentView(MovieLayout, lp);

					// The stop label starts hidden; mhandler hides it again on its timeout.
					m_tvstop.setVisibility(View.GONE);
					m_tvstop.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Teardown order: release the player before removing its surface, then
							// report success and allow a new movie.
							if (m_mp != null) {
								m_mp.stop();
								m_mp.reset();
								m_mp.release();
								m_mp = null;
							}
							if (MovieLayout != null) {
								if (m_sv != null) {
									m_sv.setKeepScreenOn(false);
								}
								ViewParent p =  MovieLayout.getParent();
								if (p != null){
									((ViewGroup)p).removeView(MovieLayout);
								}
								MovieLayout = null;
								m_tvstop = null;
								m_sv = null;
							}
							mvCallback(true);
							isplaying = false;
						}		
					});
					
					m_sv.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Only ACTION_UP ends playback; returning true consumes every touch so
							// none reach the game beneath.
							switch (event.getAction()) {
							case MotionEvent.ACTION_UP:
								// 不允许跳过时忽略点击
								if (mvCanJump == 0)
									return true;


								if (m_mp != null) {
									m_mp.stop();
									m_mp.reset();
									m_mp.release();
									m_mp = null;
								}
								if (MovieLayout != null) {
									if (m_sv != null) {
										m_sv.setKeepScreenOn(false);
									}
									ViewParent p =  MovieLayout.getParent();
									if (p != null){
										((ViewGroup)p).removeView(MovieLayout);
									}
									MovieLayout = null;
									m_tvstop = null;
									m_sv = null;
								}
								mvCallback(true);
								isplaying = false;
								break;

							default:
								break;
							}
							
							return true;
						}
					});
				}
				
			});
			
			
		}
		return "1";
		
	}
	public SurfaceHolder.Callback svcb= new  SurfaceHolder.Callback(){

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			
			// Any earlier player is released so the new one is bound to the current surface
			// holder.
			if (m_mp != null) {
				m_mp.stop();
				m_mp.reset();
				m_mp.release();
				m_mp = null;
			}
			if (m_mp == null) {
				try {
					// mvPath is relative to the APK assets; openFd only works on assets stored
					// uncompressed.
					AssetFileDescriptor afd  = getContext().getAssets().openFd(mvPath);
					m_mp = new MediaPlayer();
					m_mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					m_mp.setDisplay(m_sv.getHolder());
					m_mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
					afd.close();
					m_mp.setOnPreparedListener(pl);
					m_mp.setOnCompletionListener(cl);
					m_mp.setLooping(false);
					// Preparation runs asynchronously; pl starts playback and cl handles the end.
					m_mp.prepareAsync();
					
				} catch (Exception e) 
				{
					e.printStackTrace();
					// Failure reports false and removes the overlay so the game is not left behind
					// an empty view.
					mvCallback(false);
					if (m_mp != null) {
						m_mp.stop();
						m_mp.reset();
						m_mp.release();
						m_mp = null;
					}
					if (MovieLayout != null) {
						if (m_sv != null) {
							m_sv.setKeepScreenOn(false);
						}
						ViewParent p = MovieLayout.getParent();
						if (p != null) {
							((ViewGroup) p).removeView(MovieLayout);
						}
						MovieLayout = null;
						m_tvstop = null;
					}
					isplaying = false;
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {


		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

		}		
	};
	
	public String getPasteboardText_(int maxlength,int cbfid)
	{
		mContext.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				Log.i("==========>>>> getPasteboardText_  ",  Build.VERSION.SDK_INT + "--" + maxlength);
				
				
				ClipboardManager cmb = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				Log.i("==========>>>> getPasteboardText_ 2 cc " , "" + "--" + maxlength);
				CharSequence data = cmb.getText(); 
				
				Log.i("==========>>>> getPasteboardText_ 33  ",  Build.VERSION.SDK_INT + "--" + maxlength);
				boolean hascall = false;
				if (data != null) {
					
					String nstr = data.toString() ;
					
					if (nstr != null && nstr.length() > maxlength) {
						nstr = nstr.substring(0,maxlength);
					}
					Log.i("==========>>>> getPasteboardText_ 44  ",  nstr);
					// Text of more than maxlength characters is cut, so maxlength 5 turns "hello
					// world" into "hello".
					if (cbfid > 0) {
						hascall = true;
						callbackLuaFuncNRelease(cbfid,nstr);
					}
				}

				
				// With no clipboard text or a non-positive id, the callback still gets "", so each
				// request ends with exactly one release call.
				if (!hascall) {
					callbackLuaFuncNRelease(cbfid,"");
				}

			}
		});

		// The text reaches Lua only through the callback; this return value is always empty.
		return "";
	}

	public void setMemoryWarningFuncId(int 	idx)
	{
		mMemoryWarningFuncId = idx;
	}
	
	public MediaPlayer.OnPreparedListener pl = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			
			Log.i("************>>>>  onPrepared ",  m_mp.isPlaying() + "onPrepared    " + m_mp.getCurrentPosition() + " --- " + pausePoint);
			
			// A player rebuilt after pauseMedia seeks to the saved point, and clearing it stops
			// later preparations from seeking again.
			if (pausePoint > 0) {
				m_mp.seekTo(pausePoint);
				pausePoint = -1;
			}
			m_mp.start();
			// isplaying becomes true only here, once playback has actually started.
			isplaying = true;
		}		
	};
	public  MediaPlayer.OnCompletionListener cl = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.i("************>>>>  onCompletion ",  "onCompletion");
			Log.i("************>>>>  Thread ID onCompletion ",  "  " + Thread.currentThread().getId());
			// Teardown is posted to the UI thread because the overlay views may only be changed
			// there.
			getContext().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if (m_mp != null) {
						m_mp.stop();
						m_mp.reset();
						m_mp.release();
						m_mp = null;
					}
					if (MovieLayout != null) {
						if (m_sv != null) {
							m_sv.setKeepScreenOn(false);
						}
						ViewParent p =  MovieLayout.getParent();
						if (p != null){
							((ViewGroup)p).removeView(MovieLayout);
						}
						MovieLayout = null;
						m_tvstop = null;
					}
					isplaying = false;
					mvCallback(true);
					// Zeroing the id after the one-shot callback and restoring mvCanJump to 1
					// leaves defaults for the next movie.
					mvCompleteCallBack = 0;
					mvCanJump = 1;
				}
				
			});
			
			
		}
		
		
	};
}
