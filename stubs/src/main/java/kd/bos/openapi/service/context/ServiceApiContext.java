/* Stand-in for the Kingdee Cosmic platform: ServiceApiContext (the open-API request being served). */
package kd.bos.openapi.service.context;

import java.util.HashMap;
import java.util.Map;

public class ServiceApiContext {
    private static final ThreadLocal<Request> CURRENT = ThreadLocal.withInitial(Request::new);

    private ServiceApiContext() {
    }

    public static Request getRequest() {
        return CURRENT.get();
    }

    /** The host sets the request before it calls a controller method. */
    public static void setRequest(Request request) {
        CURRENT.set(request == null ? new Request() : request);
    }

    public static class Request {
        private Map<String, Object> data = new HashMap<>();
        private String path;

        public Request() {
        }

        public Request(String path, Map<String, Object> data) {
            this.path = path;
            this.data = data;
        }

        public Map<String, Object> getData() {
            return data;
        }

        public String getPath() {
            return path;
        }
    }
}
