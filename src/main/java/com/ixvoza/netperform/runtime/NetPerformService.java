/*
 * A sticky service that records its lifecycle events in the Monitor's service trace and passes
 * start intents to the Monitor's observer. It also records whether it is bound under the carrier
 * service action, trims memory when the system asks, and stops the Monitor when destroyed. The
 * static start and bind helpers launch it. The instance kept by the constructor lets other code
 * reach the Application.
 */
package com.ixvoza.netperform.runtime;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.tm.monitoring.Monitor;
import com.tm.trace.ServiceTrace.EventType;

/**
 * The NetPerformService class provide handling control for sticky service.
 */
public class NetPerformService extends Service
{
    /**
     * Set by the constructor to the most recently created service. getApplicationFromService
     * returns null until one exists.
     */
    public static NetPerformService instance;

    /**
     * A no-op connection; bind uses it only to hold a binding that keeps the service alive.
     */
    public static ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
           //NOP
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            //NOP
        }
    };

    /**
     * True from an onBind to the next onUnbind for an intent with the carrier service action.
     */
    public static boolean carrierServiceBound;

    /**
     * Constructor, keeps the instance for {@link #getApplicationFromService()}.
     */
    public NetPerformService()
    {
        instance = this;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        reportEvent(EventType.OnCreate);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        reportEvent(EventType.OnStartCommand);

        // Checks each link because the Monitor may not be initialized yet. Under START_STICKY, a
        // restart after the process is killed can deliver a null intent.
        if (intent != null && Monitor.getInstance() != null && Monitor.getInstance().getRoObserver() != null)
        {
            Monitor.getInstance().getRoObserver().onServiceIntent(intent);
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        if (isCarrierServiceIntent(intent))
        {
            carrierServiceBound = true;
        }

        // Each bind gets a new plain Binder that offers no methods.
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        if (isCarrierServiceIntent(intent))
        {
            carrierServiceBound = false;
        }

        return super.onUnbind(intent);
    }

    public static boolean isCarrierServiceIntent(Intent intent)
    {
        // Compares only the action string; the intent itself must be non-null.
        return intent.getAction() != null && intent.getAction().equals("android.service.carrier.CarrierService");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        reportEvent(EventType.OnDestroy);

        if (Monitor.getInstance() != null)
        {
            // Runs after the OnDestroy event is traced, so that event is recorded before the
            // Monitor stops.
            Monitor.getInstance().stop();
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        reportEvent(EventType.OnLowMemory);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        reportEvent(EventType.OnTaskRemoved);
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);

        // Trims only when both the Monitor and its memory monitor exist. The trim level is then
        // traced as a decimal string, for example 15 becomes "15".
        if (Monitor.getInstance() != null && Monitor.getMemoryMonitor() != null) {
            Monitor.getMemoryMonitor().trim();
        }

        reportEvent(EventType.OnTrimMemory, Integer.toString(level));
    }

    public final void reportEvent(EventType type)
    {
        // Events without a state are traced with an empty string.
        reportEvent(type, "");
    }

    public final void reportEvent(EventType type, String state)
    {
        // Events are dropped when the Monitor is not initialized.
        if (Monitor.getInstance() != null)
        {
            Monitor.getInstance().getServiceTrace().traceEvent(type, state);
        }
    }

    public static void start(Context context)
    {
        context.startService(new Intent(context, NetPerformService.class));
    }

    public static void bind(Context context)
    {
        Intent serviceIntent = new Intent(context, NetPerformService.class);

        // BIND_AUTO_CREATE creates the service if it is not already running.
        context.bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    public static boolean isCarrierServiceBound()
    {
        return carrierServiceBound;
    }

    public static Application getApplicationFromService() {
        return instance != null ? instance.getApplication() : null;
    }
}
