/*
 * Wraps a process description from one of four sources in the platform's RunningAppProcessInfo
 * shape, so callers can handle them all the same way. Each public constructor tags the instance
 * with its ProcessSource and fills pid, uid, package list and name from what that source offers.
 * Sources without an importance value get -1. Unparceling goes through CREATOR and the inherited
 * readFromParcel, so those objects come back as ProcessInfo.
 */
package com.tm.storage;

import android.app.ActivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.tm.system.stats.ProcessStats.StatsEntry;

import java.util.List;

public class ProcessInfo extends ActivityManager.RunningAppProcessInfo {

    /**
     * Where the process data came from; null for an instance read from a Parcel.
     */
    public ProcessSource source;

    public ProcessInfo(ActivityManager.RunningAppProcessInfo appProcessInfo) {
        super();
        source = ProcessSource.RUNNING_APP_PROC_INFO;

        importance = appProcessInfo.importance;
        importanceReasonCode = appProcessInfo.importanceReasonCode;
        importanceReasonComponent = appProcessInfo.importanceReasonComponent;
        lru = appProcessInfo.lru;
        pid = appProcessInfo.pid;
        pkgList = appProcessInfo.pkgList;
        processName = appProcessInfo.processName;
        uid = appProcessInfo.uid;

    }

    public ProcessInfo(ActivityManager.RunningServiceInfo info) {
        super();
        source = ProcessSource.RUNNING_SERVICE_INFO;
        importance = -1;
        pid = info.pid;
        // A service reports no package list, so its process name becomes the only entry, as in the
        // traffic and stats constructors.
        pkgList = new String[] { info.process };
        processName = info.process;
        uid = info.uid;
    }

    public ProcessInfo(String packageName, int uid) {
        super();
        source = ProcessSource.SIG_TRAFFIC;
        importance = -1;
        pid = -1;
        pkgList = new String[] {  packageName };
        processName = packageName;
        this.uid = uid;
    }

    private ProcessInfo(Parcel in) {
        readFromParcel(in);
    }

    public ProcessInfo(int pid, String processName, List<StatsEntry> stats) {
        super();
        source = ProcessSource.PROCESS_STATS;
        importance = -1;
        this.pid = pid;
        pkgList = new String[] { processName };
        this.processName = processName;
        // Takes the uid of the first stats entry whose process name matches exactly. If none
        // matches, uid keeps whatever the superclass constructor set.
        for (StatsEntry entry : stats) {
            if (entry.getProcessName().equals(processName)) {
                uid = entry.getUid();
                return;
            }
        }

    }

    /**
     * Declared here so that reading from a Parcel yields this subclass rather than the superclass
     * type.
     */
    public static final Creator<ProcessInfo> CREATOR = new Creator<ProcessInfo>() {
        @Override
        public ProcessInfo createFromParcel(Parcel in) {
            return new ProcessInfo(in);
        }

        @Override
        public ProcessInfo[] newArray(int size) {
            return new ProcessInfo[size];
        }
    };

    public enum ProcessSource {
        RUNNING_APP_PROC_INFO,
        RUNNING_SERVICE_INFO,
        PROCESS_STATS,
        SIG_TRAFFIC
    }
}
