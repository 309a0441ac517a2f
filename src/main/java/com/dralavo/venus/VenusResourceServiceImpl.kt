/*
 * Keeps one usable version of each model type on local storage and reports load progress and
 * results to registered listeners. Before loading, a one-time background pass restores current
 * models from a Room database and deletes stale files. The remote version list for configVersion
 * is then fetched, and updateCurVenusModel either replaces a current model at once or parks the
 * newer one in updateVenusModelMap. A load moves a model through numeric states: download and
 * unzip run on IO threads, and main-thread handlers match each result to a model, check its files,
 * notify listeners and promote finished updates. Network changes trigger preloads of the default
 * types.
 */
package com.dralavo.venus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import androidx.room.Room
import com.bi.basesdk.util.NetUtils
import com.dralavo.arch.observable.adapt
import com.dralavo.commonutil.util.FileUtils
import com.dralavo.log.Logger
import com.dralavo.storage.downloader.DownloadResult
import com.dralavo.storage.downloader.Downloader
import com.dralavo.venus.db.VenusModelDao
import com.dralavo.venus.db.VenusModelDatabase
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import model.VenusDownloadState
import model.VenusModelBean
import model.VenusTypeConfig
import request.UnzipRequest
import tv.athena.annotation.ProguardKeepClass
import tv.athena.annotation.ServiceRegister
import tv.athena.core.axis.Axis
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Registered as the implementation of VenusResourceService. Model state numbers follow the code
 * that sets them: 1 while the download emits progress, 2 on a download error, 3 once the zip is
 * downloaded (progress 0.85), 4 while unzipping (0.88), 5 when unzipping failed, 6 when all listed
 * files are present (1.0), and 0 after a failed file check, which sends the next load back to
 * downloading. init must run before anything that reads context.
 */
@ServiceRegister(serviceInterface = VenusResourceService::class)
class VenusResourceServiceImpl : VenusResourceService {
    /**
     * Assigned in init. unregisterNetWorkMonitor only reads it when a callback or receiver is
     * already stored, and those are stored only after this assignment, so the lateinit is not read
     * before the first init.
     */
    internal lateinit var context: Context
    /**
     * Built on the first init and reused by later calls; the ?. at each use skips database work
     * when it is still null.
     */
    private var venusModelDao: VenusModelDao? = null
    /**
     * Suppresses the network-triggered preloads once onDestroy has run; preLoad sets it back to
     * false.
     */
    internal var destroyed: Boolean = false
    //wifi无线网络
    internal var wifiConnected: Boolean = false
    //流量网络
    internal var mobileConnected: Boolean = false

    /* 当前使用的模型 */
    private var curVenusModelMap: MutableMap<String, VenusModelBean> =
        Collections.synchronizedMap(HashMap())

    /* 最新版本的模型 */
    private var updateVenusModelMap: MutableMap<String, VenusModelBean> =
        Collections.synchronizedMap(HashMap())

    /*所有版本的model*/
    internal var venusModelListMap: MutableMap<String, MutableList<VenusModelBean>> =
        Collections.synchronizedMap(HashMap())

    /* 正在执行任务的dispose */
    private var disposableMap: MutableMap<String, Disposable> =
        Collections.synchronizedMap(HashMap())
    /* 外部的监听 */
    private var listeners: MutableList<VenusListener> =
        Collections.synchronizedList(mutableListOf<VenusListener>())
    /* 是否已经拉取了新的版本配置信息 */
    internal val configSynced: AtomicBoolean = AtomicBoolean(false)
    /* 是否正在拉取config */
    internal val configSyncing = AtomicBoolean(false)

    /* 是否已经从数据库缓存里加载 */
    private val cacheLoaded = AtomicBoolean(false)

    /* 待执行的任务列表*/
    private val pendingTasks: MutableList<Runnable?> = mutableListOf()

    /* 已注册的网络监听 */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * At most one of networkCallback and networkReceiver is set, depending on the API level branch
     * taken in initNetWorkMonitor.
     */
    private var networkReceiver: BroadcastReceiver? = null

    /* 记录加载每个模型的耗时 */
    private var loadTimeMap: MutableMap<String, Long> = Collections.synchronizedMap(HashMap())
    /* 记录配置更新的开始时间，用于统计耗时 */
    internal var lastSyncTime = SystemClock.elapsedRealtime()

    /**
     * May be called more than once: the old network listener is removed first, so a repeated init
     * does not leave two registered, and the DAO is only created on the first call.
     */
    override fun init(context: Context) {
        unregisterNetWorkMonitor()
        this.context = context
        if (venusModelDao == null) {
            venusModelDao =
                    Room.databaseBuilder(
                        context,
                        VenusModelDatabase::class.java, "venus_model"
                    )
                        .build().venusModelDao()
        }
        // Seeding both flags here means a later monitor event for the network type already in use
        // finds its flag true and does not trigger preLoadDefaultTypes again.
        wifiConnected =
                NetUtils.getApiNetStatus(context) == NetUtils.NET_WIFI
        mobileConnected = NetUtils.getApiNetStatus(
            context
        ) == NetUtils.NET_MOBILE
        initNetWorkMonitor(context)
        VenusHelper.registerConfigCallbacks()
    }

    /**
     * Resets both sync flags so the next startLoad or preLoad fetches the configuration again, and
     * cancels every running download or unzip. curVenusModelMap and cacheLoaded are kept, so the
     * next sync skips the database pass in initAndSyncCurVenusModel and reuses the known current
     * models.
     */
    override fun onDestroy() {
        destroyed = true
        configSynced.set(false)
        configSyncing.set(false)
        this.updateVenusModelMap.clear()
        this.venusModelListMap.clear()
        this.listeners.clear()
        this.loadTimeMap.clear()
        disposeAllDisposables()
    }

    /**
     * Both references are nulled afterwards, so a second call finds nothing to unregister.
     */
    private fun unregisterNetWorkMonitor() {
        networkCallback?.let {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.unregisterNetworkCallback(it)
        }
        networkReceiver?.let { context.unregisterReceiver(it) }
        networkCallback = null
        networkReceiver = null
    }

    /**
     * 开启加载
     * @params venusTypeAry 需要加载的modelType数组
     */
    override fun startLoad(vararg venusTypeAry: String) {
        // Direct path: the database cache is loaded and a finished sync is not being repeated.
        // Otherwise the load goes through updateVenusModelConfig, which starts a sync, queues the
        // load behind a running one, or runs it at once when already synced.
        if (configSynced.get() && !configSyncing.get() && cacheLoaded.get()) {
            loadVenusTypes(*venusTypeAry)
        } else {
            updateVenusModelConfig { loadVenusTypes(*venusTypeAry) }
        }
    }

    /**
     * 预加载
     * @params venusTypeAry 需要加载的modelType数组
     */
    override fun preLoad(vararg venusTypeAry: String) {
        // Clearing destroyed re-enables the network-triggered preloads after onDestroy. The load
        // runs inside the config callback, and startLoad checks the three flags again there; if
        // they are not all set, it goes through updateVenusModelConfig once more.
        destroyed = false
        updateVenusModelConfig {
            venusTypeAry.forEach {
                Logger.i(tag, "预加载:$it")
            }
            startLoad(*venusTypeAry)
        }
    }

    /**
     * 当前模型列表是否都已经加载完成
     */
    override fun isHadLoadListSuccess(vararg venusTypeAry: String): Boolean {
        // True only when every requested type has a ready current version; a pending newer version
        // does not count against it, because getVenusModelHadLoadList passes useOnlyOld = true.
        // The check compares counts, so a repeated type makes the result false: ("a", "a") yields
        // one map entry against two arguments.
        val venusResultMap = getVenusModelHadLoadList(*venusTypeAry)
        return venusTypeAry.size == venusResultMap.size
    }

    /**
     * 获得当前已经加载完成的模型
     */
    override fun getVenusModelHadLoad(venusType: String) =
        getLoadedModelFiles(true, venusType)[venusType]

    /**
     * 获得列表内已经加载完成的模型列表
     */
    override fun getVenusModelHadLoadList(vararg venusTypeAry: String) =
        getLoadedModelFiles(
            true,
            *venusTypeAry
        )

    /**
     * 获得特定venusType已加载成功的模型
     */
    override fun getVenusModelBean(venusType: String) =
        curVenusModelMap[venusType]?.takeIf { it.state == 6 }

    /**
     * 增加监听者
     */
    override fun register(l: VenusListener?) {
        // The contains check keeps each listener once. The lock is the list itself, the same lock
        // every notification loop holds while it iterates a copy.
        if (l != null)
            synchronized(listeners) {
                if (!this.listeners.contains(l))
                    this.listeners.add(l)
            }
    }

    /**
     * 去除监听
     */
    override fun unRegister(l: VenusListener?) {
        // Uses the same lock as the notification loops. Those iterate a copy, so removing a
        // listener from inside a callback on the same thread does not disturb the running loop.
        if (l != null) synchronized(listeners) {
            if (this.listeners.contains(l))
                this.listeners.remove(l)
        }
    }

    /**
     * 设置WiFi的连接状态
     */
    fun setWifiConnected(wifiConnected: Boolean) {
        this.wifiConnected = wifiConnected
    }

    /**
     * 设置Mobile的连接状态
     */
    fun setMobileConnected(mobileConnected: Boolean) {
        this.mobileConnected = mobileConnected
    }

    /**
     * 是否wifi已经连接
     */
    fun isWifiConnected(): Boolean {
        return wifiConnected
    }

    /**
     * 流量网络是否已经连接
     */
    fun isMobileConnected(): Boolean {
        return mobileConnected
    }

    /**
     * 默认模型没有全部加载完成时进行预加载
     */
    internal fun preLoadDefaultTypes() {
        // Uses useOnlyOld = false, so a type whose current version is ready but has a pending
        // update counts as not loaded. Example: three default types, two ready and one waiting on
        // an update, give a map of two entries; 2 < 3, so preLoad runs for all three. The ready
        // ones are not downloaded again by loadVenusModel.
        val hashMap = getLoadedModelFiles(
            false,
            *VenusTypeConfig.venusTypes
        )
        if (hashMap.size < VenusTypeConfig.venusTypes.size) {
            preLoad(*VenusTypeConfig.venusTypes)
        }
    }

    /**
     * 注册网络变化的监听
     */
    private fun initNetWorkMonitor(context: Context) {
        // From API 24 a NetworkRequest callback is used; older releases use the
        // CONNECTIVITY_ACTION broadcast handled by NetworkConnectChangedReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val manager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // Without a ConnectivityManager no monitor is registered, and the flags change only
            // through init and the setters.
            if (manager != null) {
                try {
                    val builder = NetworkRequest.Builder()
                    val callback = NetworkChangeCallback(this)
                    // If requestNetwork throws, the failure is only logged and networkCallback
                    // stays null, so unregisterNetWorkMonitor has nothing to remove.
                    manager.requestNetwork(builder.build(), callback)
                    networkCallback = callback
                } catch (e: Exception) {
                    Logger.d("initNetWorkMonitor", e)
                }
            }
        } else {
            val intentFilter = IntentFilter()
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            val receiver = NetworkConnectChangedReceiver()
            context.registerReceiver(receiver, intentFilter)
            // Stored so the next init can unregister it through unregisterNetWorkMonitor.
            networkReceiver = receiver
        }
    }

    /**
     * Created on first access through getNetworkCallback and reused after that. Its flag handling
     * matches NetworkConnectChangedReceiver, but it is driven by transport capabilities rather
     * than by the broadcast.
     */
    private val networkCallbackLazy: Lazy<ConnectivityManager.NetworkCallback> = lazy {
        object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                // Wi-Fi is tested before cellular, so a network reporting both transports counts
                // as Wi-Fi. Capabilities with neither transport leave both flags unchanged.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    // The flag is read before it is set, so only the change into Wi-Fi preloads;
                    // repeated capability updates for the same transport only rewrite the flags.
                    if (!isWifiConnected() && !destroyed) {
                        preLoadDefaultTypes()
                    }
                    setWifiConnected(true)
                    setMobileConnected(false)
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    if (!isMobileConnected() && !destroyed) {
                        preLoadDefaultTypes()
                    }
                    setWifiConnected(false)
                    setMobileConnected(true)
                }
            }

            /**
             * Clearing both flags makes the next network that appears count as a change, so it
             * preloads again.
             */
            override fun onLost(network: Network) {
                super.onLost(network)
                setWifiConnected(false)
                setMobileConnected(false)
            }
        }
    }

    fun getNetworkCallback() = networkCallbackLazy.value

    /**
     * 配置更新失败时通知监听者
     */
    private fun notifyConfigResult() {
        // Called only when a config sync ends with a false result. Each listener that has a valid
        // type list gets exactly one callback. It gets a failure naming the first of its types
        // with no ready current version. If all its types are already ready from earlier loads, it
        // gets a success with the files of its first type. Example: a listener wanting [a, b] with
        // only a ready receives onSingleVenusFail(b, ...).
        synchronized(listeners) {
            // The lock is held for the whole loop while a copy is iterated. A listener may
            // therefore register or unregister from inside a callback on the same thread without
            // changing this pass.
            ArrayList(listeners).forEach {
                it.validModelTypeList()?.let { validArray ->
                    val fileMap = getVenusModelHadLoadList(*validArray)
                    val lostModelTypeList = mutableListOf<String>()
                    validArray.forEach { venusType ->
                        if (!fileMap.containsKey(venusType)) {
                            lostModelTypeList.add(venusType)
                        }
                    }
                    if (lostModelTypeList.isNotEmpty()) {
                        Logger.error(tag, "onCallUpdateConfigError", Exception("Update config failed!"))
                        it.onSingleVenusFail(lostModelTypeList.first(), Exception("Update config failed!"))
                    } else {
                        it.onSingleVenusSuccess(validArray[0], getVenusModelHadLoad(validArray[0]))
                    }
                }
            }
        }
    }

    /**
     * 用最新的版本配置更新当前使用的模型
     */
    internal fun updateCurVenusModel() {
        // Does nothing until the database cache has been restored, because the comparison uses the
        // current models loaded there. For each configured type, element 0 of its sorted version
        // list is taken as the newest.
        if (cacheLoaded.get()) {
            synchronized(curVenusModelMap) {
                for (venusType in VenusTypeConfig.venusTypes) {
                    val curVenusModel = curVenusModelMap[venusType]
                    val venusModelList = venusModelListMap[venusType]
                    if (venusModelList != null && !venusModelList.isEmpty()) {
                        // A type with no entry in versionMap uses "1.0" as its minimum. A blank
                        // newest version is rewritten to "1.0" on the bean itself, so it passes
                        // that default.
                        val keyVer = VenusHelper.versionMap[venusType] ?: "1.0"
                        val newestModel = venusModelList[0]
                        if (TextUtils.isEmpty(newestModel.version)) {
                            newestModel.version = "1.0"
                        }
                        if (VenusVersion(newestModel.version) >= VenusVersion(keyVer)) {
                            // With no current version yet, the newest becomes current at once and
                            // is written to the database.
                            if (curVenusModel == null) {
                                curVenusModelMap[venusType] = newestModel
                                venusModelDao?.insert(VenusHelper.toRecord(newestModel))
                            } else if (VenusVersion(newestModel.version) > VenusVersion(curVenusModel.version)) {
                                val sameVersionList = venusModelList.filter { it.version == curVenusModel.version }
                                // 当前版本仍在配置中且已可用，新版本还没下载时先放到待更新列表
                                if (sameVersionList.isNotEmpty() && curVenusModel.state == 6 && newestModel.state < 3) {
                                    updateVenusModelMap[venusType] = newestModel
                                } else {
                                    // The whole list is passed, so the zip is kept when another
                                    // listed version uses the same zip file name.
                                    deleteOldModelFiles(curVenusModel, venusModelList)
                                    curVenusModelMap[venusType] = newestModel
                                    venusModelDao?.insertAll(VenusHelper.toRecord(newestModel))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 同步最新的版本配置后执行任务，同步中则把任务加入待执行列表
     */
    private fun updateVenusModelConfig(t: Runnable?) {
        // A new sync starts only when none has finished and none is running. The chain first
        // restores the cache, then fetches the version list for configVersion, and the internal
        // service's success and error handlers turn the response into a Boolean. Work runs on the
        // IO scheduler and results arrive on the main thread, so t and any queued tasks run there.
        if (!configSynced.get() && !configSyncing.get()) {

            initAndSyncCurVenusModel()
                .flatMap {
                    Logger.i(tag, "ModelConfig Version: $configVersion")
                    // The !! makes a missing VenusResourceInternal service throw inside flatMap,
                    // where the onErrorReturn below turns it into a false result.
                    Axis.getService(VenusResourceInternal::class.java)!!
                        .getVenusModelList(configVersion)
                        .toObservable()
                        .map(UpdateConfigSuccessHandler(this))
                        .onErrorReturn(UpdateConfigErrorHandler(this))
                }
                .onErrorReturn {
                    // Errors from the cache step or the fetch are reported with p2 and mapped to
                    // false. They therefore reach the failure branch of onNext rather than
                    // onError.
                    Logger.e(tag, it, "updateVenusModelConfig1 error")
                    VenusHelper.reportUpdateConfigFail(
                        SystemClock.elapsedRealtime() - lastSyncTime,
                        configVersion,
                        "p2:${it.message}"
                    )
                    lastSyncTime = SystemClock.elapsedRealtime()
                    false
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Boolean> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        // onSubscribe runs during the subscribe call itself, so a call made right
                        // after this one sees a running sync and queues its task instead of
                        // starting a second sync.
                        configSyncing.set(true)
                        lastSyncTime = SystemClock.elapsedRealtime()
                    }

                    // On success, t runs first and then the tasks queued during the sync. On
                    // failure, the queued tasks are dropped without running and listeners hear
                    // about it through notifyConfigResult.
                    override fun onNext(success: Boolean) {
                        configSyncing.set(false)
                        if (success) {
                            t?.run()
                            // Queued tasks run while the lock is held and in the order they were
                            // added. The list is copied and cleared before they run, so a task
                            // that re-enters this method does not run them again.
                            synchronized(pendingTasks) {
                                if (pendingTasks.size > 0) {
                                    val tasks = ArrayList(pendingTasks)
                                    pendingTasks.clear()
                                    tasks.forEach { it?.run() }
                                }
                            }
                            // Measures the time from subscription to result and restarts the clock
                            // for the next sync.
                            val duration = SystemClock.elapsedRealtime() - lastSyncTime
                            lastSyncTime = SystemClock.elapsedRealtime()
                            VenusHelper.reportUpdateConfigSuccess(
                                duration,
                                configVersion
                            )
                        } else {
                            //ERROR
                            synchronized(pendingTasks) {
                                pendingTasks.clear()
                            }
                            notifyConfigResult()
                            val duration = SystemClock.elapsedRealtime() - lastSyncTime
                            lastSyncTime = SystemClock.elapsedRealtime()
                            Logger.log(
                                "VenusResourceServiceImpl, " +
                                        "exportDuration:$duration,venusVer:$configVersion, " +
                                        "resultMsg:{P8:isSuccess:$success}"
                            )
                        }
                    }

                    // Upstream errors are already mapped to false above, so this branch handles
                    // only what still escapes. It clears configSyncing so a later call can start
                    // another sync, and it leaves pendingTasks as they are.
                    override fun onError(e: Throwable) {
                        configSyncing.set(false)
                        val duration = SystemClock.elapsedRealtime() - lastSyncTime
                        lastSyncTime = SystemClock.elapsedRealtime()
                        VenusHelper.reportUpdateConfigFail(
                            duration,
                            configVersion,
                            "p3:${e.message}"
                        )
                    }
                })
        } else {
            // When already synced, t runs now, followed by any tasks queued earlier. While a sync
            // is still running, t is queued; it runs after that sync succeeds or is dropped if the
            // sync fails.
            if (configSynced.get()) {
                t?.run()
                synchronized(pendingTasks) {
                    if (pendingTasks.size > 0) {
                        val tasks = ArrayList(pendingTasks)
                        pendingTasks.clear()
                        tasks.forEach { it?.run() }
                    }
                }
            } else {
                if (t != null) {
                    synchronized(pendingTasks) {
                        pendingTasks.add(t)
                    }
                }
            }
        }
    }

    /**
     * 开始加载需要的所有的VenusType
     * @params venusTypeAll 需要加载的modelType数组
     */
    private fun loadVenusTypes(vararg venusTypeAll: String): Boolean {
        // Duplicates collapse in the hash set, so each type is loaded or reported once, in
        // hash-set order rather than argument order.
        val venusTypeSet = hashSetOf<String>()
        for (venusType in venusTypeAll) {
            venusTypeSet.add(venusType)
        }
        // Both guards fail every requested type through notifyLoadFail instead of loading; only
        // listeners whose valid list contains the type hear about it.
        if (!cacheLoaded.get()) {
            for (venusType in venusTypeSet) {
                notifyLoadFail(venusType, "还没加载有缓存的版本信息")
            }
            return false
        }

        if (!configSynced.get()) {
            for (venusType in venusTypeSet) {
                notifyLoadFail(venusType, "没有同步最新的版本配置信息")
            }
            return false
        }
        for (venusType in venusTypeSet) {
            Logger.i(tag, "startLoad加载:$venusType")
            loadVenusType(venusType)
        }
        return true
    }

    /**
     * 加载一个类型的模型
     * @params venusType 需要加载的modelType
     */
    private fun loadVenusType(venusType: String): Float {
        // The map lock is held across loadVenusModel. That call only changes state and subscribes
        // to asynchronous work, so the lock is not held for the download or unzip. A type missing
        // from the map is reported as a failure and gets progress 0.
        synchronized(curVenusModelMap) {
            val model = curVenusModelMap[venusType]
            if (model != null) {
                return loadVenusModel(model, true)
            } else {
                notifyLoadFail(venusType, "当前列表里面没有该modelType")
            }
        }
        return 0f
    }

    /**
     * 加载本地模型
     */
    private fun loadVenusModel(venusModel: VenusModelBean?, needNext: Boolean): Float {
        // Chooses the next step from the model's state and returns the progress known now. States
        // 0 and 2 start a full download, and 3 and 5 reuse the downloaded zip. State 6 returns 1.0
        // or moves on to a pending update. Any other state, such as 1 or 4 with a task running,
        // just returns the current progress and starts nothing.
        var progress = 0f
        if (venusModel != null) {
            when (venusModel.state) {
                0,
                2 -> {
                    // 开始下载
                    Logger.i(tag, "开始下载:$venusModel")
                    venusModel.progress = 0f
                    // State 1 is set before the download starts, so a second load of this type
                    // during the download falls into the else branch instead of starting another
                    // task.
                    venusModel.state = 1
                    downloadAndUnzip(venusModel)
                }

                3,
                5 -> {
                    // 直接解压
                    venusModel.progress = 0.85f
                    progress = venusModel.progress
                    Logger.i(tag, "已下载开始解压:$venusModel")
                    // State 4 is set before unzipping so that repeated loads do not start a second
                    // unzip; progress restarts from 0.85, the value updateModelState gives a
                    // downloaded zip.
                    venusModel.state = 4
                    unZipFile(venusModel)
                }

                6 -> {
                    val updateModel = updateVenusModelMap[venusModel.type]
                    // With needNext true, a ready current model hands over to its pending update,
                    // and the update's progress is returned. The nested call passes false, so it
                    // cannot chain further. Example: current 2.0 at state 6 with pending 2.1 at
                    // state 0 starts the 2.1 download and returns 0.
                    if (updateVenusModelMap.containsKey(venusModel.type) && needNext && updateModel != null) {
                        return loadVenusModel(updateModel, false)
                    } else {
                        venusModel.progress = 1.0f
                        progress = venusModel.progress
                    }
                }

                else -> {
                    progress = venusModel.progress
                    Logger.i(tag, "在执行任务中:$venusModel")
                }
            }
        }
        return progress
    }

    /**
     * 从数据库缓存加载当前使用的模型，并清理无用的文件
     */
    private fun initAndSyncCurVenusModel(): Observable<Boolean> {
        // Runs as a Callable on the subscribing scheduler, which updateVenusModelConfig sets to
        // IO. After one full run, cacheLoaded short-circuits it to true. If any step throws,
        // cacheLoaded stays false, InitFailHandler supplies the result, and the next sync repeats
        // the whole pass.
        return Observable.fromCallable {
            if (cacheLoaded.get()) {
                return@fromCallable true
            }
            // Each database record at or above its minimum version takes its state from the files
            // on disk and becomes the current model. A record below the minimum has its files
            // deleted and its row removed. A later record of the same type overwrites an earlier
            // one in curVenusModelMap.
            venusModelDao?.getAllRecord()?.forEach outside@{ it ->
                val venusModel = VenusHelper.toBean(it)
                // 版本不低于要求的最低版本
                val keyVer = VenusHelper.versionMap[venusModel.type] ?: "1.0"
                if (VenusVersion(venusModel.version) >= VenusVersion(keyVer)) {
                    updateModelState(venusModel)
                    curVenusModelMap[venusModel.type] = venusModel
                    return@outside
                }
                Logger.i(
                    tag,
                    "venusType:${venusModel.type} 需要不低于 $keyVer 版本"
                )
                // A null list makes deleteOldModelFiles delete the zip directory as well as the
                // unpacked directory.
                deleteOldModelFiles(venusModel, null)
                venusModelDao?.delete(it)
            }
            //无用的文件夹
            val rootCacheFile = File(
                VenusHelper.getResourceDir(context)
            )
            // Deletes every entry in the resource root that ModelFilter accepts, built from the
            // configured type list. listFiles returns null for a missing directory, and the ?.
            // then skips the loop.
            val resourceChildList = rootCacheFile.listFiles(
                ModelFilter(
                    VenusTypeConfig.venusTypes.toList()
                )
            )
            resourceChildList?.forEach { childFile ->
                childFile?.let { FileUtils.deleteFile(it) }
            }

            //清理模型目录里无效的文件
            for ((_, venusModelBean) in curVenusModelMap) {
                // For each current model, the unpacked directory and the zip directory are pruned
                // with Exclude filters built from that model, and every entry the filters accept
                // is deleted. The zip directory falls back to filesDir/venusZip when
                // getExternalZipDir returns null.
                val venusModelCacheDirPath =
                    VenusHelper.getResourceDir(context) + File.separator + venusModelBean.type
                val venusModelCacheDirFile = File(
                    venusModelCacheDirPath
                )
                val venusModelZipDirPath =
                    (VenusHelper.getExternalZipDir(context) ?: File(context.filesDir, "venusZip").toString()) + File.separator + venusModelBean.type
                val venusModelZipDirFile = File(
                    venusModelZipDirPath
                )
                // Each exists() check skips a type that was never unpacked, or whose zip was never
                // downloaded.
                if (venusModelCacheDirFile.exists()) {
                    val cacheChildList = venusModelCacheDirFile.listFiles(
                        ExcludeFolderNameFilter(venusModelBean)
                    )
                    cacheChildList?.forEach { childFile ->
                        childFile?.let { FileUtils.deleteFile(it) }
                    }
                }

                if (venusModelZipDirFile.exists()) {
                    val zipChildList = venusModelZipDirFile.listFiles(
                        ExcludeFileNameFilter(venusModelBean)
                    )
                    zipChildList?.forEach { childFile ->
                        childFile?.let { FileUtils.deleteFile(it) }
                    }
                }
            }

            Logger.i(
                tag,
                "initAndSyncCurVenusModel Thread:${Thread.currentThread()}"
            )
            // Set only after every cleanup step has finished, so updateCurVenusModel and
            // loadVenusTypes do not act on a half-restored map.
            cacheLoaded.set(true)
            true
        }.onErrorReturn(InitFailHandler)
    }

    /**
     * 在后台执行解压请求
     */
    private fun requestVenusFile(
        zipFilePath: String,
        venusFileDir: String,
        venusType: String,
        url: String,
        progress: Float
    ): Observable<VenusDownloadState> {
        // Wraps the UnzipRequest as an Observable of VenusDownloadState and subscribes on IO, so
        // the unzip runs off the caller's thread. The starting progress is handed to the request
        // unchanged.
        return adapt(
            UnzipRequest(
                zipFilePath,
                venusFileDir,
                venusType,
                url,
                progress
            )
        ).subscribeOn(Schedulers.io())
    }

    /**
     * 单纯解压
     */
    private fun unZipFile(venusModel: VenusModelBean) {
        // Used for states 3 and 5, when the zip is already on disk. Any task still running for the
        // type is cancelled first, so disposableMap tracks at most one task per type.
        val venusType = venusModel.type
        val url = venusModel.url
        val zipFilePath = VenusHelper.getZipModelDir(context, venusModel)
        val venusFileDir = VenusHelper.getModelDir(context, venusModel)
        cancelDisposable(venusType)
        val call = requestVenusFile(
            zipFilePath,
            venusFileDir,
            venusType,
            url,
            venusModel.progress
        )
        // Unzip errors become state 5 at progress 0.88, so failures reach onNext and the listeners
        // instead of the silent onError below.
        val errorFallback = UnzipFailMapper(zipFilePath, venusFileDir, venusType, url)
        call.onErrorReturn(errorFallback)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<VenusDownloadState> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    // Stored under the type, so a later load of the same type or onDestroy can
                    // cancel it.
                    putDisposable(venusType, d)
                }

                override fun onNext(venusResult: VenusDownloadState) {
                    Logger.i(tag, "unZipFile.onNext : $venusResult")
                    // State 4 reports unzip progress. States 5, 6 and 2 end the task, so the
                    // disposable is removed before their handler runs. Any other state is ignored.
                    when (venusResult.state) {
                        4 -> {
                            handleUnzippingResult(venusResult)
                        }

                        5 -> {
                            cancelDisposable(venusResult.venusType)
                            handleUnzipFailResult(venusResult)
                        }

                        6 -> {
                            cancelDisposable(venusResult.venusType)
                            onCallUnzipSuccess(venusResult)
                        }

                        2 -> {
                            cancelDisposable(venusResult.venusType)
                            handleDownloadFailResult(venusResult)
                        }
                    }
                }

                // Only logs the error and removes the disposable; no listener callback is made
                // from here.
                override fun onError(e: Throwable) {
                    Logger.e(tag, e, "unZipFile error")
                    cancelDisposable(venusType)
                }
            })
    }

    /**
     * 下载并且解压
     */
    private fun downloadAndUnzip(venusModel: VenusModelBean) {
        // Builds the full pipeline. Downloads map each DownloadResult to a VenusDownloadState, and
        // progress is reported on the main thread. The final result is unzipped on IO, and the
        // unzip stages reach the observer on the main thread.
        val venusType = venusModel.type
        val url = venusModel.url
        val zipFilePath = VenusHelper.getZipModelDir(context, venusModel)
        val venusFileDir = VenusHelper.getModelDir(context, venusModel)
        cancelDisposable(venusType)
        val call =
            Downloader.download(venusModel.url, zipFilePath).subscribeOn(Schedulers.io())
        // A download error becomes an ordinary DownloadResult carrying the throwable, which the
        // mapper below turns into state 2. A failed download therefore ends in onNext rather than
        // onError.
        val errorReturnFallback = { throwable: Throwable ->
            DownloadResult(url, zipFilePath, throwable)
        }
        val call1 = call.onErrorReturn(errorReturnFallback)
        // An error takes priority over isSuccess, and anything else counts as still in progress.
        // Example: a result with no error and isSuccess false maps to state 1 with its own
        // progress.
        val venusMapper = { result: DownloadResult ->
            val state = when {
                result.error != null -> 2
                result.isSuccess -> 3
                else -> 1
            }
            VenusDownloadState(result.filePath, venusFileDir, venusType, result.url, state, result.progress, result.error)
        }
        val call2 = call1
            .map(venusMapper)
            .observeOn(AndroidSchedulers.mainThread())
        // Runs on the main thread for every emission. State 1 updates progress and notifies
        // listeners; state 3 marks the model downloaded without notifying.
        val progressConsumer = { venusResult: VenusDownloadState? ->
            if (venusResult != null && venusResult.state == 1) {
                handleLoadingResult(venusResult)
            } else if (venusResult != null && venusResult.state == 3) {
                handleDownloadSuccessResult(venusResult)
            }
        }
        // takeLast(1) keeps only the final download emission, so the unzip decision is made once,
        // after the download stream completes. The IO switch makes the flatMap below run off the
        // main thread.
        val call3 = call2
            .doOnNext(progressConsumer)
            .observeOn(Schedulers.io())
            .takeLast(1)
        // Only a finished download (state 3) is unzipped. A failure (2), or a stream that ended
        // while still at 1, passes through unchanged to the observer.
        val unzipFlatter = { venusResult: VenusDownloadState ->
            when (venusResult.state) {
                3 ->
                    requestVenusFile(
                        venusResult.zipFilePath,
                        venusResult.venusFileDir,
                        venusType,
                        venusResult.url,
                        venusResult.progress
                    )

                else -> Observable.just(venusResult)
            }
        }
        val flatMap = call3
            .flatMap(unzipFlatter)
        // Unzip errors become state 5 at progress 0.88 rather than onError. The observer then
        // marks the model as unzip-failed, and a later load retries only the unzip step (states 3
        // and 5).
        val unzipErrorFallback = UnzipFailMapper(zipFilePath, venusFileDir, venusType, url)
        val call4 = flatMap
            .onErrorReturn(unzipErrorFallback)
            .observeOn(AndroidSchedulers.mainThread())
        val observer = object : Observer<VenusDownloadState> {
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
                putDisposable(venusType, d)
                // Each handler subtracts this start time to report the load duration and removes
                // the entry once it has reported.
                loadTimeMap[venusType] = SystemClock.elapsedRealtime()
            }

            override fun onNext(venusResult: VenusDownloadState) {
                when (venusResult.state) {
                    4 -> {
                        handleUnzippingResult(venusResult)
                    }

                    5 -> {
                        cancelDisposable(venusResult.venusType)
                        handleUnzipFailResult(venusResult)
                    }

                    6 -> {
                        cancelDisposable(venusResult.venusType)
                        // 0.97 is stored on the result before onCallUnzipSuccess. A successful
                        // file check overwrites it with 1.0; a failed check leaves the model at
                        // 0.97.
                        venusResult.progress = 0.97f
                        onCallUnzipSuccess(venusResult)
                    }

                    2 -> {
                        cancelDisposable(venusResult.venusType)
                        handleDownloadFailResult(venusResult)
                    }
                }
            }

            override fun onError(e: Throwable) {
                Logger.e(tag, e, "downloadAndUnzip error")
                cancelDisposable(venusType)
            }
        }
        call4
            .subscribe(observer)
    }

    /**
     * 下载中
     */
    private fun handleLoadingResult(venusResult: VenusDownloadState) {
        // Every handler below matches a result to a model by URL, by zip file name taken from the
        // zip path, and by version as the name of the target directory. The current model and the
        // pending update are checked separately, and a result from a task whose version matches
        // neither is ignored. Here state 1 and the progress are copied, and interested listeners
        // are notified.
        val curVenusZipFileName =
            VenusHelper.getFileNameFromZipPath(venusResult.zipFilePath)
        val curVenusFileName = VenusHelper.getFileNameFromDir(venusResult.venusFileDir)
        val curVenusModel = curVenusModelMap[venusResult.venusType]
        if (curVenusModel != null) {
            if (venusResult.url == curVenusModel.url && curVenusZipFileName == curVenusModel.zipFileName && curVenusFileName == curVenusModel.version) {
                curVenusModel.state = venusResult.state
                curVenusModel.progress = venusResult.progress
                synchronized(listeners) {
                    ArrayList(listeners).forEach {
                        it.validModelTypeList()?.let { validArray ->
                            if (validArray.contains(curVenusModel.type)) {
                                it.onSingleVenusLoading(curVenusModel.type, curVenusModel.progress)
                            }
                        }
                    }
                }
            }
        }
        val updateVenusModel = updateVenusModelMap[venusResult.venusType]
        if (updateVenusModel != null) {
            if (venusResult.url == updateVenusModel.url && curVenusZipFileName == updateVenusModel.zipFileName && curVenusFileName == updateVenusModel.version) {
                updateVenusModel.state = venusResult.state
                updateVenusModel.progress = venusResult.progress
                synchronized(listeners) {
                    ArrayList(listeners).forEach {
                        it.validModelTypeList()?.let { validArray ->
                            if (validArray.contains(updateVenusModel.type)) {
                                it.onSingleVenusLoading(updateVenusModel.type, updateVenusModel.progress)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 下载失败
     */
    private fun handleDownloadFailResult(venusResult: VenusDownloadState) {
        // The matching model gets state 2, so the next load downloads it again. A failed current
        // version is reported to listeners as a failure. A failed pending update is reported as a
        // success with the current version's files (useOnlyOld = true), or null when that version
        // is not ready, so listeners keep using the model still in curVenusModelMap.
        val curVenusZipFileName =
            VenusHelper.getFileNameFromZipPath(venusResult.zipFilePath)
        val curVenusFileName = VenusHelper.getFileNameFromDir(venusResult.venusFileDir)
        val curVenusModel = curVenusModelMap[venusResult.venusType]
        if (curVenusModel != null) {
            if (venusResult.url == curVenusModel.url && curVenusZipFileName == curVenusModel.zipFileName && curVenusFileName == curVenusModel.version) {
                curVenusModel.state = venusResult.state
                Logger.e(tag, venusResult.error, "curVenusModelMap.onCallDownloadFail : $curVenusModel")
                loadTimeMap[venusResult.venusType]?.let {
                    val duration = SystemClock.elapsedRealtime() - it
                    loadTimeMap.remove(venusResult.venusType)
                    VenusHelper.reportLoadFail(
                        duration,
                        venusResult.venusType,
                        curVenusModel.version,
                        venusResult.error?.message
                    )
                }
                synchronized(listeners) {
                    ArrayList(listeners).forEach {
                        it.validModelTypeList()?.let { validArray ->
                            if (validArray.contains(curVenusModel.type)) {
                                it.onSingleVenusFail(curVenusModel.type, venusResult.error)
                            }
                        }
                    }
                }
            }
        }

        val updateVenusModel = updateVenusModelMap[venusResult.venusType]
        if (updateVenusModel != null) {
            if (venusResult.url == updateVenusModel.url && curVenusZipFileName == updateVenusModel.zipFileName && curVenusFileName == updateVenusModel.version) {
                updateVenusModel.state = venusResult.state
                Logger.e(tag, venusResult.error, "updateVenusModelMap.onCallDownloadFail : $updateVenusModel")
                loadTimeMap[venusResult.venusType]?.let {
                    val duration = SystemClock.elapsedRealtime() - it
                    loadTimeMap.remove(venusResult.venusType)
                    VenusHelper.reportLoadFail(
                        duration,
                        venusResult.venusType,
                        updateVenusModel.version,
                        venusResult.error?.message
                    )
                }
                synchronized(listeners) {
                    ArrayList(listeners).forEach {
                        it.validModelTypeList()?.let { validArray ->
                            if (validArray.contains(updateVenusModel.type)) {
                                val validDownloadedModelMap =
                                    getLoadedModelFiles(true, updateVenusModel.type)
                                it.onSingleVenusSuccess(
                                    updateVenusModel.type,
                                    validDownloadedModelMap[updateVenusModel.type]
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 下载成功准备解压
     */
    private fun handleDownloadSuccessResult(venusResult: VenusDownloadState) {
        // Marks the matching model downloaded (state 3) with the result's progress. Listeners are
        // not notified, and the unzip follows in the same pipeline.
        val curVenusZipFileName =
            VenusHelper.getFileNameFromZipPath(venusResult.zipFilePath)
        val curVenusFileName = VenusHelper.getFileNameFromDir(venusResult.venusFileDir)
        val curVenusModel =
            curVenusModelMap[venusResult.venusType]
        if (curVenusModel != null) {
            if (venusResult.url == curVenusModel.url && curVenusZipFileName == curVenusModel.zipFileName && curVenusFileName == curVenusModel.version) {
                curVenusModel.state = venusResult.state
                curVenusModel.progress = venusResult.progress
                Logger.i(
                    tag,
                    "curVenusModelMap.onCallDownloadSuccess : $curVenusModel"
                )
            }
        }
        val updateVenusModel =
            updateVenusModelMap[venusResult.venusType]
        if (updateVenusModel != null) {
            if (venusResult.url == updateVenusModel.url && curVenusZipFileName == updateVenusModel.zipFileName && curVenusFileName == updateVenusModel.version) {
                updateVenusModel.state = venusResult.state
                updateVenusModel.progress = venusResult.progress
                Logger.i(
                    tag,
                    "updateVenusModelMap.onCallDownloadSuccess : $updateVenusModel"
                )
            }
        }
    }

    /**
     * 解压完成
     */
    private fun onCallUnzipSuccess(venusResult: VenusDownloadState) {
        // An unzip is accepted only after isModelFilesValid confirms the files. Otherwise the
        // model returns to state 0, so the next load downloads it again, and listeners receive a
        // failure.
        val curVenusZipFileName =
            VenusHelper.getFileNameFromZipPath(venusResult.zipFilePath)
        val curVenusFileName = VenusHelper.getFileNameFromDir(venusResult.venusFileDir)

        val curVenusModel =
            curVenusModelMap[venusResult.venusType]
        if (curVenusModel != null) {
            if (venusResult.url == curVenusModel.url && curVenusZipFileName == curVenusModel.zipFileName && curVenusFileName == curVenusModel.version) {
                val everyFileExist = VenusHelper.isModelFilesValid(context, curVenusModel)
                if (everyFileExist) {
                    curVenusModel.state = venusResult.state
                    curVenusModel.progress = 1.0f
                    Logger.i(
                        tag,
                        "curVenusModelMap.onCallUnzipSuccess : $curVenusModel"
                    )
                    loadTimeMap[venusResult.venusType]?.let {
                        val duration = SystemClock.elapsedRealtime() - it
                        loadTimeMap.remove(venusResult.venusType)
                        VenusHelper.reportLoadSuccess(
                            duration,
                            venusResult.venusType,
                            curVenusModel.version
                        )
                    }
                    synchronized(listeners) {
                        ArrayList(listeners).forEach {
                            it.validModelTypeList()?.let { validArray ->
                                if (validArray.contains(curVenusModel.type)) {
                                    val validDownloadedModelMap =
                                        getLoadedModelFiles(false, curVenusModel.type)
                                    it.onSingleVenusSuccess(
                                        curVenusModel.type,
                                        validDownloadedModelMap[curVenusModel.type] ?: arrayOf()
                                    )
                                }
                            }
                        }
                    }
                } else {
                    curVenusModel.state = 0
                    curVenusModel.progress = venusResult.progress
                    Logger.e(
                        tag,
                        Exception("下载解压后下发的文件名列表和解压后的文件名不一致"),
                        "curVenusModelMap.onCallUnzipFail : $curVenusModel"
                    )
                    loadTimeMap[venusResult.venusType]?.let {
                        val duration = SystemClock.elapsedRealtime() - it
                        loadTimeMap.remove(venusResult.venusType)
                        VenusHelper.reportLoadFail(
                            duration,
                            venusResult.venusType,
                            curVenusModel.version,
                            "md5 Fail"
                        )
                    }
                    synchronized(listeners) {
                        ArrayList(listeners).forEach {
                            it.validModelTypeList()?.let { validArray ->
                                if (validArray.contains(curVenusModel.type)) {

                                    it.onSingleVenusFail(
                                        curVenusModel.type,
                                        Exception("下载解压后下发的文件名列表和解压后的文件名不一致")
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        val updateVenusModel =
            updateVenusModelMap[venusResult.venusType]
        if (updateVenusModel != null) {
            if (venusResult.url == updateVenusModel.url && curVenusZipFileName == updateVenusModel.zipFileName && curVenusFileName == updateVenusModel.version) {
                val everyFileExist = VenusHelper.isModelFilesValid(context, updateVenusModel)
                if (everyFileExist) {
                    updateVenusModel.state = venusResult.state
                    updateVenusModel.progress = 1.0f
                    Logger.i(
                        tag,
                        "updateVenusModelMap.onCallUnzipSuccess : $updateVenusModel"
                    )
                    // The pending version becomes current and leaves updateVenusModelMap before
                    // listeners are notified. getLoadedModelFiles(false, ...) below therefore
                    // finds it ready, with nothing pending, and returns its files.
                    curVenusModelMap[updateVenusModel.type] =
                        updateVenusModel
                    updateVenusModelMap.remove(venusResult.venusType)
                    Logger.i(tag, "将最新的版本更新到当前列表 : $updateVenusModel")
                    loadTimeMap[venusResult.venusType]?.let {
                        val duration = SystemClock.elapsedRealtime() - it
                        loadTimeMap.remove(venusResult.venusType)
                        VenusHelper.reportLoadSuccess(
                            duration,
                            venusResult.venusType,
                            updateVenusModel.version
                        )
                    }
                    synchronized(listeners) {
                        ArrayList(listeners).forEach {
                            it.validModelTypeList()?.let { validArray ->
                                if (validArray.contains(updateVenusModel.type)) {
                                    val validDownloadedModelMap =
                                        getLoadedModelFiles(false, updateVenusModel.type)
                                    it.onSingleVenusSuccess(
                                        updateVenusModel.type,
                                        validDownloadedModelMap[updateVenusModel.type] ?: arrayOf()
                                    )
                                }
                            }
                        }
                    }

                    // The database write runs on IO without blocking the main thread; its result
                    // and any error are discarded.
                    Observable.just(updateVenusModel)
                        .map {
                            venusModelDao?.insertAll(VenusHelper.toRecord(it))
                            true
                        }
                        .subscribeOn(Schedulers.io())
                        .subscribe({}, {})
                } else {
                    // A pending version that fails the file check returns to state 0 and stays
                    // pending, while the current version remains in curVenusModelMap.
                    updateVenusModel.state = 0
                    updateVenusModel.progress = venusResult.progress
                    Logger.i(
                        tag,
                        "curVenusModelMap.onCallUnzipFail : $updateVenusModel"
                    )
                    loadTimeMap[venusResult.venusType]?.let {
                        val duration = SystemClock.elapsedRealtime() - it
                        loadTimeMap.remove(venusResult.venusType)
                        VenusHelper.reportLoadFail(
                            duration,
                            venusResult.venusType,
                            updateVenusModel.version,
                            "file list error"
                        )
                    }
                    synchronized(listeners) {
                        ArrayList(listeners).forEach {
                            it.validModelTypeList()?.let { validArray ->
                                if (validArray.contains(updateVenusModel.type)) {
                                    it.onSingleVenusFail(
                                        updateVenusModel.type,
                                        Exception("下载解压后下发的文件名列表和解压后的文件名不一致")
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 解压失败
     */
    private fun handleUnzipFailResult(venusResult: VenusDownloadState) {
        // The matching model gets state 5, so the next loadVenusModel call goes straight to
        // unZipFile. As with download failures, a failed pending update is reported to listeners
        // as a success with the current version's files.
        val curVenusZipFileName =
            VenusHelper.getFileNameFromZipPath(venusResult.zipFilePath)
        val curVenusFileName = VenusHelper.getFileNameFromDir(venusResult.venusFileDir)
        val curVenusModel =
            curVenusModelMap[venusResult.venusType]
        if (curVenusModel != null) {
            if (venusResult.url == curVenusModel.url && curVenusZipFileName == curVenusModel.zipFileName && curVenusFileName == curVenusModel.version) {
                curVenusModel.state = venusResult.state
                curVenusModel.progress = venusResult.progress
                Logger.e(tag, venusResult.error, "curVenusModelMap.onCallUnzipFail : $curVenusModel")
                loadTimeMap[venusResult.venusType]?.let {
                    val duration = SystemClock.elapsedRealtime() - it
                    loadTimeMap.remove(venusResult.venusType)
                    VenusHelper.reportLoadFail(
                        duration,
                        venusResult.venusType,
                        curVenusModel.version,
                        venusResult.error?.message
                    )
                }
                synchronized(listeners) {
                    ArrayList(listeners).forEach {
                        it.validModelTypeList()?.let { validArray ->
                            if (validArray.contains(curVenusModel.type)) {
                                it.onSingleVenusFail(curVenusModel.type, venusResult.error)
                            }
                        }
                    }
                }
            }
        }

        val updateVenusModel =
            updateVenusModelMap[venusResult.venusType]
        if (updateVenusModel != null) {
            if (venusResult.url == updateVenusModel.url && curVenusZipFileName == updateVenusModel.zipFileName && curVenusFileName == updateVenusModel.version) {
                updateVenusModel.state = venusResult.state
                updateVenusModel.progress = venusResult.progress
                Logger.e(tag, venusResult.error, "updateVenusModelMap.onCallUnzipFail : $updateVenusModel")
                loadTimeMap[venusResult.venusType]?.let {
                    val duration = SystemClock.elapsedRealtime() - it
                    loadTimeMap.remove(venusResult.venusType)
                    VenusHelper.reportLoadFail(
                        duration,
                        venusResult.venusType,
                        updateVenusModel.version,
                        venusResult.error?.message
                    )
                }
                synchronized(listeners) {
                    ArrayList(listeners).forEach {
                        it.validModelTypeList()?.let { validArray ->
                            if (validArray.contains(updateVenusModel.type)) {
                                val validDownloadedModelMap =
                                    getLoadedModelFiles(true, updateVenusModel.type)
                                it.onSingleVenusSuccess(
                                    updateVenusModel.type,
                                    validDownloadedModelMap[updateVenusModel.type]
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 解压中
     */
    private fun handleUnzippingResult(venusResult: VenusDownloadState) {
        // The result itself is rewritten to state 4 and 0.88 before matching, so every unzip
        // progress emission shows the same fixed value.
        venusResult.state = 4
        venusResult.progress = 0.88f
        val curVenusZipFileName =
            VenusHelper.getFileNameFromZipPath(venusResult.zipFilePath)
        val curVenusFileName = VenusHelper.getFileNameFromDir(venusResult.venusFileDir)
        val curVenusModel = curVenusModelMap[venusResult.venusType]
        if (curVenusModel != null) {
            if (venusResult.url == curVenusModel.url && curVenusZipFileName == curVenusModel.zipFileName && curVenusFileName == curVenusModel.version) {
                curVenusModel.state = venusResult.state
                curVenusModel.progress = venusResult.progress
                synchronized(listeners) {
                    ArrayList(listeners).forEach {
                        it.validModelTypeList()?.let { validArray ->
                            if (validArray.contains(curVenusModel.type)) {
                                it.onSingleVenusLoading(curVenusModel.type, curVenusModel.progress)
                            }
                        }
                    }
                }
            }
        }

        val updateVenusModel =
            updateVenusModelMap[venusResult.venusType]
        if (updateVenusModel != null) {
            if (venusResult.url == updateVenusModel.url && curVenusZipFileName == updateVenusModel.zipFileName && curVenusFileName == updateVenusModel.version) {
                updateVenusModel.state = venusResult.state
                updateVenusModel.progress = venusResult.progress
                synchronized(listeners) {
                    ArrayList(listeners).forEach {
                        it.validModelTypeList()?.let { validArray ->
                            if (validArray.contains(updateVenusModel.type)) {
                                it.onSingleVenusLoading(updateVenusModel.type, updateVenusModel.progress)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获得已经成功加载的模型文件列表
     * @params useOnlyOld 有待更新的新版本时是否仍返回当前版本的文件
     * @params venusTypeList 需要查询的modelType
     */
    private fun getLoadedModelFiles(
        useOnlyOld: Boolean,
        vararg venusTypeList: String
    ): HashMap<String, Array<String>> {
        // Builds full paths from the model directory plus each name in fileList, and includes only
        // models at state 6. With useOnlyOld false, a type with a pending update is left out; with
        // true, its current files are still returned. Example: a ready model with fileList [x, y]
        // gives [dir/x, dir/y]; missing or unready types are absent from the map.
        val resultMap = hashMapOf<String, Array<String>>()
        venusTypeList.forEach { venusType ->
            val venusModelBean = curVenusModelMap[venusType]
            if (venusModelBean != null) {
                if (venusModelBean.state == 6 && (!updateVenusModelMap.containsKey(
                        venusType
                    ) || useOnlyOld)
                ) {
                    val fileList = mutableListOf<String>()
                    val venusModelDir =
                        VenusHelper.getModelDir(context, venusModelBean)
                    venusModelBean.fileList.forEach {
                        fileList.add(venusModelDir + File.separator + it)
                    }
                    resultMap[venusType] = fileList.toTypedArray()
                }
            }
        }
        return resultMap
    }

    /**
     * 排序并更新列表内模型的状态
     * @params venusModelList 同一modelType的多版本列表
     */
    internal fun sortAndCheckModels(venusModelList: MutableList<VenusModelBean>?) {
        // updateCurVenusModel takes index 0 as the newest version, so it relies on this order.
        // States come from the files on disk, so a version already unpacked or downloaded in an
        // earlier session skips those steps.
        if (venusModelList != null) {
            Collections.sort(venusModelList, VenusModelComparator())
            for (venusModelBean in venusModelList) {
                updateModelState(venusModelBean)
            }
        }
    }

    /**
     * 更新最新的模型status
     * @params venusModelBean 单个的bean
     */
    private fun updateModelState(venusModelBean: VenusModelBean) {
        // Only ever raises the state. Complete files give 6 at 1.0, and a present zip gives 3 at
        // 0.85. Otherwise the existing state and progress are kept.
        val everyFileExist = VenusHelper.isModelFilesValid(context, venusModelBean)

        if (everyFileExist) {
            //模型文件已经完整
            venusModelBean.state = 6
            venusModelBean.progress = 1.0f
        } else if (VenusHelper.isModelDownloaded(
                context,
                venusModelBean
            )
        ) {
            //压缩包已经下载
            venusModelBean.state = 3
            venusModelBean.progress = 0.85f
        }
    }

    /**
     * 增加一个disposable
     * @params venusType type
     * @params d 可释放的对象
     */
    private fun putDisposable(venusType: String, d: Disposable) {
        // Replaces any previous entry without disposing it, so both callers run cancelDisposable
        // for the type before subscribing.
        synchronized(disposableMap) {
            disposableMap[venusType] = d
        }
    }

    /**
     * 取消并删除一个disposable
     * @params venusType type
     */
    private fun cancelDisposable(venusType: String) {
        // Disposing and removing happen under one lock, so a putDisposable from another thread
        // cannot land between the two steps and be removed without being disposed.
        synchronized(disposableMap) {
            disposeByType(venusType)
            disposableMap.remove(venusType)
        }
    }

    /**
     * 根据type释放一个disposable
     * @params venusType type
     */
    private fun disposeByType(venusType: String?) {
        // Its callers hold the map lock; an entry that is already disposed is left as it is.
        if (venusType != null) {
            if (disposableMap.containsKey(venusType)) {
                disposableMap[venusType]?.let {
                    if (!it.isDisposed)
                        it.dispose()
                }
            }
        }
    }

    /**
     * 全部停止
     */
    private fun disposeAllDisposables() {
        // Iteration happens inside the map's own lock, which Collections.synchronizedMap requires
        // for iterating.
        synchronized(disposableMap) {
            disposableMap.forEach { (venusType, _) ->
                disposeByType(venusType)
            }
            disposableMap.clear()
        }
    }

    /**
     * Only listeners whose valid list contains the type are told. The failure is logged once for
     * each such listener.
     */
    private fun notifyLoadFail(venusType: String, failMsg: String) {
        synchronized(listeners) {
            ArrayList(listeners).forEach {
                it.validModelTypeList()?.let { validArray ->
                    if (validArray.contains(venusType)) {
                        Logger.e(tag, Exception(failMsg), "onCallStartLoadFail")
                        it.onSingleVenusFail(venusType, Exception(failMsg))
                    }
                }
            }
        }
    }

    /**
     * The unpacked directory is always deleted. The zip is kept when the list holds any model with
     * the same zipFileName. Example: current 2.0 is still listed with its own zip name, so its zip
     * stays. A null list, or one with no match, deletes the zip directory too.
     */
    private fun deleteOldModelFiles(venusModel: VenusModelBean, sortedModelList: List<VenusModelBean>?) {
        val modelList = sortedModelList?.let {
            val results = mutableListOf<VenusModelBean>()
            for (item in it) {
                // Matching uses the zip file name alone, so two different versions that name the
                // same zip count as sharing it.
                if (item.zipFileName == venusModel.zipFileName) {
                    results.add(item)
                }
            }
            results
        }
        val modelDirPath = VenusHelper.getModelDir(context, venusModel)
        val modelDirectory = File(modelDirPath)
        FileUtils.deleteFile(modelDirectory)

        // 其他版本仍在使用同一个压缩包时保留压缩包
        if (modelList.isNullOrEmpty()) {
            val zipDirPath = VenusHelper.getZipModelDir(context, venusModel)
            val zipDirectory = File(zipDirPath)
            FileUtils.deleteFile(zipDirectory)
        }
    }

    /**
     * 使用系统提供的广播来监听网络变化
     */
    @ProguardKeepClass
    inner class NetworkConnectChangedReceiver : BroadcastReceiver() {
        /**
         * Pre-API-24 counterpart of the network callback. The first broadcast showing a connected
         * Wi-Fi or mobile network that the flags do not yet show preloads the default types. A
         * disconnected or missing active network clears both flags, so the next connection
         * preloads again. Other connection types leave the flags unchanged.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.getAction() == ConnectivityManager.CONNECTIVITY_ACTION) {
                val connectivityManager =
                    context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connectivityManager.activeNetworkInfo
                if (networkInfo != null) {
                    if (networkInfo.isConnected) {
                        if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                            if (!isWifiConnected() && !destroyed) {
                                preLoadDefaultTypes()
                            }
                            setWifiConnected(true)
                            setMobileConnected(false)
                        } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                            if (!isMobileConnected() && !destroyed) {
                                preLoadDefaultTypes()
                            }
                            setWifiConnected(false)
                            setMobileConnected(true)
                        }
                    } else {
                        setWifiConnected(false)
                        setMobileConnected(false)
                    }
                } else {
                    setWifiConnected(false)
                    setMobileConnected(false)
                }
            }
        }
    }

    companion object {
        private const val tag = "VenusResourceServiceImpl"
        /**
         * Sent as the version when fetching the model list, and included in every sync report and
         * log.
         */
        private const val configVersion = "2.0.0"
    }

}
