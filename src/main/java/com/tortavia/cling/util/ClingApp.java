/*
 * Application subclass that keeps a process-wide instance and context, a hand-kept stack of
 * activities, and a foreground/background flag in shared preferences. push and pop maintain the
 * stack, which isActivityInActStack searches and popto, closeAll and exitApp walk to finish
 * screens. Background detection counts resumes and pauses from lifecycle callbacks: each pause
 * starts a task that waits backgroundDelay ms and stores whether pauses have caught up with
 * resumes, and the next resume cancels that task and broadcasts a return-from-background intent if
 * the flag was set. onCreate initializes the SDK, utilities, localized call-notice strings and the
 * saved app language in order.
 */
package com.tortavia.cling.util;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import app.cling.sdk.ClingSdk;
import manager.AppManager;
import app.model2.CallNotice;
import resources.ResourceIds;
import app.util.ClingSharedPreferenceUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;
import app.util2.ClingCommonUtil;
import app.util2.LocaleUtil;

import parser.AdvertisementParser;

import com.tortavia.cling.R;
import com.tortavia.cling.notification.NotificationCollectorMonitorService;

import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;

public class ClingApp extends android.app.Application
{
	private static String TAG = ClingApp.class.getSimpleName();

	public Locale getSysLocale()
	{
		return sysLocale;
	}

	/**
	 * Set to the default locale in onCreate and replaced on each configuration change.
	 */
	private Locale sysLocale;

	/**
	 * Milliseconds a pause must go unanswered by a resume before the app is marked as
	 * backgrounded.
	 */
	private int backgroundDelay = 2000;
	private Handler backgroundHandler;
	private AsyncTask backgroundTask;
    private  static ClingApp instance;
    /**
     * Assigned in onCreate, so it is null before the application has been created.
     */
    private  static Context  appContext;

    public static Context getContext()
    {
        return appContext;
    }

	@Override
	protected void attachBaseContext(android.content.Context base)
	{
		super.attachBaseContext(base);
		AdvertisementParser.install(this);
	}

    /**
     * Probes for a content provider by its authority; the unstable client is released at once
     * because only its existence matters.
     */
    private boolean hasLogProvider()
    {
        boolean result = false;
        ContentResolver cr = this.getContentResolver();
        ContentProviderClient cpc = cr.acquireUnstableContentProviderClient("no.nordicsemi.android.log");
        if (cpc != null)
        {
            result = true;
            cpc.release();
        }
        return result;
    }

	public static ClingApp getInstance()
	{
		return instance;
	}

	public static String STRING_NULL_ACTIVITY = "NULL Activity";

	private Stack activityStack = null;
	private boolean debugMode=false;
    /**
     * Set on each resume and cleared on each pause, so it is null while no activity is in the
     * foreground.
     */
    public Activity mCurrentActivity = null;

	/**
	 * Matches on the simple class name, so classes with the same simple name in different packages
	 * both match; a null or empty name returns false.
	 */
	public boolean isActivityInActStack(String name)
	{
		boolean b = false;
		if (name != null && name.length() > 0)
		{
			if (this.activityStack != null && this.activityStack.size() > 0)
			{
				Iterator itr = this.activityStack.iterator();
				while (itr.hasNext())
				{
					Activity a = (Activity) itr.next();
					String simpleName = a.getClass().getSimpleName();
					if (name.equals(simpleName))
					{
						b = true;
					}
				}
			}
		}
		return b;
	}

	private Runnable backgroundCheckTask = new Runnable()
	{
		@Override
		public void run()
		{
			runBackgroundCheck();
		}
	};

	private long resumeCount = 0;
	private long pauseCount = 0;

	/**
	 * Example: one activity resumed then paused gives 1 pause and 1 resume, so after the wait the
	 * app is marked backgrounded. If another activity resumes first, resumes reach 2 and the check
	 * would store false; that resume also cancels the task, and the interrupt lands in the catch,
	 * leaving the flag untouched.
	 */
	private void runBackgroundCheck()
	{
		try
		{
			Thread.sleep(backgroundDelay);
			ClingSharedPreferenceUtil.getInstance().setAppBackgrounding(this.pauseCount >= this.resumeCount);
		}
		catch (java.lang.InterruptedException ex)
		{

		}
	}

    private void printStack()
    {
        if (activityStack != null)
        {
            StringBuilder sb = new StringBuilder();
            Iterator i = activityStack.iterator();
            while(i.hasNext())
            {
                Activity a = (Activity)i.next();
                String name = a.getClass().getSimpleName();
                sb.append(name+", ");
            }
            LogUtil.logInfo(TAG, "IN STACK: " + sb.toString());
        }
    }

	/**
	 * Finishes activities from the top down until one named activityName is found. That activity stays
	 * open. Finished activities are not removed from the stack here. If activityName is absent, every
	 * activity is finished.
	 */
	public void popto(String activityName)
	{
		if (this.activityStack != null)
		{
			for (int i  = this.activityStack.size()-1; i  >=0; i--)
			{
				Activity a = (Activity) this.activityStack.get(i);
				String className = a.getClass().getSimpleName();
				if (className.equals(activityName))
				{
					return;
				}
				a.finish();
			}
		}
	}

	/**
	 * Each pop removes the top entry without finishing it; asking for more than the stack holds is
	 * harmless because pop checks for an empty stack.
	 */
	public void pop(int popCount)
	{
		if (popCount <= 0) return;

		for(int i = 0; i < popCount; i++)
		{
			this.pop();
		}
	}

	/**
	 * Only removes the top entry from the stack; the activity itself is not finished.
	 */
	public void pop()
	{
		LogUtil.logInfo(TAG, "pop activity");
		if (this.activityStack!= null && this.activityStack.size() > 0)
		{
			Activity a;
			a = (Activity)this.activityStack.pop();
		}
        this.printStack();
	}

	/**
	 * Removes the given activity wherever it sits in the stack; an activity not in the stack
	 * leaves it unchanged.
	 */
	public void pop(Activity act)
	{
		LogUtil.logInfo(TAG, "pop activity "+act.getClass().getSimpleName());
		if (this.activityStack != null)
		{
			this.activityStack.remove(act);
		}
        this.printStack();
	}

	/**
	 * Null is ignored, and the stack is created on the first push.
	 */
	public void push(Activity a)
	{
		LogUtil.logInfo(TAG, "push activity");
		if (a == null) return;
		if (this.activityStack == null)
		{
			this.activityStack = new Stack();
		}
		this.activityStack.push(a);
        this.printStack();
	}

	/**
	 * The loop bound is the size on entry and each pass pops once, so the stack ends empty and the
	 * activities are finished from the top down.
	 */
	public void closeAll()
	{
		if (this.activityStack != null)
		{
			for (int i  = this.activityStack.size()-1; i  >= 0; i--)
			{
				Activity a = (Activity) this.activityStack.pop();
				if (a != null)
				{
					a.finish();
				}
			}
		}

	}


	/**
	 * Activities are finished and components disabled before the process is killed.
	 */
	public void exitApp()
	{
		LogUtil.enableTag(TAG);
		LogUtil.logInfo(TAG, "exit app");
        this.closeAll();
        ClingCommonUtil.setComponentsEnabled(this, false);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
	}

    public void printLocale()
    {
    }

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// On API 24 and later the first entry of the locale list is used; older releases read the
		// single locale field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
            this.sysLocale = newConfig.getLocales().get(0);
        }
        else
		{
            this.sysLocale = newConfig.locale;
        }
	}
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set first so the init calls below, and anything they reach, can use getInstance and
		// getContext.
		instance = this;
        appContext = this;
		this.sysLocale = Locale.getDefault();

		ClingSdk.init(this, null, null);

		DisplayUtils.debugLogging = false;
        DisplayUtils.setContext(this);
		ClingSdk.setUserHeight(R.dimen.USER_HEIGHT_CM);
		ClingSdk.setDebugMode(false);
		LogUtil.enableTag(TAG);
        LogUtil.logInfo(TAG, "onCreate() entered");
        (AppManager.getInstance()).init(this);
		ClingSharedPreferenceUtil.getInstance().setAppBackgrounding(false);

		// A dedicated looper thread backs backgroundHandler; the pause check itself runs in an
		// AsyncTask started from onActivityPaused.
		HandlerThread backgroundThread = new HandlerThread("BackgroundHanlerThread");
		backgroundThread.start();
		this.backgroundHandler = new Handler(backgroundThread.getLooper());
		if (this.debugMode)
		{
            if (!hasLogProvider())
            {
                LogUtil.logInfo(TAG, "log provider not existing");
            }

			LogUtil.setContext(this, Build.MODEL);
		}
        DisplayUtils.appInitialized = true;

        CallNotice.INCOMING_CALL = this.getString(R.string.INCOMING_CALL);
        CallNotice.MISSED_CALL = this.getString(R.string.MISSED_CALL);
        CallNotice.VOICE_CALL = this.getString(R.string.VOICE_CALL);

		this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
		{
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState)
			{

			}

			@Override
			public void onActivityStarted(Activity activity)
			{

			}

			@Override
			public void onActivityResumed(Activity activity)
			{
                // Counting resumes lets runBackgroundCheck compare them with pauses. Cancelling
                // with interruption stops a pending check mid-sleep, so a quick switch between
                // screens does not mark the app backgrounded.
                ++resumeCount;
                mCurrentActivity = activity;
                if (backgroundTask != null)
                {
                    backgroundTask.cancel(true);
                }
                backgroundTask = null;
                if (ClingSharedPreferenceUtil.getInstance().isAppBackgrounding())
                {
                    LogUtil.logInfo(TAG, "app status: back from background");
                    ClingSharedPreferenceUtil.getInstance().setAppBackgrounding(false);
                    Intent i = new Intent("com.tortavia.cling.bleservice.ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND");
                    sendBroadcast(i);
                }
                printLocale();
			}

			@Override
			public void onActivityPaused(Activity activity)
			{
                // Every pause starts a fresh delayed check, replacing the reference to any earlier
                // task.
                ++pauseCount;
                mCurrentActivity = null;
                backgroundTask = new AsyncTask()
				{
					@Override
					protected Object doInBackground(Object... params)
					{
						runBackgroundCheck();
						return null;
					}
				};
				backgroundTask.execute();
			}

			@Override
			public void onActivityStopped(Activity activity)
			{

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState)
			{

			}

			@Override
			public void onActivityDestroyed(Activity activity)
			{

			}
		});
        // After setup, the app language saved in preferences is applied to the application
        // context.
        Locale locale = LocaleUtil.getLocale(ClingSharedPreferenceUtil.getInstance().getAppLanguage());
        LocaleUtil.setLocale(ClingApp.appContext, locale);
        Intent svc = new Intent(this, NotificationCollectorMonitorService.class);
        startService(svc);
        ResourceIds.resetResourceIds();
        LogUtil.logInfo(TAG, "onCreate exit");
	}

    @Override
    public void onTerminate()
    {
        // Drops any pending backgroundCheckTask runs posted to the background handler.
        this.backgroundHandler.removeCallbacks(this.backgroundCheckTask);
        super.onTerminate();
    }
}
