/*
 * Runs as an activity with no layout that calls finish at the end of onCreate after taking one of
 * two paths. If it is launched with a click_action extra from NotifiService's notification, it
 * opens the store page for that package and stops NotifiService. Otherwise it first uses the
 * shared "app" preferences and the install state of two packages to decide whether to start
 * NotifiService. It then reads available memory, asks the system to kill the background processes
 * of installed apps other than its own, and toasts the memory figures with up to 39 app labels.
 * Last, it starts a cache-freeing thread, and the completion callback of that thread arms a timer
 * that kills this process.
 */
package jp.gartenia.android.optimization;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Optimization extends Activity
{
	/**
	 * Counts the labels added to message; new labels are added only while it is below 39, so the
	 * list holds at most 39.
	 */
	int appCount = 0;
	Timer timer = null;
	/**
	 * Counts timer ticks since onRemoveCompleted reset it to 0.
	 */
	int tickCount = 0;
	/**
	 * Stays null until the first label is added; optimizeMemory uses that null to pick the text6
	 * ending.
	 */
	String message = null;
	int availMemBefore = 0;
	int availMemAfter = 0;
	int freedMem = 0;
	/**
	 * Filled only below API 22, and only read under the same version checks.
	 */
	private ArrayList<String> runningProcessNames;
	private CacheClearObserver observer;
	
	private static SharedPreferences prefs;
	
	String clickAction = null;
	
	private class CacheClearObserver extends IPackageDataObserver.Stub {
		@Override
		public void onRemoveCompleted(final String packageName, final boolean succeeded) {
			// アプリキルを行うためにタイマーを開始
			tickCount = 0;
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask()
				{
					@Override
					public void run()
					{
						// Ticks run every 500 ms starting at 0 ms, and the run at 3000 ms is the
						// seventh, the first to see tickCount 6, so the process dies about three
						// seconds after the callback.
						if (tickCount > 5)
						{
							if (timer != null)
							{
								timer.cancel();
								timer = null;
							}
							// Ends this app's own process; the activity has already called finish
							// by the time this runs.
							android.os.Process.killProcess(android.os.Process.myPid());
						}
						tickCount++;
					}	
				}, 0, 500);
		}
	}

	/**
	 * Runs off the main thread because both calls go through reflection, and any failure in them
	 * is swallowed here.
	 */
	private final void clearCache() {
		Thread thread = new Thread(new Runnable(){
				public void run() {
					try {
						// Created on first use and reused by later calls.
						if (observer == null) {
							observer = new CacheClearObserver();
						}
						PackageManager mPM = getPackageManager();
						try {
							Class[] classes0 = new Class[] { Long.TYPE, IPackageDataObserver.class }; 
							// If this method is not found, the catch below swallows the error, no
							// callback arrives, and the kill timer never starts.
							Method freeStorageAndNotify = mPM.getClass().getMethod("freeStorageAndNotify", classes0);
							try {
								// Long.MAX_VALUE requests as much space as the call will free.
								freeStorageAndNotify.invoke(mPM, Long.MAX_VALUE, observer);
							} catch (Exception ignored) {
								ignored.getStackTrace();
							}
						} catch (Exception ignored) {
							ignored.getStackTrace();
						}
						Class[] classes = new Class[] { Long.TYPE, IntentSender.class };
						Method freeStorage;
						try
						{
							// Tried whether or not the first call worked; it passes a null
							// IntentSender, so it reports no completion.
							freeStorage = mPM.getClass().getMethod("freeStorage", classes);
							try
							{
								freeStorage.invoke(mPM, Long.MAX_VALUE, (IntentSender) null);
							}
							catch (Exception ignored)
							{
								ignored.getStackTrace();
							}
						}
						catch (Exception ignored)
						{
							try
							{
								ignored.getStackTrace();
							}
							catch (Exception ignored2)
							{
								ignored2.getStackTrace();
							}
						}
					} catch (Exception ignored) {
						ignored.getStackTrace();
					}
				}  
			});
		thread.start();
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, so true means it is
	 * installed; isPremiumInstalled below works the same way for the premium package.
	 */
	private boolean isTrialInstalled(PackageManager pkgManager) {
        boolean res = false;
        try {
            pkgManager.getPackageInfo("jp.gartenia.android.autooptimization.trial", 0);
            res = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            res = false;
        }
        return res;
    }
	
	private boolean isPremiumInstalled(PackageManager premiumPkgManager) {
        boolean premiumRes = false;
        try {
            premiumPkgManager.getPackageInfo("jp.gartenia.android.autooptimization.premium", 0);
            premiumRes = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            premiumRes = false;
        }
        return premiumRes;
    }

	private final void optimizeMemory()
	{
		try
		{
			ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			// Bytes are divided down to whole MB with truncation, for example 1,610,612,736 bytes
			// gives 1536.
			availMemBefore = (int)(memoryInfo.availMem / 1024 / 1024);
			
			final ActivityManager mgr = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			final PackageManager pm = getPackageManager();
			// Also includes uninstalled apps that kept their data, and disabled components.
			List<ApplicationInfo> lstProcs = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES|PackageManager.GET_DISABLED_COMPONENTS);
			// Below API 22, labels are listed only for apps whose process name is in this running
			// list; from API 22 on, every app except this one is listed.
			if(Build.VERSION.SDK_INT < 22) {
				runningProcessNames = new ArrayList<String>();
				List<ActivityManager.RunningAppProcessInfo> appProcessInfo = mgr.getRunningAppProcesses();
				try {
					for (ActivityManager.RunningAppProcessInfo process : appProcessInfo) {
						if(process.processName != null) {
							runningProcessNames.add(process.processName);
						}
					}
				} catch (Exception ignored) {
					ignored.getStackTrace();
				}
			}
			for (ApplicationInfo applicationInfo : lstProcs) {
				try {
					if(applicationInfo.processName != null) {
						try {
							// API 22未満では実行中のプロセスを持つアプリのみ一覧に追加
							if(Build.VERSION.SDK_INT < 22 && !applicationInfo.processName.equals("jp.gartenia.android.optimization") && appCount < 39 && appCount >= 1) {
								if(runningProcessNames.contains(applicationInfo.processName)){
									message += "\n- "+ (String)pm.getApplicationLabel(applicationInfo);
									appCount++;
								}
							}
							// The appCount >= 1 checks run before the appCount == 0 checks, so an
							// app that starts the list in one pass is not appended a second time
							// in that same pass.
							if(Build.VERSION.SDK_INT >= 22 && !applicationInfo.processName.equals("jp.gartenia.android.optimization") && appCount < 39 && appCount >= 1) {
								message += "\n- "+ (String)pm.getApplicationLabel(applicationInfo);
								appCount++;
							}
							// The first match replaces the null message with a separator line
							// followed by its label.
							if(Build.VERSION.SDK_INT < 22 && !applicationInfo.processName.equals("jp.gartenia.android.optimization") && appCount == 0) {
								if(runningProcessNames.contains(applicationInfo.processName)){
									message = "================================\n- "+ (String)pm.getApplicationLabel(applicationInfo);
									appCount++;
								}
							}
							if(Build.VERSION.SDK_INT >= 22 && !applicationInfo.processName.equals("jp.gartenia.android.optimization") && appCount == 0) {
								message = "================================\n- "+ (String)pm.getApplicationLabel(applicationInfo);
								appCount++;
							}
						} catch (Exception ignored) {
							ignored.getStackTrace();
						}
						if (applicationInfo.processName.equals("jp.gartenia.android.optimization")) continue;
						// The kill happens whether or not the label cap of 39 was reached; only
						// this app's own process is skipped, through the continue above.
						mgr.killBackgroundProcesses(applicationInfo.processName);
					}
				}catch(Exception ignored) {
					ignored.getStackTrace();
				}
			}
			activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			availMemAfter = (int)(memoryInfo.availMem / 1024 / 1024);

			// Clamped at zero, so before 1536 and after 1500 gives -36, which is shown as 0.
			freedMem = availMemAfter - availMemBefore;
			if(freedMem < 0) freedMem = 0;
			String freedMemIn1 = String.valueOf(freedMem);
			
			Resources resources=getResources();
			String text1 = resources.getString(R.string.text1);
			String text2 = resources.getString(R.string.text2);
			String text3 = resources.getString(R.string.text3);
			String text4 = resources.getString(R.string.text4);
			String text5 = resources.getString(R.string.text5);
			String text6 = resources.getString(R.string.text6);

			if(message != null) message = text1+text2+freedMemIn1+"MB\n"+text3+availMemBefore+text4+availMemAfter+"MB\n\n"+text5+message;
			if(message == null) message = text1+text2+freedMemIn1+"MB\n"+text3+availMemBefore+text4+availMemAfter+"MB\n\n"+text6;

			Toast mToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
			mToast.show();
			try{
				// Runs after the toast is shown, so the process kill it can trigger comes after
				// the user has seen the result.
				clearCache();
			} catch (Exception ignored) {
				ignored.getStackTrace();
			}
        } catch (Exception ignored) {
            ignored.getStackTrace();
        }
	}
	
	/**
	 * Opens the same "app" preferences that NotifiService writes notifi_zumi to.
	 */
	void maybeStartNotifiService() {
		// MODE_MULTI_PROCESS, matching NotifiService.
		prefs = getSharedPreferences("app",MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();
		// A first run stores the current time, so the earliest service start is 30 days after
		// first use.
		if (! prefs.contains("notifi_time")){
			editor.putLong("notifi_time", System.currentTimeMillis());
		}
		if (! prefs.contains("syokai_notifi_zumi")){
			editor.putBoolean("syokai_notifi_zumi", false);
		}	
		if (! prefs.contains("notifi_zumi")){
			editor.putBoolean("notifi_zumi", false);
		}	
		// The prefs reads below see these defaults at once, because apply updates the in-memory
		// values immediately and writes to disk later.
		editor.apply();
		PackageManager pMan = getPackageManager();
		boolean installedTrial = isTrialInstalled(pMan);
		boolean installedPremium = isPremiumInstalled(pMan);
		boolean zantei = false;
		if(prefs.getBoolean("syokai_notifi_zumi", false)) {
			zantei = (prefs.getLong("notifi_time",0)+48L*60*60*1000) < System.currentTimeMillis();  
			SharedPreferences.Editor editor1 = prefs.edit();
			editor1.putBoolean("syokai_notifi_zumi", true);
			editor1.apply();
		}else{
			// 30 days is 2,592,000,000 ms.
			zantei = (prefs.getLong("notifi_time",0)+30L*24*60*60*1000) < System.currentTimeMillis();  
		}
		// The service starts only when neither package is installed, syokai_notifi_zumi is false,
		// and more than 30 days have passed since notifi_time.
		if(!installedTrial && !installedPremium && !prefs.getBoolean("syokai_notifi_zumi", false) && zantei ){
			SharedPreferences.Editor editor1 = prefs.edit();
			// Resetting notifi_time before starting means the next start needs another 30 days.
			editor1.putLong("notifi_time", System.currentTimeMillis());
			editor1.apply();
			startService (new Intent(this, NotifiService.class));
		}
	}
	
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		try{
			clickAction =  getIntent().getStringExtra("click_action");
		}catch (Exception ignored) {
			ignored.getStackTrace();
		}
		if (clickAction != null){
			try{
				// The extra is used as a package id in a market details URI.
				Uri uri = Uri.parse("market://details?id="+clickAction);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}catch (Exception ignored) {
				ignored.getStackTrace();
			}
			try{
				// Ends the running NotifiService.
				stopService (new Intent(this, NotifiService.class));
			}catch (Exception ignored) {
				ignored.getStackTrace();
			}
		} else {
			// The notification check runs before the memory pass, so the pass cannot stop it from
			// running.
			maybeStartNotifiService();
			try{
				optimizeMemory();
				
			} catch (Exception ignored) {
				ignored.getStackTrace();
			}
		}
		// Both paths end here, so the activity never stays on screen.
		finish();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
