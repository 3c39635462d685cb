package com.tm.trace.stats;

import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkStats2 {

    /**
     * A package as the package manager returned it.
     */
    public static class StatsEntry {
        private final PackageInfo packageInfo;

        public StatsEntry(PackageInfo packageInfo) {
            this.packageInfo = packageInfo;
        }

        /**
         * The declared services; empty unless they were asked for.
         */
        public List<ServiceEntry> getServices() {
            final List<ServiceEntry> services = new ArrayList<>();
            if (packageInfo.services != null) {
                for (ServiceInfo serviceInfo : packageInfo.services) {
                    services.add(new ServiceEntry(serviceInfo));
                }
            }
            return services;
        }
    }

    public static class ServiceEntry {
        private final ServiceInfo serviceInfo;

        public ServiceEntry(ServiceInfo serviceInfo) {
            this.serviceInfo = serviceInfo;
        }

        public String getClassName() {
            return serviceInfo.name;
        }
    }
}
