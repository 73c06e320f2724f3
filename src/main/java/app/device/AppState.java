/*
 * Holds process-wide state as public static fields that any code can read or write: run flags,
 * mode switches, timestamps and two raw-typed maps. A reference counter is changed only inside
 * blocks locked on AppState.class. The paused and stopped flags are private and change only
 * through synchronized static setters, which lock the same AppState.class monitor.
 */
package app.device;

import android.content.Context;

import java.util.HashMap;

/**
 * Process-wide mutable state shared through static fields; MainApplication sets appContext when
 * the process starts.
 */
public abstract class AppState
{
	public static Context appContext = null;

	public static Boolean enabledFlag = false;
	public static Boolean activeFlag = true;
	public static Boolean readyFlag = true;
	public static Boolean stoppedFlag = false;

    public static int status = 0;

	public static boolean verbose = false;
	public static boolean offlineMode = false;
	public static boolean testMode = false;

	public static boolean demoMode = false; 
	public static boolean debugMode = false;
	public static boolean allowEmbedYoutube = false;
	public static long youtubeRatingExpireTime = 0;

	public static long lastSyncTime = 0;

	@SuppressWarnings("rawtypes")
	public static HashMap cacheMap = new HashMap();
	
	@SuppressWarnings("rawtypes")
	public static HashMap stateMap = new HashMap();

	public static boolean firstRun = true;

    public static long startTime = 0;
    
    /**
     * Boxed Integer, so each ++ or -- makes a new Integer object; the class lock keeps two threads
     * from losing an update.
     */
    private static Integer refCount = 0;
    
    public static void acquireRef()
    {
        synchronized( AppState.class )
        {
            refCount++;
        }
    }
    public static void releaseRef()
    {
        synchronized( AppState.class )
        {
            refCount--;
        }
	}
	public static int getRefCount()
	{
		return refCount;
	}

	private static boolean paused = false;

	public static boolean isPaused()
	{
		return paused;
	}

	private static boolean stopped = false;
	
	public static boolean isStopped()
	{
		return stopped;
	}
	
	/**
	 * A static synchronized method locks AppState.class, the same monitor used by acquireRef and
	 * releaseRef.
	 */
	public synchronized static void setPaused( boolean pause )
	{
		paused = pause;
	}

	public synchronized static void setStopped( boolean stop )
	{
		stopped = stop;
	}
}
