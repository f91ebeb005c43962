// Stand-in for the host platform's service registry: services.properties on the class path maps an
// interface name to the class that implements it; one instance per interface.
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    private ServiceFactory() {
    }

    public static synchronized Object getService(Class<?> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            Properties registry = new Properties();
            try (InputStream in = ServiceFactory.class.getClassLoader().getResourceAsStream("services.properties")) {
                if (in != null) {
                    registry.load(in);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            String className = registry.getProperty(type.getName());
            if (className == null) {
                throw new IllegalStateException("no service registered for " + type.getName());
            }
            try {
                service = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + className, e);
            }
            SERVICES.put(type, service);
        }
        return service;
    }
}
