/*
 * Wraps a built Retrofit so that annotated API interfaces are served through a twin interface that
 * Retrofit implements. The Builder passes its settings straight on to a Retrofit.Builder; create
 * either defers to Retrofit, or finds the twin by naming convention, has Retrofit implement it and
 * returns a dynamic proxy that forwards each call by method name and parameter types.
 */
package retrofit2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import okhttp3.OkHttpClient;

/**
 * Retrofit with one addition: {@link #create} of an API marked {@link RetrofitService} builds its
 * {@code <SimpleName>_Internal} twin (top level, same package) and forwards each call to the twin's
 * method of the same name and parameters. Any other API is created by Retrofit as usual.
 */
public final class RetrofitEx {
    private final Retrofit retrofit;

    private RetrofitEx(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        // Unannotated interfaces take the plain Retrofit path unchanged.
        if (!service.isAnnotationPresent(RetrofitService.class)) {
            return retrofit.create(service);
        }
        Class<?> internal;
        try {
            // For api.UserApi the name looked up is api.UserApi_Internal; a class with no package
            // gives just UserApi_Internal.
            String pkg = service.getPackage() == null ? "" : service.getPackage().getName() + ".";
            // Loaded and initialised through the service's own class loader, so the twin must be
            // visible to that loader.
            internal = Class.forName(pkg + service.getSimpleName() + "_Internal", true, service.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no _Internal twin for " + service.getName(), e);
        }
        // Retrofit implements the twin, so the twin's annotations decide how each request is made.
        Object target = retrofit.create(internal);
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            // equals, hashCode and toString go straight to the Retrofit-made instance, without a
            // lookup by name.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(target, args);
            }
            // Looked up on every call; the twin's return value is handed back as it is, so it must
            // fit the service method's return type.
            Method twin = internal.getMethod(method.getName(), method.getParameterTypes());
            try {
                return twin.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so that callers see the exception the twin's call
                // itself threw.
                throw e.getCause();
            }
        });
    }

    /**
     * Mirrors only these four Retrofit.Builder settings; build fails as Retrofit's does when no
     * base URL was set.
     */
    public static final class Builder {
        private final Retrofit.Builder builder = new Retrofit.Builder();

        public Builder client(OkHttpClient client) {
            builder.client(client);
            return this;
        }

        public Builder addConverterFactory(Converter.Factory factory) {
            builder.addConverterFactory(factory);
            return this;
        }

        public Builder addCallAdapterFactory(CallAdapter.Factory factory) {
            builder.addCallAdapterFactory(factory);
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            builder.baseUrl(baseUrl);
            return this;
        }

        public RetrofitEx build() {
            return new RetrofitEx(builder.build());
        }
    }
}
