/*
 * Adapts one Retrofit service method to AbstractCallFactory: the service arrives as Object and is
 * cast to the stored class before the method reference runs.
 */
package api;

import java.util.Map;

import retrofit2.Call;

/** The call factory for one method of a Retrofit service interface. */
public final class ServiceCallFactory<S> extends AbstractCallFactory {

    /**
     * Usually a method reference, such as Service::postPingResult in ApiPoster.
     */
    public interface Method<S> {
        Call<String> call(S service, Map<String, String> headers, String body);
    }

    private final Class<S> serviceClass;
    private final Method<S> method;

    public ServiceCallFactory(Class<S> serviceClass, Method<S> method) {
        this.serviceClass = serviceClass;
        this.method = method;
    }

    @Override
    public Call newCall(Object service, Map<String, String> headerMap, String body) {
        // cast throws ClassCastException when the object is not an instance of serviceClass.
        return method.call(serviceClass.cast(service), headerMap, body);
    }

    @Override
    public Class getServiceClass() {
        return serviceClass;
    }
}
