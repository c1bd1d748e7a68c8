/* Stand-in for the Kingdee Cosmic platform: ServiceFactory (platform services by interface). */
package kd.bos.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.license.api.ILicenseService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.metadata.MetadataService;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();
    /** Operation logs written through ILogService. */
    public static final List<AppLogInfo> APP_LOGS = Collections.synchronizedList(new ArrayList<>());

    static {
        SERVICES.put(ILogService.class, new ILogService() {
            @Override
            public void addLog(AppLogInfo info) {
                APP_LOGS.add(info);
            }

            @Override
            public void addBatchLog(List<AppLogInfo> infos) {
                APP_LOGS.addAll(infos);
            }
        });
        SERVICES.put(JobDispatcher.class, new JobDispatcher() {
            @Override
            public String dispatch(JobInfo job) {
                return JobClient.dispatch(job);
            }

            @Override
            public void deleteJob(String jobId) {
                JobClient.deleteJob(jobId);
            }
        });
        // 3: flagship edition (no licence is installed, see LicenseServiceHelper)
        SERVICES.put(ILicenseService.class, (ILicenseService) () -> 3);
        SERVICES.put(MetadataService.class, (MetadataService) formId -> {
            try {
                Class<?> c = Class.forName("kd.bos.host.Metadata");
                Object json = c.getMethod("json", String.class).invoke(null, formId);
                return json == null ? null : json.toString();
            } catch (ReflectiveOperationException e) {
                return null;
            }
        });
    }

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        Object s = SERVICES.get(type);
        if (s == null) {
            throw new UnsupportedOperationException("stand-in: no service " + type.getName());
        }
        return (T) s;
    }

    public static <T> void register(Class<T> type, T impl) {
        SERVICES.put(type, impl);
    }
}
