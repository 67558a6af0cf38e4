/*
 * Hosts a Cocos2d-x game screen whose native library "game" is loaded when the class loads, so
 * native calls such as SYNative are ready before onCreate. onCreate sets up crash reporting first,
 * then hands the activity to the ActivityBridge and KuaiFaInter singletons. Later lifecycle,
 * memory, intent and result callbacks are forwarded to them. The static isActive flag, shared by
 * onResume and onStop, turns repeated resume and stop events into single app-active and
 * app-background notifications.
 */
package com.elvivo.xiyou;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.elvivo.channel.KuaiFaInter;
import com.elvivo.core.ActivityBridge;
import com.elvivo.core.CrashHandler;
import com.elvivo.core.SYNative;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Xiyou extends Cocos2dxActivity {
    /**
     * True after onResume has reported the app as active, and false once onStop finds the process
     * no longer in the foreground; being static, it outlives a single activity instance.
     */
    public static boolean isActive = false;
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Crash handling and Crashlytics are set up before the bridges so that failures during
        // their init can be captured.
        CrashHandler.getInstance().init(null);
        Crashlytics crashlyticsKit = new Crashlytics();
        Fabric.with(this, crashlyticsKit);

        ActivityBridge.getInstance().init(this);
        KuaiFaInter.getInstance().init(this);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        KuaiFaInter.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        KuaiFaInter.getInstance().onSaveInstanceState(outState);
    }

    @Override
    protected void  onNewIntent(Intent intent){
        super.onNewIntent(intent);
        Log.i("================>>>> xiyou activity ", "onNewIntent");
        KuaiFaInter.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onRestart(){
        Log.i("================>>>> xiyou activity ", "onRestart");
        super.onRestart();
        KuaiFaInter.getInstance().ReStart();
    }

    @Override
    protected void onStart(){
        Log.i("================>>>> xiyou activity ", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
        Log.i("================>>>> xiyou activity ", "onStop");
        KuaiFaInter.getInstance().Stop();
        ActivityBridge.getInstance().onStop();

        // Stopping this activity does not by itself mean the app left the screen, because another
        // activity of the same process may be in front; the background event is sent only when the
        // process check fails.
        if (!isAppOnForeground()){
            ActivityBridge.getInstance().appBecomeBackgroud();
            isActive = false;
            System.out.println("   isActive==" + isActive);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.i("================>>>> xiyou activity ", "onResume");
        ActivityBridge.getInstance().activityOnResume();
        KuaiFaInter.getInstance().Resume();
        // Trace: on cold start isActive is false, so appBecomeActive fires and sets it true; a
        // later pause and resume inside the app sends nothing; after a background stop resets it,
        // the next resume fires again.
        if (!isActive){
            ActivityBridge.getInstance().appBecomeActive();
            isActive = true;
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        Log.i("================>>>> xiyou activity ","onPause");
        ActivityBridge.getInstance().activityOnPuase();
        KuaiFaInter.getInstance().Pause();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.i("================>>>> xiyou activity ","onDestroy");
        KuaiFaInter.getInstance().Destroy();
        ActivityBridge.getInstance().onDestroy();
        ActivityBridge.getInstance().Clean();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ActivityBridge.getInstance().onTrimMemory(level);
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        ActivityBridge.getInstance().onLowMemory();
    }

    static {
        System.loadLibrary("game");
    }
    @Override
    public void onSoftKeyBoardChange(int height) {
        // Passes the soft keyboard height straight to native code.
        SYNative.KeyBoardStateChange(height);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("================>>>> xiyou activity ", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        KuaiFaInter.getInstance().ActivityResult(requestCode,resultCode,data);
        ActivityBridge.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Scans the running processes for one whose name equals this package name and whose importance
     * is IMPORTANCE_FOREGROUND.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        // A null process list is treated as not in the foreground, which lets onStop report the
        // background.
        if (appProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process named exactly after the package matches.
            if (appProcess.processName.equals(packageName) &&
                    appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }
}
