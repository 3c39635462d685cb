/*
 * Implements SimInfo on top of Android's TelephonyManager. The manager is either looked up lazily
 * from a context or handed in by the second constructor already bound to one subscription. Most
 * queries first call getTelephonyManager, then branch on the SDK level from
 * DeviceInfo.getSdkVersion and on Monitor.getPermissions().hasReadPhoneState() or carrier
 * privileges, returning an empty string, a platform "none/unknown/idle" constant, an empty list or
 * null as fallback. Per-subscription queries go through withSubscriptionId, which on N and later
 * returns a new wrapper around a subscription-bound manager, so the single-SIM rules run again on
 * that wrapper. Calls with no public API on a release are reached by reflection, and their
 * failures go to Monitor.logException. Cell data flows from getRegisteredCellInfo through
 * findCellInfo, which picks the cell matching the operator's MCC and MNC, into CellLocationInfo.
 */
package com.tm.device2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tm.cell.CellLocationInfo;
import com.tm.core.CellInfoProvider;
import com.tm.time.Clock;
import com.tm.device.OperatorInfo;
import com.tm.device.connection.ConnectionInfo;
import com.tm.device.network.SimInfo;
import com.tm.events.CellInfoListener;
import com.tm.events.cellinfo.CellInfoFreshness;
import com.tm.monitoring.Monitor;
import com.tm.network.NetworkType;
import com.tm.network.NetworkInfo2;
import com.tm.storage.ReflectionHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

@SuppressLint("MissingPermission")
public class TelephonyWrapper implements SimInfo {

    /**
     * getTelephonyManager dereferences context only while this is null, so a wrapper built by the
     * subscription constructor, which has no context, relies on this being set there.
     */
    public TelephonyManager telephonyManager;
    public Context context;
    /**
     * -1 means no specific subscription. Only values above -1 switch getNetworkOperator and
     * withSubscriptionId to a per-subscription path.
     */
    public int subscriptionId = -1;
    /**
     * Set when getServiceState throws; from then on the carrier-privilege branch of
     * getServiceStateInfo is skipped, while the hasReadPhoneState branch on O and later can still
     * reach the call.
     */
    public boolean serviceStateFailed = false;

    public TelephonyWrapper(Context context) {
        this.context = context;
    }

    public TelephonyWrapper(TelephonyManager telephonyManager, int subscriptionId) {
        this.telephonyManager = telephonyManager;
        this.subscriptionId = subscriptionId;
    }

    /**
     * Callers null-check this result and then read the telephonyManager field directly, relying on
     * this call having filled it.
     */
    public final TelephonyManager getTelephonyManager() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasMultipleSims() {
        TelephonyManager telManager = getTelephonyManager();
        // From M the modem count decides, so two or more slots mean multiple SIMs; before M, or
        // with no manager, the answer is true only if Monitor reports a connected ConnectionInfo
        // and the SDK is at least JELLY_BEAN_MR2.
        if (telManager != null && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M) {
            return getActiveSimCount() > 1;
        } else {
            final ConnectionInfo info = Monitor.getInstance().getConnectionInfo();

            return info != null
                    && info.isConnected()
                    && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        }
    }

    @Override
    public void listenPhoneState(PhoneStateListener phoneStateListener, int events) {
        if (getTelephonyManager() != null) {
            telephonyManager.listen(phoneStateListener, events);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public String getNetworkOperator() {
        // A wrapper bound to a subscription (id 0 or above) takes the per-subscription path; for
        // example, the wrapper returned by withSubscriptionId(2) on N or later routes this call to
        // getNetworkOperatorForSubscription(2).
        if (subscriptionId > -1) {
            return getNetworkOperatorForSubscription(subscriptionId);
        }
        return getTelephonyManager() != null ? telephonyManager.getNetworkOperator() : "";
    }

    @SuppressWarnings("deprecation")
    public final String getNetworkOperatorForSubscription(int subId) {
        final int sdkInt = DeviceInfo.getSdkVersion();
        // Only multi-SIM devices below O call the hidden int overload through reflection; in every
        // other case the manager's own getNetworkOperator is returned and subId is not passed on.
        if (hasMultipleSims() && sdkInt < Build.VERSION_CODES.O) {
            return invokeTelephonyMethod("getNetworkOperator", subId);
        }
        return getTelephonyManager() != null ? telephonyManager.getNetworkOperator() : "";
    }

    @Override
    public String getSimOperator() {
        return getTelephonyManager() != null ?
                telephonyManager.getSimOperator() : "";

    }

    @Override
    public Boolean isNetworkRoaming() {
        // A missing manager gives null, so callers can tell "unknown" apart from false.
        return getTelephonyManager() != null ? telephonyManager.isNetworkRoaming() : null;
    }

    @Override
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public CellLocationInfo getCellLocationInfo() {
        // With Monitor disabled this returns an empty CellLocationInfo rather than null.
        if (!Monitor.isEnabled()) {
            return new CellLocationInfo();
        }

        // From O the location is built from registered CellInfo entries via getCellInfoForApi26;
        // earlier releases read the deprecated CellLocation and pair it with the network operator
        // code, name and country ISO.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.O) {
            return getCellInfoForApi26();
        } else {
            final OperatorInfo operatorInfo = new OperatorInfo(OperatorInfo.Source.NETWORK);

            operatorInfo.setOperator(getTelephonyManager().getNetworkOperator());
            operatorInfo.setOperatorName(getTelephonyManager().getNetworkOperatorName());
            operatorInfo.setCountryIso(getTelephonyManager().getNetworkCountryIso());

            return CellLocationInfo.fromCellLocation(getTelephonyManager().getCellLocation(), operatorInfo);
        }
    }

    @Override
    @SuppressLint("HardwareIds")
    public String getSubscriberId() {
        if (getTelephonyManager() == null) {
            return "";
        }

        // Below Q the subscriber id needs hasReadPhoneState; from Q only carrier privileges unlock
        // it, and every other combination ends in an empty string.
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.Q
                && Monitor.getPermissions().hasReadPhoneState()) {
            return getTelephonyManager().getSubscriberId();
        }

        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q
                && hasCarrierPrivileges()) {
            return getTelephonyManager().getSubscriberId();
        }

        return "";
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public String getSubscriberIdForSubscription(int subscriptionId) {
        // M has no public per-subscription call, so the int overload is reached by reflection. N
        // and later bind a manager through withSubscriptionId; from Q that takes carrier privileges.
        if (DeviceInfo.getSdkVersion() == Build.VERSION_CODES.M) {
            return getSubscriberIdViaReflection(subscriptionId);
        } else if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q) {
            return getSubscriberIdApi29(subscriptionId);
        } else if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.N) {
            return getSubscriberIdApi24(subscriptionId);
        }
        // Releases below M, and the N-to-P or Q paths when their checks fail, end with an empty
        // string.
        return "";
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final String getSubscriberIdViaReflection(int subId) {
        if (getTelephonyManager() != null
                && Monitor.getPermissions().hasReadPhoneState()) {
            try {
                // Resolves the manager's runtime class so getDeclaredMethod finds the int overload
                // declared on it; a missing method or a failing invoke is logged and falls through
                // to the empty string.
                final Class<?> cls = Class.forName(telephonyManager.getClass().getName());
                if (cls != null) {
                    final Method method = cls.getDeclaredMethod("getSubscriberId", int.class);

                    if (method != null) {
                        method.setAccessible(true);
                        return (String) method.invoke(telephonyManager, subId);
                    }
                }
            } catch (Exception e) {
                Monitor.logException(e);
            }
        }
        return "";
    }


    @TargetApi(Build.VERSION_CODES.N)
    public final String getSubscriberIdApi24(int subId) {
        if (getTelephonyManager() != null
                && Monitor.getPermissions().hasReadPhoneState()) {
            // The null check above guarantees withSubscriptionId returns a wrapper here. The bound
            // wrapper applies the per-release rules of getSubscriberId again.
            return withSubscriptionId(subId).getSubscriberId();
        }
        return "";
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public final String getSubscriberIdApi29(int subId) {
        if (getTelephonyManager() != null
                && hasCarrierPrivileges()) {
            // Same chain as getSubscriberIdApi24 but gated on carrier privileges, which the bound
            // wrapper's getSubscriberId checks again on Q and later.
            return withSubscriptionId(subId).getSubscriberId();
        }
        return "";
    }

    @Override
    public String getDeviceId() {
        if (getTelephonyManager() == null) {
            return "";
        }

        // Below O with the permission, the legacy getDeviceId is used; below O without it, control
        // falls to getDeviceIdDefault, which rechecks the permission and returns an empty string;
        // O to P reads IMEI/MEID with the permission; Q and later read it only with carrier
        // privileges.
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.O
                && Monitor.getPermissions().hasReadPhoneState()) {
            return telephonyManager.getDeviceId();
        }

        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.Q) {
            return getDeviceIdDefault();
        }

        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q) {
            return getDeviceIdApi29();
        }

        return "";
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public String getDeviceIdForSlot(int simSlotIndex) {
        if (getTelephonyManager() != null
                && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M) {
            // Uses the same SDK bands as getDeviceId with the slot index passed through; below M,
            // or with no manager, the result is an empty string.
            if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.O
                    && Monitor.getPermissions().hasReadPhoneState()) {
                return telephonyManager.getDeviceId(simSlotIndex);
            } else if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.Q) {
                return getDeviceIdLegacy(simSlotIndex);
            } else {
                return getDeviceIdModern(simSlotIndex);
            }
        }
        return "";
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final String getDeviceIdDefault() {
        // A null slot makes getImeiOrMeid use the no-argument getImei or getMeid.
        return getDeviceIdLegacy(null);
    }

    public final String getDeviceIdApi29() {
        return getDeviceIdModern(null);
    }

    public final String getDeviceIdLegacy(Integer simSlotIndex) {
        if (Monitor.getPermissions().hasReadPhoneState()) {
            return getImeiOrMeid(simSlotIndex);
        }
        return "";
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public final String getDeviceIdModern(Integer simSlotIndex) {
        if (hasCarrierPrivileges()) {
            return getImeiOrMeid(simSlotIndex);
        }
        return "";
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final String getImeiOrMeid(Integer simSlotIndex) {
        if (getTelephonyManager() == null) {
            return "";
        }

        // CDMA identifies the device by MEID, other networks by IMEI. If getNetworkType returns
        // UNKNOWN for lack of permission, the IMEI is read.
        if (getNetworkType() == NetworkType.NetworkCodeEntry.CDMA.getCode()) {
            return simSlotIndex != null ? telephonyManager.getMeid(simSlotIndex) : telephonyManager.getMeid();
        } else {
            return simSlotIndex != null ? telephonyManager.getImei(simSlotIndex) : telephonyManager.getImei();
        }
    }

    public final String invokeTelephonyMethod(String methodName, Integer subscriptionId) {
        try {
            // A null subscriptionId looks up the no-argument overload, otherwise the one taking
            // one int, and the Integer is unboxed when invoked; a null reflector, a null method or
            // any exception yields an empty string.
            if (methodName == null || methodName.isEmpty()) {
                return "";
            }

            final ReflectionHelper reflector = createTelephonyReflector();
            if (reflector == null) {
                return "";
            }

            final Method method = subscriptionId == null
                    ? reflector.getMethod(methodName, new Class[0])
                    : reflector.getMethod(methodName, new Class[]{int.class});

            if (method != null) {
                return subscriptionId == null
                        ?
                        (String) method.invoke(reflector.getTarget())
                        : (String) method.invoke(reflector.getTarget(), subscriptionId);
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
        return "";
    }

    public final ReflectionHelper createTelephonyReflector() {
        if (getTelephonyManager() != null) {
            try {
                // A ClassNotFoundException is dropped without logging and other failures are
                // logged; both return null, which invokeTelephonyMethod turns into an empty
                // string.
                final Class<?> cls = Class.forName(telephonyManager.getClass().getName());
                if (cls != null) {
                    return new ReflectionHelper(telephonyManager, cls);
                }
            } catch (ClassNotFoundException cnfe) {
                // ignored
            } catch (Exception e) {
                Monitor.logException(e);
            }
        }
        return null;
    }

    @Override
    public int getDataActivity() {
        return getTelephonyManager() != null ?
                telephonyManager.getDataActivity() : TelephonyManager.DATA_ACTIVITY_NONE;

    }

    @Override
    public int getSimState() {
        return getTelephonyManager() != null ?
                telephonyManager.getSimState() : TelephonyManager.SIM_STATE_UNKNOWN;
    }

    @Override
    public String getSimCountryIso() {

        return getTelephonyManager() != null ?
                telephonyManager.getSimCountryIso() : "";
    }

    @Override
    public String getSimOperatorName() {
        return getTelephonyManager() != null ?
                telephonyManager.getSimOperatorName() : "";
    }

    @Override
    public String getNetworkCountryIso() {
        return getTelephonyManager() != null ?
                telephonyManager.getNetworkCountryIso() : "";
    }

    @Override
    public String getNetworkOperatorName() {
        return getTelephonyManager() != null ?
                telephonyManager.getNetworkOperatorName() : "";
    }

    @Override
    public int getNetworkType() {
        if (getTelephonyManager() == null) {
            return NetworkType.NetworkCodeEntry.UNKNOWN.getCode();
        }

        // From N the data network type is read, which needs hasReadPhoneState or carrier
        // privileges; without either it reports UNKNOWN, and getImeiOrMeid then reads the IMEI.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.N) {
            return getDataNetworkType();
        }
        return getTelephonyManager().getNetworkType();
    }

    @TargetApi(Build.VERSION_CODES.N)
    public final int getDataNetworkType() {
        if (getTelephonyManager() != null
                && (Monitor.getPermissions().hasReadPhoneState() || hasCarrierPrivileges())) {
            return telephonyManager.getDataNetworkType();
        }
        return NetworkType.NetworkCodeEntry.UNKNOWN.getCode();
    }

    @Override
    public int getCallState() {
        return getTelephonyManager() != null ?
                telephonyManager.getCallState() : TelephonyManager.CALL_STATE_IDLE;
    }

    @Override
    public List<CellInfo> getAllCellInfo() {
        // Below JELLY_BEAN_MR1 there is no cell list. Below Q the platform list is passed through
        // with null mapped to empty; from Q it is also filtered by age.
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Collections.emptyList();
        }

        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.Q) {
            return getAllCellInfoLegacy();
        }

        return getAllCellInfoFresh();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @SuppressWarnings("deprecation")
    public final List<CellInfo> getAllCellInfoLegacy() {
        if (getTelephonyManager() != null && Monitor.isEnabled()) {
            final List<CellInfo> ret = telephonyManager.getAllCellInfo();

            if (ret != null) {
                return ret;
            }
        }
        return Collections.emptyList();
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public final List<CellInfo> getAllCellInfoFresh() {
        if (getTelephonyManager() != null && Monitor.isEnabled()) {
            final List<CellInfo> ret = telephonyManager.getAllCellInfo();

            // The list is checked against Clock.now() with the limit 30L; a list that
            // CellInfoFreshness.isStale flags is replaced by an empty one.
            if (!CellInfoFreshness.isStale(ret, Clock.now(), 30L)) {
                return ret;
            }
        }
        return Collections.emptyList();
    }

    @Override
    public int getPhoneType() {
        return getTelephonyManager() != null ?
                telephonyManager.getPhoneType() : TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public String getDeviceSoftwareVersion() {
        if (getTelephonyManager() != null
                && Monitor.getPermissions().hasReadPhoneState()) {
            return telephonyManager.getDeviceSoftwareVersion();
        }
        return "";
    }

    @Override
    public boolean hasIccCard() {
        return getTelephonyManager() != null
                && telephonyManager.hasIccCard();
    }

    @Override
    public int getDataState() {
        return getTelephonyManager() != null ?
                telephonyManager.getDataState() : TelephonyManager.DATA_DISCONNECTED;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getMultiSimConfiguration() {
        // Only up to O is the hidden no-argument getMultiSimConfiguration invoked and its result
        // turned into text; a null result makes toString throw, and that is caught and logged like
        // any other failure.
        if (getTelephonyManager() != null
                && DeviceInfo.getSdkVersion() <= Build.VERSION_CODES.O) {
            try {
                final Class<?> cls = Class.forName(telephonyManager.getClass().getName());
                if (cls != null) {
                    final Method method = cls.getDeclaredMethod("getMultiSimConfiguration");

                    if (method != null) {
                        method.setAccessible(true);
                        return method.invoke(telephonyManager).toString();
                    }
                }
            } catch (Exception e) {
                Monitor.logException(e);
            }
        }
        return "";
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final CellLocationInfo getCellInfoForApi26() {
        // Registered cells are narrowed to the one matching the current operator; fromCellInfo
        // receives null when there are no registered cells or no operator info.
        return CellLocationInfo.fromCellInfo(
                findCellInfo(getRegisteredCellInfo(), CellInfoProvider.getOperatorInfo(this)));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @SuppressWarnings("MissingPermission")
    @Override
    public List<CellInfo> getRegisteredCellInfo() {
        if (!Monitor.isEnabled()) {
            return new ArrayList<>();
        }

        final List<CellInfo> ret = new ArrayList<>();

        // Keeps only cells whose isRegistered is true; a null or empty platform list yields an
        // empty, non-null list.
        if (DeviceInfo.getSdkVersion() > Build.VERSION_CODES.JELLY_BEAN
                && getTelephonyManager() != null) {
            final List<CellInfo> lst = telephonyManager.getAllCellInfo();

            if (lst != null && !lst.isEmpty()) {
                for (CellInfo cellInfo : lst) {
                    if (cellInfo.isRegistered()) {
                        ret.add(cellInfo);
                    }
                }
            }
        }

        return ret;
    }

    public final CellInfo findCellInfo(List<CellInfo> lst, OperatorInfo opInfo) {
        // A single entry is returned without comparing codes; with several, the first one whose
        // MCC and MNC equal the operator's wins, otherwise the first entry, e.g. cells 262/01 and
        // 262/02 with operator 262/02 return the second.
        if (DeviceInfo.getSdkVersion() <= Build.VERSION_CODES.JELLY_BEAN_MR1
                || lst == null
                || lst.isEmpty()
                || opInfo == null) {
            return null;
        }

        if (lst.size() == 1) {
            return lst.get(0);
        }

        final int mcc = opInfo.getMcc();
        final int mnc = opInfo.getMnc();

        for (CellInfo cellInfo : lst) {
            if (matchesCell(mcc, mnc, cellInfo)) {
                return cellInfo;
            }
        }
        return lst.get(0);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final boolean matchesCell(int mcc, int mnc, CellInfo cellInfo) {
        // Only GSM, WCDMA and LTE identities are compared; any other CellInfo subtype, such as
        // CDMA, returns false here, so findCellInfo falls back to the first entry.
        if (DeviceInfo.getSdkVersion() <= Build.VERSION_CODES.JELLY_BEAN_MR1 || cellInfo == null) {
            return false;
        }

        if (cellInfo instanceof CellInfoGsm) {
            final CellIdentityGsm cid = ((CellInfoGsm) cellInfo).getCellIdentity();

            return cid.getMcc() == mcc && cid.getMnc() == mnc;
        }

        if (cellInfo instanceof CellInfoWcdma) {
            final CellIdentityWcdma cid = ((CellInfoWcdma) cellInfo).getCellIdentity();

            return cid.getMcc() == mcc && cid.getMnc() == mnc;
        }

        if (cellInfo instanceof CellInfoLte) {
            final CellIdentityLte cid = ((CellInfoLte) cellInfo).getCellIdentity();

            return cid.getMcc() == mcc && cid.getMnc() == mnc;
        }

        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public SimInfo forSubscription(int subId) {
        return withSubscriptionId(subId);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public TelephonyWrapper withSubscriptionId(int subId) {
        if (getTelephonyManager() == null) {
            return null;
        }

        if (subId > -1
                && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.N) {
            return new TelephonyWrapper(telephonyManager.createForSubscriptionId(subId), subId);
        }
        return this;
    }

    @Override
    public int getSubscriptionId() {
        return subscriptionId;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public boolean isDataEnabled() {
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.O
                && getTelephonyManager() != null) {
            return telephonyManager.isDataEnabled();
        }
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public boolean hasCarrierPrivileges() {
        if (getTelephonyManager() != null
                && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return telephonyManager.hasCarrierPrivileges();
        }
        return false;
    }

    @Override
    public void placeCall(String target) {
        // Only up to O and with hasCallPhone; on JELLY_BEAN_MR2 and later the hidden call takes
        // the package name from Monitor before the target. A missing method or a failing invoke is
        // logged and no call is placed.
        if (getTelephonyManager() != null
                && Monitor.getPermissions().hasCallPhone()
                && DeviceInfo.getSdkVersion() <= Build.VERSION_CODES.O) {
            Class[] parameterTypes = new Class[]{String.class};

            // newer platforms take the calling package as first argument
            if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                parameterTypes = new Class[]{String.class, String.class};
            }

            try {
                final Method method = telephonyManager.getClass().getDeclaredMethod("call", parameterTypes);

                if (method != null) {
                    method.setAccessible(true);

                    if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        method.invoke(telephonyManager, Monitor.getPackageName(), target);
                    } else {
                        method.invoke(telephonyManager, target);
                    }
                }
            } catch (Exception e) {
                Monitor.logException(e);
            }
        }
    }

    @Override
    public void endCall() {
        // Same gates as placeCall; the hidden no-argument endCall is invoked through reflection,
        // and failures are only logged.
        if (getTelephonyManager() != null
                && Monitor.getPermissions().hasCallPhone()
                && DeviceInfo.getSdkVersion() <= Build.VERSION_CODES.O) {
            try {
                final Method method = telephonyManager.getClass().getDeclaredMethod("endCall");

                if (method != null) {
                    method.setAccessible(true);
                    method.invoke(telephonyManager);
                }
            } catch (Exception e) {
                Monitor.logException(e);
            }
        }
    }

    @Override
    public NetworkInfo2 getServiceStateInfo() {

        // There are two ways in: Q and later with carrier privileges while serviceStateFailed is
        // false, or O and later with hasReadPhoneState. A thrown exception is logged and sets
        // serviceStateFailed, and like a null state it yields NetworkInfo2.getDefault().
        if (getTelephonyManager() != null
                && ((DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q && hasCarrierPrivileges() && !serviceStateFailed)
                || (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.O && Monitor.getPermissions().hasReadPhoneState()))) {
            ServiceState serviceState = null;
            try {
                serviceState = getTelephonyManager().getServiceState();
            } catch (Exception e) {
                Monitor.logException(e);
                serviceStateFailed = true;
            }
            return serviceState != null ?
                    new NetworkInfo2(serviceState) : NetworkInfo2.getDefault();
        }
        return NetworkInfo2.getDefault();
    }

    @Override
    public String getTypeAllocationCode() {
        return getTypeAllocationCodeForSlot(0);
    }

    @Override
    public String getTypeAllocationCodeForSlot(int slot) {
        // From Q the platform's getTypeAllocationCode is used; earlier the code is cut from the
        // device id, so it follows the same permission rules as getDeviceIdForSlot (M to P) or
        // getDeviceId (below M).
        if (getTelephonyManager() != null) {
            if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q) {
                return getTypeAllocationCodeApi29(slot);
            } else if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M) {
                return truncateToTypeAllocationCode(getDeviceIdForSlot(slot));
            } else {
                return truncateToTypeAllocationCode(getDeviceId());
            }
        }

        return "";
    }

    public final String truncateToTypeAllocationCode(String candidate) {
        // Takes the first eight characters of the trimmed id; e.g. "123456789012345" gives
        // "12345678", while null or anything shorter than eight characters after trimming gives an
        // empty string.
        if (candidate == null || candidate.trim().length() < 8) {
            return "";
        }

        return candidate.trim().substring(0, 8);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public final String getTypeAllocationCodeApi29(int subSlot) {
        // getTypeAllocationCodeForSlot calls this only after confirming a manager, so the result
        // of getTelephonyManager is not null-checked here.
        return getTelephonyManager().getTypeAllocationCode(subSlot);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.Q)
    public void requestCellInfoUpdate(Executor executor, CellInfoListener cellInfoListener) {
        // Results arrive on the given executor, and only non-null lists reach cellInfoListener. A
        // platform error is logged and handed to the default callback without calling the
        // listener, and a synchronous failure is logged to Logcat and to Monitor.
        if (getTelephonyManager() != null
                && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q
                && Monitor.isEnabled()) {

            try {
                getTelephonyManager().requestCellInfoUpdate(executor, new TelephonyManager.CellInfoCallback() {
                    @Override
                    public void onCellInfo(List<CellInfo> list) {
                        if (list != null) {
                            cellInfoListener.onCellInfo(list);
                        }
                    }

                    @Override
                    public void onError(int errorCode, Throwable detail) {
                        Monitor.logException(detail);
                        super.onError(errorCode, detail);
                    }
                });
            } catch (Exception e) {
                Log.e("TM_RO", "requestCellInfoUpdate: ", e);
                Monitor.logException(e);
            }
        }
    }

    @SuppressLint("NewApi")
    public int getActiveSimCount() {
        if (getTelephonyManager() != null) {
            // R and later use getActiveModemCount, M to Q use getPhoneCount; with no manager or
            // below M the count defaults to 1, which hasMultipleSims reads as single-SIM.
            if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.R) {
                return telephonyManager.getActiveModemCount();
            } else if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M) {
                return telephonyManager.getPhoneCount();
            }
        }
        return 1;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.P)
    public CharSequence getSimCarrierName() {
        // From P the carrier id name is returned when non-null; otherwise, or with no manager, the
        // result is an empty string.
        return (getTelephonyManager() != null && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.P
                && telephonyManager.getSimCarrierIdName() != null) ?
                telephonyManager.getSimCarrierIdName() : "";
    }

    @Override
    public void requestLocationUpdate() {
        // The manager is only checked for presence; the request itself is the static CellLocation
        // call.
        if (getTelephonyManager() != null) {
            CellLocation.requestLocationUpdate();
        }
    }
}
