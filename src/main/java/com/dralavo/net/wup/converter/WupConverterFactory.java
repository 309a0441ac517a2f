/*
 * Converts Retrofit bodies to and from the JSON WUP envelope. When Retrofit asks for a request
 * converter, the method's annotations pick the servant, function, identity provider and extra
 * parameter. The returned lambda then builds the envelope for each call. The response converter
 * parses the envelope and chooses what to return from the declared type. Both converters share one
 * Gson instance and the servant and provider given to create.
 */
package com.dralavo.net.wup.converter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * The app's WUP wire form over HTTP POST, JSON both ways.
 * Request: {"servant": s, "func": f, "params": {"tId": provided, other provider keys..., "req": body}}.
 * Response: {"code": int, "msg": string, "rsp": output struct}. A call returning Integer gets the code,
 * one returning {@link WupResponse} gets code, msg and output, any other type gets the output.
 */
public final class WupConverterFactory extends Converter.Factory {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final Gson gson = new Gson();
    private final String servant;
    private final DataProvider dataProvider;

    private WupConverterFactory(String servant, DataProvider dataProvider) {
        this.servant = servant;
        this.dataProvider = dataProvider;
    }

    public static WupConverterFactory create(String servant, DataProvider dataProvider) {
        return new WupConverterFactory(servant, dataProvider);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        String servantName = servant;
        String func = null;
        DataProvider provider = dataProvider;
        WupParamProvider<?> param = null;
        // Later annotations win: if a method carries both WupFuncName and WupFunc, the one later
        // in the array sets func. Provider classes are instantiated here once and reused on every
        // call.
        for (Annotation a : methodAnnotations) {
            if (a instanceof WupServiceName) servantName = ((WupServiceName) a).value();
            else if (a instanceof WupServant) servantName = ((WupServant) a).value();
            else if (a instanceof WupFuncName) func = ((WupFuncName) a).value();
            else if (a instanceof WupFunction) func = ((WupFunction) a).value();
            else if (a instanceof WupFunc) func = ((WupFunc) a).value();
            else if (a instanceof WithDataProvider) provider = newInstance(((WithDataProvider) a).value());
            else if (a instanceof WupParam) param = newInstance(((WupParam) a).value());
        }
        // Returning null lets Retrofit ask the next converter factory, so methods without a
        // function annotation are left to other converters.
        if (func == null) return null;
        final String s = servantName, f = func;
        final DataProvider p = provider;
        final WupParamProvider<?> extra = param;
        return value -> {
            JsonObject params = new JsonObject();
            // With no provider, tId is left out. The value is read on each call, so a changed
            // identity is sent without rebuilding the service.
            if (p != null) params.add("tId", gson.toJsonTree(p.provide()));
            if (extra != null) params.add(extra.getKey(), gson.toJsonTree(extra.getValue()));
            // JsonObject.add replaces an existing key, so an extra parameter keyed "tId" replaces
            // the identity, and one keyed "req" is replaced by the body.
            params.add("req", gson.toJsonTree(value));
            JsonObject body = new JsonObject();
            body.addProperty("servant", s);
            body.addProperty("func", f);
            body.add("params", params);
            return RequestBody.create(JSON, gson.toJson(body));
        };
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return body -> {
            JsonObject json;
            try {
                // The body is closed even when reading or parsing fails. A body that is not a JSON
                // object throws from getAsJsonObject.
                json = JsonParser.parseString(body.string()).getAsJsonObject();
            } finally {
                body.close();
            }
            // A missing code reads as -1, which makes plain output types throw below.
            int code = json.has("code") ? json.get("code").getAsInt() : -1;
            String msg = json.has("msg") && !json.get("msg").isJsonNull() ? json.get("msg").getAsString() : null;
            JsonElement rsp = json.get("rsp");
            // The type checks come before the error check, so Integer and WupResponse callers get
            // negative codes, not an exception. For example, {"code":-2,"msg":"busy"} returns -2
            // to an Integer method and WupResponse(-2, "busy", null) to a WupResponse method. Any
            // other return type gets an IOException "WUP error -2: busy".
            if (type == Integer.class || type == int.class) return code;
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == WupResponse.class) {
                Type out = ((ParameterizedType) type).getActualTypeArguments()[0];
                return new WupResponse<>(code, msg, rsp == null || rsp.isJsonNull() ? null : gson.fromJson(rsp, out));
            }
            if (code < 0) throw new IOException("WUP error " + code + ": " + msg);
            return gson.fromJson(rsp, type);
        };
    }

    /**
     * Needs a no-argument constructor, which may be private because setAccessible is called.
     * Otherwise an IllegalArgumentException is thrown while the request converter is being built.
     */
    private static <T> T newInstance(Class<T> cls) {
        try {
            Constructor<T> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + cls, e);
        }
    }
}
