// Stand-in for the device's network statistics service ("netstats"): it keeps the bytes each uid
// received and sent on the mobile network and on Wi-Fi as the device host feeds them, and answers a
// session's per-uid summary for a mobile or Wi-Fi template. Other calls are not served.
package android.net;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;

public class DeviceNetworkStatsService {
    private final Map<Integer, long[]> mobile = new TreeMap<>();
    private final Map<Integer, long[]> wifi = new TreeMap<>();

    /** Adds traffic of a uid on the mobile network (onMobile) or on Wi-Fi. */
    public synchronized void addTraffic(boolean onMobile, int uid, long rxBytes, long txBytes) {
        long[] counters = (onMobile ? mobile : wifi).computeIfAbsent(uid, key -> new long[2]);
        counters[0] += rxBytes;
        counters[1] += txBytes;
    }

    /** The service interface, as the device's service manager hands it out. */
    public INetworkStatsService asService() {
        // Only getSummaryForAllUid is answered, and it ignores the template's time range and
        // returns everything added so far. Every other session call returns null, as does every
        // service call but openSession, whereas Android's network statistics service serves them.
        final INetworkStatsSession session = proxy(INetworkStatsSession.class, (method, args) ->
                "getSummaryForAllUid".equals(method.getName()) ? getSummaryForAllUid((NetworkTemplate) args[0]) : null);
        return proxy(INetworkStatsService.class, (method, args) -> "openSession".equals(method.getName()) ? session : null);
    }

    private synchronized NetworkStats getSummaryForAllUid(NetworkTemplate template) {
        boolean onWifi = template.getMatchRule() == NetworkTemplate.MATCH_WIFI;
        Map<Integer, long[]> source = onWifi ? wifi : mobile;
        NetworkStats stats = new NetworkStats(System.currentTimeMillis(), source.size());
        for (Map.Entry<Integer, long[]> entry : source.entrySet()) {
            stats = stats.insertEntry(onWifi ? "wlan0" : "rmnet0", entry.getKey(), 0, 0,
                    entry.getValue()[0], 0, entry.getValue()[1], 0, 0);
        }
        return stats;
    }

    private interface Call {
        Object answer(Method method, Object[] args);
    }

    private <T> T proxy(Class<T> type, Call call) {
        InvocationHandler handler = (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return "equals".equals(method.getName()) ? self == args[0]
                        : "hashCode".equals(method.getName()) ? System.identityHashCode(self) : type.getSimpleName() + " of the device";
            }
            return call.answer(method, args);
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    @Override
    public synchronized String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Integer, long[]> entry : mobile.entrySet()) {
            text.append(text.length() == 0 ? "" : ", ").append("uid ").append(entry.getKey())
                    .append(" mobile rx=").append(entry.getValue()[0]).append(" tx=").append(entry.getValue()[1]);
        }
        return text.toString();
    }
}
