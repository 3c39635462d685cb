package com.ixvoza.netperform;

import android.app.Service;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.tm.config.ConfigLoader;
import com.tm.config.NetPerformConfig;
import com.tm.device2.DeviceInfo;
import com.tm.monitoring.Monitor;
import com.tm.permissions.PermissionChecker;
import com.tm.remote.RemoteState;
import com.tm.storage.Consent;
import com.tm.storage.Diagnostics;
import com.tm.storage.Validator;
import com.tm.storage.log.ApiLog;
import com.ixvoza.netperform.runtime.NetPerformJobService;
import com.ixvoza.netperform.runtime.NetPerformService;

/**
 * The NetPerformContext class provides an initialization of the NetPerform core service.<br>
 * <h1>Usage example</h1>
 * <pre><code>
 * try {
 *     // Initialize using the config JSON
 *     NetPerformContext ctx = new NetPerformContext(this, "Config.json");
 *     ctx.init();
 *
 *     // Initialize using the environment
 *     NetPerformContext ctx = new NetPerformContext(this, NetPerformEnvironment.PRODUCTION);
 *     ctx.init();
 * } catch (Exception ex) {
 *     Log.e("Can't initialize context object", ex);
 * }
 * </code></pre>
 */
public class NetPerformContext
{

    public enum NetPerformEnvironment {
        PRE_PRODUCTION,
        PRODUCTION
    }

    /**
     * Usage access diagnostics.
     *
     * <p>Possible states are {@link NetPerformContext.Permissions.UsageAccessState}</p>
     */
    public static class Permissions
    {
        public enum UsageAccessState
        {
            GRANTED,
            MISSING_MANIFEST_DECLARATION,
            PERMISSION_NOT_GRANTED
        }

        /**
         * Checks whether the usage access permission still has to be granted.
         *
         * @return true if the usage access permission is required, false otherwise.
         */
        public static boolean isUsageAccessPermissionRequired()
        {
            // Usage access is never reported as required below API 23 (M). From N on, any missing
            // grant counts as required. On M alone, the checker's shouldRequest(true) decides.
            int apiLevel = DeviceInfo.getSdkVersion();

            if (apiLevel < Build.VERSION_CODES.M)
            {
                return false;
            }
            else
            {
                boolean isGranted = Monitor.getPermissionChecker().isGranted();

                if (apiLevel >= Build.VERSION_CODES.N)
                {
                    return !isGranted;
                }
                else
                {
                    if (!isGranted)
                    {
                        return Monitor.getPermissionChecker().shouldRequest(true);
                    }
                }

            }

            return false;
        }

        /**
         * Returns the usage access state.
         *
         * @return the permission state {@link UsageAccessState}
         */
        public static Permissions.UsageAccessState getUsageAccessState()
        {
            // A state other than GRANTED is only possible when the permission is required. Devices
            // below M therefore always report GRANTED.
            if (isUsageAccessPermissionRequired()) {
                PermissionChecker usageAccessPermissionChecker = Monitor.getPermissionChecker();
                // Declaration and support are checked before the grant. An undeclared or
                // unsupported permission reports MISSING_MANIFEST_DECLARATION, never
                // PERMISSION_NOT_GRANTED.
                if (usageAccessPermissionChecker.isDeclared() && usageAccessPermissionChecker.isSupported())
                {
                    if (!usageAccessPermissionChecker.isGranted())
                    {
                        return UsageAccessState.PERMISSION_NOT_GRANTED;
                    }
                } else {
                    return UsageAccessState.MISSING_MANIFEST_DECLARATION;
                }
            }

            return UsageAccessState.GRANTED;
        }

    }

    /**
     * Loads the configuration from the named asset and initializes Monitor with it. The API call
     * is recorded in finally, so a failed load is also logged with its duration.
     */
    public NetPerformContext(final Context context, final String configFile) throws Exception
    {
        // Taken before validation, so the recorded duration covers the whole constructor,
        // including failed null checks.
        final long startTime = ApiLog.now();
        try
        {
            Validator.checkNotNull(context, "context");
            Validator.checkNotNull(configFile, "configFile");

            final NetPerformConfig loadedConfig = ConfigLoader.loadFromAsset(context, configFile);

            //Handling configuration request
            Monitor.initialize(context, loadedConfig);
        }
        finally
        {
            ApiLog.recordApiCall(NetPerformContext.class.getSimpleName(), "NetPerformContext", startTime, ApiLog.now());
        }
    }

    /**
     * Constructor of NetPerformContext.
     * @param context The context, should be application context.
     * @param environment NetPerform environment(PRE_PRODUCTION, PRODUCTION)
     * @throws Exception if the initialization for the environment fails.
     */
    public NetPerformContext(final Context context, final NetPerformEnvironment environment) throws Exception
    {
        // Taken before validation, so the recorded duration also covers failed checks and rejected
        // environments.
        final long startTime = ApiLog.now();

        try
        {
            Validator.checkNotNull(context, "context");
            Validator.checkNotNull(environment, "environment");
            NetPerformConfig loadedConfig = null;

            // Only a non-null configuration reaches Monitor.initialize. Any other outcome becomes
            // a NetPerformException naming the environment whose policy was not met.
            if (environment == NetPerformEnvironment.PRE_PRODUCTION || environment == NetPerformEnvironment.PRODUCTION) {
                loadedConfig = ConfigLoader.loadFromEnvironment(context, environment);
            }
            //Validate configuration request
            if (loadedConfig == null)
            {
                switch (environment)
                {
                    case PRE_PRODUCTION:
                        throw new NetPerformException("Invalid NetPerform initialization for PRE_PRODUCTION environment, " +
                                "please verify that your app's package name and debug build settings are in line with the pre-prod initialization policies.");
                    case PRODUCTION:
                        throw new NetPerformException("Invalid NetPerform initialization for PRODUCTION environment, " +
                                "please set your app's PlayStore package name in your build environment.");
                    default:
                        throw new NetPerformException("Invalid NetPerform initialization, please choose a proper environment.");
                }
            }
            else
            {
                Monitor.initialize(context, loadedConfig);
            }
        }
        finally
        {
            ApiLog.recordApiCall(NetPerformContext.class.getSimpleName(), "NetPerformContext", startTime, ApiLog.now());
        }
    }

    /**
     * Initialisation for the NetPerform API.
     *
     * @throws Exception if NetPerform was not initialized or required services are not declared.
     */
    public void init() throws Exception
    {
        // Requires an earlier successful constructor call. Without one, Monitor.getInstance() is
        // null and init throws before starting anything.
        final Monitor monitor = Monitor.getInstance();

        if(monitor == null){
            throw new NetPerformException("Invalid NetPerform initialization.");
        }

        // A missing service declaration aborts here, before the core or any service is started.
        if (!isAnyServiceDeclared())
        {
            //log missing service error
            ApiLog.recordApiCall(NetPerformContext.class.getSimpleName(), "init", "missing service", ApiLog.now());
            throw new NetPerformException("Missing service declaration(s), Check if all required services are declared in your Manifest file.");
        }

        // Missing permissions do not stop init. They are only logged, and the core and services
        // still start.
        if (!Monitor.getPermissionChecker().hasRequiredPermissions())
        {
            //Log missing permission
            ApiLog.recordApiCall(NetPerformContext.class.getSimpleName(), "init", "missing permission", ApiLog.now());
            Diagnostics.DiagnosticsLogger.log(Diagnostics.DiagnosticsLogger.LogCategory.ERROR, "Missing permission declaration(s), Check if all required permissions are declared in your Manifest file.");
        }

        ApiLog.recordApiCall(NetPerformContext.class.getSimpleName(), "init", ApiLog.now());

        // The core is started before the services, and diagnostics are flushed only after both.
        monitor.startCore();
        monitor.startServices();
        Diagnostics.flush();
    }

    /**
     * @return true if the user opted in, false otherwise.
     */
    public static boolean isOptedIn()
    {
        try
        {
            // Any exception from Consent is reported and treated as not opted in.
            return Consent.isOptedIn();
        }
        catch (Exception exception)
        {
            //log the exception and exit
            Monitor.logException(exception);
        }

        return false;
    }

    /**
     * Indicate that NetPerformService's declared in manifest.xml.
     *
     * @return true if both NetPerformService and NetPerformJobService were declared,
     * NetPerformService alone for API lvl lower than Lollipop
     */
    public static boolean isAnyServiceDeclared()
    {
        // Service declarations are read from this app's own package entry. A failure to read them
        // is reported and counts as no service declared, which makes init throw.
        String packageName = Monitor.getContext().getPackageName();
        PackageManager packageManager = DeviceInfo.getPackageManager();
        PackageInfo packageInfo;

        try
        {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES);
        }
        catch (Exception e)
        {
            Monitor.logException(e);

            return false;
        }

        boolean hasService = isServiceDeclared(packageInfo, NetPerformService.class);

        // From Lollipop both services must be declared; below it NetPerformService alone is
        // enough.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
        {
            hasService = hasService && isServiceDeclared(packageInfo, NetPerformJobService.class);
        }

        return hasService;
    }

    public static boolean isServiceDeclared(PackageInfo packageInfo, Class<? extends Service> serviceClass)
    {
        // Matches the fully qualified class name exactly. Duplicate entries give the same result.
        String serviceClassName = serviceClass.getName();
        boolean hasService = false;

        // The package manager leaves services null when the package declares none.
        if (packageInfo.services != null)
        {
            for (ServiceInfo serviceInfo : packageInfo.services)
            {
                if (serviceInfo.name.equals(serviceClassName))
                {
                    hasService = true;
                }
            }
        }

        return hasService;
    }

    /**
     * Request to start using provided callback.
     *
     * @param stateListener custom callback NetPerformStateListener, notified about the state
     *                      immediately if the NetPerform is active, registered otherwise.
     * @see NetPerformContext.Permissions
     */
    public static void start(final NetPerformStateListener stateListener)
    {
        // The call is logged before the null check, so a call with a null listener is still
        // recorded before Validator rejects it.
        ApiLog.recordApiCall(NetPerformContext.class.getSimpleName(), "start", ApiLog.now());

        Validator.checkNotNull(stateListener, "stateListener");

        // When already active, onStarted runs synchronously on the caller's thread. Otherwise the
        // listener is kept by Monitor and notified later.
        if (Monitor.getRemoteState().isActive()) {
            stateListener.onStarted();
        } else {
            Monitor.getInstance().addStateListener(stateListener);
        }
    }

    /**
     * Stop monitoring, and removing the actual stateListener notifications.
     *
     * @param stateListener custom callback {@link NetPerformStateListener}, notified about the
     *                      stop immediately if the NetPerform is not active, removed otherwise.
     */
    public static void stop(final NetPerformStateListener stateListener)
    {
        ApiLog.recordApiCall(NetPerformContext.class.getSimpleName(), "stop", ApiLog.now());

        Validator.checkNotNull(stateListener, "stateListener");

        // When inactive, onStopped runs at once. When active, the listener is only removed and
        // onStopped is not called from here.
        if (!Monitor.getRemoteState().isActive()) {
            stateListener.onStopped();
        } else {
            Monitor.getInstance().removeStateListener(stateListener);
        }
    }

    /**
     * Reports the given exception to NetPerform.
     *
     * @param exception the exception to report, ignored if null
     */
    public static void onException(Exception exception)
    {
        if (exception != null)
        {
            Monitor.logException(exception);
        }
    }

    /**
     * Validates if personalization is activated for current user.
     *
     * @return true if personalization activated, false otherwise.
     */
    public static boolean isPersonalized()
    {
        // A remote HEARTBEAT status returns false before timing starts, so such calls are not
        // recorded in ApiLog.
        if (isDisabledRemotely())
        {
            return false;
        }

        final long startTime = ApiLog.now();
        try
        {
            return Monitor.isPersonalized();
        }
        catch (Exception exception)
        {
            Monitor.logException(exception);
        }
        finally
        {
            ApiLog.recordApiCall(NetPerformContext.class.getSimpleName(), "isPersonalized", startTime, ApiLog.now());
        }

        return false;
    }

    public static boolean isDisabledRemotely()
    {
        try
        {
            // Only the HEARTBEAT status counts as disabled. An exception while reading the state
            // is reported and counts as not disabled.
            return Monitor.getRemoteState().getStatus() == RemoteState.RemoteStatus.HEARTBEAT;
        }
        catch (Exception exception)
        {
            Monitor.logException(exception);
        }

        return false;
    }
}
