/*
 * Downloads makeup templates, looks and SKUs named by guid and combines them into one
 * DownloadResult. A Builder collects the guid lists, and the private constructor takes them
 * together with the priority and cache settings. download runs two template downloads in parallel
 * and zips them, refreshes user-made looks, then loads SKUs, and finally passes every guid to
 * PanelDataCenter.unmarkDefault before emitting. The cancelled flag, the restart tasks and the
 * handle set are shared across stages. cancelIfDownloading may set the flag at any time, and each
 * later stage then fails with CancellationException.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities

import android.support.v4.util.Pair

import com.google.common.collect.Lists
import com.pf.common.network.DownloadHandle
import com.pf.common.network.DownloadKey
import com.pf.common.network.DownloadRegistry
import com.pf.common.network.NetworkDownload
import com.pf.common.network.NetworkTaskManager
import com.pf.common.network.download.NetworkDownloadProgress
import com.pf.common.network.download.NetworkDownloadReport
import com.pf.common.rx.Singles
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.YMKPrimitiveData

import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.Scheduler

import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuResult
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuTaskParams
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateStorage
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi

class MakeupCollectionDownloader private constructor(builder: MakeupCollectionDownloader.Builder) {
    /**
     * Holds a HandleRestarter for each handle this instance started itself, but not for handles
     * reused from DownloadRegistry. All of them are run once both template lists have arrived.
     */
    private val cancellables: ArrayList<MakeupDownloader.Task> = Lists.newArrayList()
    /**
     * Written inside the synchronized block in downloadGuids and read by cancelIfDownloading.
     * Being a set, a handle reused for a repeated guid is held once.
     */
    private val downloadHandles: MutableSet<DownloadHandle> =
        CopyOnWriteArraySet()
    /**
     * Set only by cancelIfDownloading and never cleared, so a cancelled instance stays cancelled
     * for every later stage.
     */
    private var cancelled = false
    private val makeupGuids: List<String>
    private val lookGuids: List<String>
    private val skuGuids: List<String>
    private val priority: NetworkTaskManager.TaskPriority
    private val ignoreCache: Boolean
    fun download(
        progress: Consumer<NetworkDownloadProgress>,
        downloadScheduler: Scheduler?
    ): Single<DownloadResult> {
        // Fails at once only when all three lists are empty. With only SKU guids, both
        // downloadGuids calls emit empty lists and only the SKU step does real work.
        return if (CollectionUtils.isEmpty(makeupGuids) && CollectionUtils.isEmpty(lookGuids) && CollectionUtils.isEmpty(
                skuGuids
            )
        ) {
            Single.error<DownloadResult>(IllegalArgumentException(
                "guid is empty"
            )
            )
        } else Single.zip(
            downloadGuids(makeupGuids, true, progress, downloadScheduler),
            downloadGuids(lookGuids, false, progress, downloadScheduler),
            BiFunction<List<DownloadedItemInfo>, List<DownloadedItemInfo>, List<DownloadedItemInfo>> { downloadItemInfos1, downloadItemInfos2 ->
                if (cancelled) {
                    // Throwing here turns the zipped Single into an error, so neither the
                    // restarters nor the later stages run.
                    throw CancellationException()
                }
                // The zip function runs only after both template Singles have emitted, so
                // restarters fire after the whole template phase succeeds.
                for (task in cancellables) {
                    task.run()
                }
                // Makeup-guid results come first, followed by look-guid results.
                val results: MutableList<DownloadedItemInfo> =
                    ArrayList<DownloadedItemInfo>(downloadItemInfos1)
                results.addAll(downloadItemInfos2)
                for (itemInfo in results) {
                    val guid: String = itemInfo.guid
                    val lookType: PanelDataCenter.LookType = PanelDataCenter.getLookType(guid)
                    // Only user-made looks are refreshed in TemplateStorage; other look types pass
                    // through unchanged.
                    if (lookType === PanelDataCenter.LookType.USERMADE) {
                        TemplateStorage.refreshLook(guid)
                    }
                }
                results
            }).flatMap(
            Function<List<DownloadedItemInfo>, Single<Pair<List<DownloadedItemInfo>, List<String>>>>
            { downloadedItemInfos ->
                if (cancelled) {
                    throw CancellationException()
                }
                // SKUs are loaded only after templates finish. The pair carries both lists into
                // processDownloaded.
                val skuSingle: Single<List<String>> = loadSkuGuids()
                skuSingle.flatMap(
                    Function<List<String>, Single<Pair<List<DownloadedItemInfo>, List<String>>>> { skuIds ->
                        Single.just(
                            Pair.create(
                                downloadedItemInfos,
                                skuIds
                            )
                        )
                    })
            })
            .flatMap(Function<Pair<List<DownloadedItemInfo>, List<String>>, Single<DownloadResult>> { downloadedItemInfosAndSkuGuids ->
                if (cancelled) {
                    throw CancellationException()
                }
                // isSuccessful is true on this path; any failure reaches the subscriber as an
                // error instead.
                processDownloaded(downloadedItemInfosAndSkuGuids)
                    .map(Function<List<DownloadedItemInfo>, DownloadResult> { downloadedItemInfos ->
                        DownloadResult(downloadedItemInfos, true)
                    })
            })
    }

    // Flags the whole download as cancelled when any handle is still downloading.
    fun cancelIfDownloading(): Boolean {
        // Returns cancelled, which may already be true from an earlier call even when no handle is
        // downloading now.
        var hasDownloading = false
        // Uses the same monitor as handle creation in downloadGuids, so it never sees a handle
        // added after a cancellation check there.
        synchronized(this) {
            for (handle in downloadHandles) {
                hasDownloading = hasDownloading || handle.isDownloading
            }
        }
        if (hasDownloading) {
            cancelled = true
        }
        return cancelled
    }

    /**
     * Sorts each downloaded guid by the parse results that name it as a look, palette or pattern.
     * It then waits for unmarkDefault before emitting the unchanged item list.
     */
    private fun processDownloaded(pair: Pair<List<DownloadedItemInfo>, List<String>>): Single<List<DownloadedItemInfo>> {
        val downloadedItemInfos: List<DownloadedItemInfo>? = pair.first
        val skuGuids: List<String>? = pair.second
        val downloadedLookGuids: MutableList<String> = ArrayList<String>()
        val downloadedPaletteGuids: MutableList<String> = ArrayList<String>()
        val downloadedPatternGuids: MutableList<String> = ArrayList<String>()
        if (downloadedItemInfos != null) {
            for (itemInfo in downloadedItemInfos) {
                val guid: String = itemInfo.guid
                for (processResult in itemInfo.processResults) {
                    // Matching ignores case: guid "abc" counts as a look when a lookInfo is named
                    // "ABC". A guid can land in several lists, or in one list more than once when
                    // several parse results name it.
                    val hasLookInfo: Boolean = processResult.lookInfos
                        .any { guid.equals(it.name, ignoreCase = true) }

                    if (hasLookInfo) {
                        downloadedLookGuids.add(guid)
                    }
                    val hasPaletteInfo: Boolean = processResult.paletteInfos
                        .any { guid.equals(it.name, ignoreCase = true) }

                    if (hasPaletteInfo) {
                        downloadedPaletteGuids.add(guid)
                    }
                    val hasPatternInfo: Boolean = processResult.patternInfos
                        .any { guid.equals(it.name, ignoreCase = true) }

                    if (hasPatternInfo) {
                        downloadedPatternGuids.add(guid)
                    }
                }
            }
        }
        // The SKU guids from loadSkuGuids go to unmarkDefault along with the three template lists.
        val unmarkDefault = PanelDataCenter.unmarkDefault(
            downloadedLookGuids,
            downloadedPaletteGuids,
            downloadedPatternGuids,
            skuGuids
        )
        // Emits the item list only after the unmarkDefault Completable finishes; an error there
        // fails the download.
        return unmarkDefault.toSingleDefault<List<DownloadedItemInfo>>(downloadedItemInfos)
    }

    /**
     * Serves both makeup and look lists despite its parameter name. waitPurchase becomes the
     * downloader's auto-start flag, which is true for makeup guids and false for look guids.
     */
    private fun downloadGuids(
        makeupGuids: List<String>,
        waitPurchase: Boolean,
        progress: Consumer<NetworkDownloadProgress>,
        downloadScheduler: Scheduler?
    ): Single<List<DownloadedItemInfo>> {
        return if (CollectionUtils.isEmpty(makeupGuids)) {
            // An empty list still emits, so the zip in download can fire when only one kind of
            // guid was given.
            Single.just<List<DownloadedItemInfo>>(emptyList<DownloadedItemInfo>())
        } else NetworkApi.FetchFilteredTask(
            makeupGuids,
            false,
            true
        )
            .setPriority(priority)
            .build()
            .observeOn(Schedulers.computation())
            .map(Function<List<MakeupItemMetadata>, List<MakeupItemMetadata>> { metadatas ->
                if (metadatas.size <= 0) {
                    throw YMKNetworkAPI.TemplateNotFoundException("downloadGuids response size is zero")
                }
                for (metadata in metadatas) {
                    // A status of 2 marks a template this version cannot handle.
                    if (metadata.templateVersionStatus == 2) {
                        throw YMKNetworkAPI.TemplateVersionTooLowException()
                    }
                }
                metadatas
            })
            .map(Function<List<MakeupItemMetadata>, ArrayList<Single<DownloadedItemInfo>>> { metadatas ->
                val singles: ArrayList<Single<DownloadedItemInfo>> =
                    ArrayList<Single<DownloadedItemInfo>>()
                for (metadata in metadatas) {
                    lateinit var downloadHandle: DownloadHandle
                    // Makes the cancel check, the registry lookup and the handle registration one
                    // step relative to cancelIfDownloading.
                    synchronized(this@MakeupCollectionDownloader) {
                        if (cancelled) {
                            // Cancelling during this loop aborts the remaining metadata; handles
                            // already created stay registered.
                            throw CancellationException()
                        }
                        val previousHandle: DownloadHandle? =
                            DownloadRegistry.get(DownloadKey.Guid.create(metadata.guid))
                        // A download already registered under the same guid key is joined rather
                        // than restarted, and it gets no restarter here.
                        if (previousHandle != null) {
                            downloadHandle = previousHandle
                        } else {
                            // Each new download is keyed, categorised and tagged by the metadata
                            // guid, uses the builder priority and cache flag, and is not
                            // persisted.
                            val downloader = MakeupDownloader.DownloadBuilder.forMetadata(metadata)
                                .setPriority(priority)
                                .key(DownloadKey.Guid.create(metadata.guid))
                                .setAutoStart(waitPurchase)
                                .setCategoryGuid(metadata.guid)
                                .setIncludeFilters(ignoreCache)
                                .setPersist(false)
                                .setSourceType(YMKPrimitiveData.SourceType.MAKEUP_COLLECTION)
                            // The restarter is built from this handle and kept in cancellables.
                            downloadHandle = downloader.startDownload()
                            cancellables.add(
                                MakeupDownloader.HandleRestarter(
                                    downloadHandle as MakeupDownloader.MakeupDownloadHandle
                                )
                            )
                        }
                        downloadHandles.add(downloadHandle)
                    }
                    // Every item reports progress to the same consumer, on the caller's scheduler.
                    val downloadSingle: Single<DownloadedItemInfo> = downloadHandle.asSingle(
                        progress,
                        downloadScheduler
                    ).observeOn(Schedulers.computation())
                        .map(Function<NetworkDownloadReport, DownloadedItemInfo> { completeReport ->
                            val key = completeReport.key as DownloadKey.Guid
                            // A batch handle yields all its templates; any other handle is taken
                            // as a single makeup handle and wrapped in a one-element list.
                            if (downloadHandle is MakeupDownloader.BatchDownloadHandle) {
                                DownloadedItemInfo(
                                    key.guid,
                                    (downloadHandle as MakeupDownloader.BatchDownloadHandle).templates,
                                    completeReport
                                )
                            } else {
                                DownloadedItemInfo(
                                    key.guid,
                                    listOf((downloadHandle as MakeupDownloader.MakeupDownloadHandle).template),
                                    completeReport
                                )
                            }
                        })
                    singles.add(downloadSingle)
                }
                singles
            })
            .flatMap(Function<ArrayList<Single<DownloadedItemInfo>>, Single<List<DownloadedItemInfo>>> { singles ->
                Singles.successfulAsList<DownloadedItemInfo>(
                    singles
                )
            })
    }

    /**
     * Each SKU guid is loaded on its own. An empty list emits an empty result without any network
     * call.
     */
    private fun loadSkuGuids(): Single<List<String>> {
        return if (CollectionUtils.isEmpty(skuGuids)) {
            Single.just<List<String>>(emptyList<String>())
        } else {
            val singles: ArrayList<Single<String>> =
                ArrayList<Single<String>>()
            for (skuGuid in skuGuids) {
                val skuSingle: Single<String> = loadSku(skuGuid)
                singles.add(skuSingle)
            }
            Singles.successfulAsList<String>(singles)
        }
    }

    /**
     * Uses HIGH priority and forces a refresh whatever the builder priority is. Only the last
     * result is kept, and a stream ending with no result becomes an error.
     */
    private fun loadSku(skuGuid: String): Single<String> {
        val task = SkuManager2.getInstance()
        val params = SkuTaskParams.SkuTaskParamsBuilder()
            .priority(NetworkTaskManager.TaskPriority.HIGH)
            .forceRefresh(true)
            .build()
        return task.downloadSkuByGuids(params, skuGuid)
            .map(Function<SkuResult<String>, String> { result -> result.result })
            .lastOrError()
            .observeOn(Schedulers.computation())
    }

    /**
     * The outcome handed to the subscriber of download, with items in makeup-then-look order.
     */
    class DownloadResult constructor(
        val itemInfos: List<DownloadedItemInfo>,
        val isSuccessful: Boolean
    )

    /**
     * One downloaded guid with its parsed templates and its final download report;
     * processDownloaded reads the parse results.
     */
    class DownloadedItemInfo constructor(
        val guid: String,
        val processResults: List<TemplateUtils.TemplateParseResult>,
        val completeReport: NetworkDownloadReport
    )

    /**
     * Accumulates guids across repeated add calls; priority defaults to NORMAL and ignoreCache to
     * false.
     */
    class Builder {
        val makeupGuids: MutableList<String> = ArrayList()
        val lookGuids: MutableList<String> = ArrayList()
        val skuGuids: MutableList<String> = ArrayList()
        var ignoreCache = false
            private set
        var priority: NetworkTaskManager.TaskPriority = NetworkTaskManager.TaskPriority.NORMAL
            private set
        /**
         * Appends without removing duplicates, so a guid added twice is requested twice.
         */
        fun addMakeupGuids(guids: List<String>): Builder {
            this.makeupGuids.addAll(guids)
            return this
        }

        fun addLookGuids(guids: List<String>): Builder {
            this.lookGuids.addAll(guids)
            return this
        }

        fun addSkuGuids(guids: List<String>): Builder {
            this.skuGuids.addAll(guids)
            return this
        }

        /**
         * Each call creates a new downloader from the builder's current state.
         */
        fun build(): MakeupCollectionDownloader {
            return MakeupCollectionDownloader(
                this
            )
        }
    }

    init {
        // The lists are assigned, not copied, so the downloader holds the builder's own lists.
        makeupGuids = builder.makeupGuids
        lookGuids = builder.lookGuids
        skuGuids = builder.skuGuids
        priority = builder.priority
        ignoreCache = builder.ignoreCache
    }
}
