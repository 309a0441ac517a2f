/*
 * Builds the app's shared networking stack and answers identity queries for requests. The
 * constructor reads the saved debug overrides, then builds one OkHttpClient and wraps it in three
 * Retrofit instances for the PHP, WUP and other base URLs. That client's interceptors add the dw-*
 * headers, run registered PhpInterceptors on non-WUP calls and rewrite hosts. The getters for
 * country, language, device id and device model return the debug override when it is non-empty and
 * the device value otherwise. The header interceptor and getUserId read these getters on every
 * request, so a changed override applies to the next request without rebuilding the clients.
 */
package com.ai.fly.base.service;

import android.text.TextUtils;

import cache.CacheFactory;

import com.ai.fly.base.R;
import com.ai.fly.base.report.ReportHelper;
import com.ai.fly.base.repository.BaseApiRepository;
import com.ai.fly.base.repository.CacheType;
import com.ai.fly.base.repository.DefaultCacheFactory;
import com.ai.fly.base.repository.JsonCacheFactory;
import com.ai.fly.base.repository.ServerApiType;
import com.ai.fly.base.repository.WupDataProvider;
import com.ai.fly.base.wup.VF.UserId;
import com.ai.fly.utils.DeviceUtils;
import com.bi.basesdk.AppService;
import com.dralavo.commonutil.util.EnvUtils;
import com.dralavo.commonutil.util.SpUtil;
import com.dralavo.log.Logger;
import com.dralavo.net.wup.converter.DataProvider;
import com.dralavo.net.wup.converter.WupConverterFactory;
import com.dralavo.net.wup.converter.WupFuncName;
import com.dralavo.net.wup.converter.WupServiceName;
import com.yy.mobile.http.HostInterceptor;

import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Invocation;
import retrofit2.RetrofitEx;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import tv.athena.annotation.ServiceRegister;
import tv.athena.core.axis.Axis;

/**
 * 公共基础服务
 *
 */
@ServiceRegister(serviceInterface = CommonService.class)
public class CommonServiceImpl extends BaseApiRepository implements CommonService {
    public String appName = "bfly";
    /**
     * A single UserId reused by every getUserId call, which overwrites its fields each time, so
     * all callers share one mutable object.
     */
    public UserId userIdCache = new UserId();
    /**
     * Run in insertion order on each non-WUP request; addPhpHttpClientInterceptor skips null and
     * already-added entries.
     */
    public List<PhpInterceptor> phpInterceptors = new ArrayList<>();
    public String debugDeviceId;
    public String debugCountry;
    public String debugLanguage;
    public String debugDeviceQuality;

    /**
     * Given to the WUP converter. It fetches the identity through the service registry on each
     * request instead of capturing one at construction.
     */
    public DataProvider userIdProvider = new WupDataProvider<UserId>() {
        @Override
        public UserId provide() {
            return Axis.Companion.getService(CommonService.class).getUserId();
        }
    };

    public OkHttpClient commonOkHttpClient; // 公共的httpClient

    public RetrofitEx phpRetrofit;
    public RetrofitEx wupRetrofit;
    public RetrofitEx otherRetrofit;

    public CacheFactory jsonCacheFactory;
    public CacheFactory defaultCacheFactory;

    public CommonServiceImpl() {
        // In the test environment fixed test hosts replace the package-dependent production hosts.
        String phpBaseUrl = EnvUtils.isTestEnv() ? "http://test-web.site.example" : getPhpBaseUrl();
        String wupUrl = EnvUtils.isTestEnv() ? "http://test-wup.app.example" : getWupBaseUrl();
        String otherBaseUrl = EnvUtils.isTestEnv() ? "http://test-api.site2.example" : "http://api4.video.example";

        // Loaded before the client is built, so the first request already carries any saved
        // override; an empty string means no override.
        debugCountry = SpUtil.getString(R.string.pre_key_debug_country, "");
        debugLanguage = SpUtil.getString(R.string.pre_key_debug_language, "");
        debugDeviceQuality = SpUtil.getString(R.string.pre_key_debug_device_quality, "");

        // Interceptors run in the order added: common headers first, then the PhpInterceptors,
        // then host replacement, so the later ones see the dw-* headers.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .addInterceptor(this::addCommonHeaders)          // header拦截器
            .addInterceptor(this::applyInterceptors)         // 动态拦截器
            .addInterceptor(new HostInterceptor())           // 替换域名拦截器
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS);

        // Lets ReportHelper add its own settings to the builder. It must run before build, because
        // the built client no longer follows later builder changes.
        ReportHelper.INSTANCE.configHttpClient(builder);

        commonOkHttpClient = builder.build();

        phpRetrofit = new RetrofitEx.Builder()
            .client(commonOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(phpBaseUrl)
            .build();

        // Uses the same client as the other two, but requests and responses pass through the WUP
        // converter, which is given "vfui" and the userIdProvider.
        wupRetrofit = new RetrofitEx.Builder()
            .client(commonOkHttpClient)
            .addConverterFactory(WupConverterFactory.create("vfui", userIdProvider))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(wupUrl)
            .build();

        otherRetrofit = new RetrofitEx.Builder()
            .client(commonOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(otherBaseUrl)
            .build();

        jsonCacheFactory = new JsonCacheFactory(this.getApplication());

        defaultCacheFactory = new DefaultCacheFactory(this.getApplication());
    }

    /**
     * Picks the first host when there is no AppService or when isIFlyPkg or isVFlyPkg is true.
     * Only isNoizzPkg picks the HTTPS host, and every other case falls back to the first host.
     */
    public static String getPhpBaseUrl() {
        AppService appService = Axis.Companion.getService(AppService.class);
        if (null == appService || appService.isIFlyPkg() || appService.isVFlyPkg()) {
            return "http://web.app.example";
        } else if (appService.isNoizzPkg()) {
            return "https://api.video.example";
        }
        return "http://web.app.example";
    }

    public static String getWupBaseUrl() {
        AppService appService = Axis.Companion.getService(AppService.class);
        if (null == appService || appService.isIFlyPkg() || appService.isVFlyPkg()) {
           return  "http://wup.app.example";
        } else if (appService.isNoizzPkg()) {
            return "https://api2.video.example";
        }
        return "http://wup.app.example";
    }

    @Override
    public String getAppName() {
        return appName;
    }

    /**
     * JSON 类型使用 JSON 缓存，其余使用默认缓存
     */
    @Override
    public CacheFactory getCacheFactory(CacheType cacheType) {
        if (cacheType == CacheType.JSON) {
            return jsonCacheFactory;
        } else {
            return defaultCacheFactory;
        }
    }

    @Override
    public Single<Boolean> setDebugCountry(String country) {
        // Lazy: nothing is stored until the Single is subscribed, and it then updates the field
        // and preferences and emits true. Single.just throws on a null argument.
        return Single.just(country).map(this::saveDebugCountry);
    }

    @Override
    public Single<Boolean> setDebugDeviceQuality(String deviceQuality) {
        return Single.just(deviceQuality).map(this::saveDebugDeviceQuality);
    }

    @Override
    public Single<Boolean> setDebugLanguage(String language) {
        return Single.just(language).map(this::saveDebugLanguage);
    }

    @Override
    public void setDebugDeviceId(String deviceId) {
        // Kept in memory only, unlike the other overrides, so it is lost when the service is
        // recreated.
        debugDeviceId = deviceId;
    }

    @Override
    public OkHttpClient getCommonOkHttpClient() {
        return commonOkHttpClient;
    }

    @Override
    public void addPhpHttpClientInterceptor(PhpInterceptor interceptor) {
        // Duplicates are found with contains, so the interceptor's equals decides what counts as
        // already added.
        if (interceptor != null && !phpInterceptors.contains(interceptor)) {
            phpInterceptors.add(interceptor);
        }
    }

    @Override
    public String getHeaderDwOs() {
        return "adr";
    }

    @Override
    public String getDeviceModel() {
        // A non-empty debugDeviceQuality replaces the real model, which also changes the
        // dw-machaine header.
        if (TextUtils.isEmpty(debugDeviceQuality)) {
            return DeviceUtils.getDeviceModel();
        }
        return debugDeviceQuality;
    }

    @Override
    public String getGuid() {
        if (TextUtils.isEmpty(debugDeviceId)) {
            return DeviceUtils.getGuid();
        }
        return debugDeviceId;
    }

    @Override
    public String getVersion() {
        return DeviceUtils.getVersion();
    }

    @Override
    public String getUA() {
        return DeviceUtils.getUA();
    }

    @Override
    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public String getCountry() {
        if (TextUtils.isEmpty(debugCountry)) {
            return DeviceUtils.getCountry();
        }
        return debugCountry;
    }

    @Override
    public String getDebugCountry() {
        return debugCountry;
    }

    @Override
    public String getLanguage() {
        if (TextUtils.isEmpty(debugLanguage)) {
            return DeviceUtils.getLanguage();
        }
        return debugLanguage;
    }

    @Override
    public String getDebugLanguage() {
        return debugLanguage;
    }

    @Override
    public String getDebugDeviceQuality() {
        return debugDeviceQuality;
    }


    @Override
    public RetrofitEx getRetrofit(ServerApiType serverApiType) {
        // PHP and WUP get their own instances; any other value, including null, gets
        // otherRetrofit.
        if (ServerApiType.PHP == serverApiType) {
            return phpRetrofit;
        } else if (serverApiType == ServerApiType.WUP) {
            return wupRetrofit;
        }
        return otherRetrofit;
    }

    @Override
    public UserId getUserId() {
        // Every field is rewritten on each call, so the shared object reflects current settings;
        // lUid is always 0.
        userIdCache.lUid = 0;
        String country = Axis.Companion.getService(CommonService.class).getCountry();
        // Falls back to the device country when the registered service reports an empty one.
        userIdCache.sCountry = TextUtils.isEmpty(country) ? DeviceUtils.getCountry() : country;
        // sVersion holds the UA string, not the version.
        userIdCache.sVersion = DeviceUtils.getUA();
        userIdCache.sGuid = getGuidOrDefault();
        // Language comes from the saved language code preference, not from getLanguage, so
        // debugLanguage does not affect it.
        userIdCache.sLang = SpUtil.getString(R.string.pre_key_language_code, "");
        return userIdCache;
    }

    public final String getGuidOrDefault() {
        String guid = Axis.Companion.getService(CommonService.class).getGuid();
        return TextUtils.isEmpty(guid) ? DeviceUtils.getGuid() : guid;
    }

    private Boolean saveDebugCountry(String s) throws Exception {
        debugCountry = s;
        SpUtil.put(R.string.pre_key_debug_country, s);
        return true;
    }

    private Boolean saveDebugDeviceQuality(String s) throws Exception {
        debugDeviceQuality = s;
        SpUtil.put(R.string.pre_key_debug_device_quality, s);
        return true;
    }

    private Boolean saveDebugLanguage(String s) throws Exception {
        debugLanguage = s;
        SpUtil.put(R.string.pre_key_debug_language, s);
        return true;
    }

    private Response addCommonHeaders(Interceptor.Chain chain) throws IOException {
        // Start time for the elapsed value that is logged if this step or any later one throws.
        long time = System.currentTimeMillis();
        // The try also covers chain.proceed, so failures from later interceptors and the network
        // are logged here. For example, a request failing after the 30 s timeout logs a cost of
        // about 30000 ms.
        try {
            Request.Builder builder = chain.request().newBuilder();
            builder.header("dw-version", DeviceUtils.getVersion());
            builder.header("dw-version-code", DeviceUtils.getVersionCode());
            builder.header("dw-os", "adr");
            builder.header("dw-sys-country", DeviceUtils.getSysCountry());
            builder.header("dw-language", getLanguage());
            builder.header("dw-uid", String.valueOf(0));
            builder.header("dw-appname", getAppName());
            builder.header("dw-deviceid", getGuid());
            // The country and device model lookups may throw; the placeholders keep the request
            // going instead of failing it.
            try {
                builder.header("dw-country", getCountry());
            } catch (Exception ex) {
                builder.header("dw-country", "unknown");
            }
            try {
                builder.header("dw-machaine", getDeviceModel());
            } catch (Exception ex) {
                builder.header("dw-machaine", "exception");
            }
            builder.header("dw-sys-version", DeviceUtils.getSysVersion());
            builder.header("Dw-Ua", DeviceUtils.getUA());
            return chain.proceed(builder.build());
        } catch (Throwable ex) {
            String url = chain.request().url().toString();
            long cost = System.currentTimeMillis() - time;

            // Retrofit tags its requests with an Invocation. Plain OkHttp calls have none and are
            // logged under the OKHttp tag.
            Invocation invocation = chain.request().tag(Invocation.class);

            if (invocation != null) {
                logRequestError(ex, invocation, url, cost);
            } else {
                Logger.tag("OKHttp").error(ex, "url=%s time=%d", url, cost);
            }
            // Rethrown after logging so the caller still receives the failure.
            throw ex;
        }
    }

    /**
     * A method with both WUP annotations is logged as a WUP call with its service and function
     * names; anything else counts as a PHP call.
     */
    public final void logRequestError(Throwable ex, Invocation invocation, String url, long cost) {

        WupServiceName serviceApiAnnotation = invocation.method().getAnnotation(WupServiceName.class);

        WupFuncName serviceFuncAnnotation = invocation.method().getAnnotation(WupFuncName.class);

        if (serviceApiAnnotation != null && serviceFuncAnnotation != null) {
            Logger.tag("Retrofit-Wup")
                .error(ex, "serviceName=%s funcName=%s url=%s time=%d", serviceApiAnnotation.value(), serviceFuncAnnotation.value(), url, cost);
        } else {
            Logger.tag("Retrofit-PHP").error(ex, "url=%s time=%d", url, cost);
        }
    }

    private Response applyInterceptors(Interceptor.Chain chain) throws IOException {
        Invocation invocation = chain.request().tag(Invocation.class);

        // a request made on this client outside Retrofit has no Invocation: it counts as non-WUP
        WupServiceName serviceApiAnnotation = invocation == null ? null : invocation.method().getAnnotation(WupServiceName.class);

        WupFuncName serviceFuncAnnotation = invocation == null ? null : invocation.method().getAnnotation(WupFuncName.class);

        // Only requests lacking either WUP annotation reach the PhpInterceptors; WUP calls go
        // straight on.
        if (serviceApiAnnotation == null || serviceFuncAnnotation == null) {
            if (phpInterceptors != null && phpInterceptors.size() > 0) {
                for (PhpInterceptor interceptor : phpInterceptors) {
                    // Each interceptor may return a replacement chain for the next one, and null
                    // keeps the current chain. Example: if A returns chain X and B returns null,
                    // the request proceeds on X.
                    Interceptor.Chain newChain = interceptor.intercept(chain);
                    if (newChain != null) {
                        chain = newChain;
                    }
                }
            }
        }

        // Proceeds with the request of the chain kept last, so an interceptor can change the
        // request by returning a chain whose request differs.
        return chain.proceed(chain.request());
    }
}
