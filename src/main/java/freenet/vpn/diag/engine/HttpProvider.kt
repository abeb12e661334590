/*
 * Fetches diagnostic jobs from a remote API and uploads their results, with a fluent Builder
 * supplying the app, user and scene fields. requestJobs skips the network when the last job time
 * stored in preferences is under two hours old. Otherwise it queries up to twice, switching the
 * API proxy after each failed attempt, and then reports the outcome through the callback. report
 * uploads a JobResult the same way: on success it deletes the pending report file and clears its
 * timestamp, and after two failures it saves the results to that file and stamps the time. Both
 * share one lazily built DiagApi and the headers map.
 */
package freenet.vpn.diag.engine

import ac.network.factory.JsonFactory
import ac.network.factory.StringFactory
import ac.network.http.ClientFactory
import ac.network.http.UrlEngine
import ac.network.interceptor.ApiInterceptor
import ac.network.util.JsonUtils
import android.content.Context
import co.mellevel.lib.stat.util.StatUtils
import diag.lib.core.api.DiagApi
import diag.lib.core.job.JobCallback
import diag.lib.core.job.JobProvider
import diag.lib.core.util.DiagUtils
import diag.lib.core.util.PrefUtils
import freenet.vpn.diag.bean.JobResponse
import freenet.vpn.diag.bean.JobResult
import freenet.vpn.diag.bean.QueryJobs
import freenet.vpn.diag.bean.ResultBean
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import retrofit2.Retrofit

class HttpProvider constructor(builder: Builder) : JobProvider {
    private val context: Context
    private val appType: Int
    private val appVersion: Long
    private val userId: Int
    val scenes: Array<String>?
    private val scene: String?
    private val country: String
    private val vip: Boolean
    private val osLanguage: String
    private val valid: Array<String>?
    private val invalid: Array<String>?
    private val headers: MutableMap<String, String>
    /**
     * Built on first use by createApi and reused by requestJobs and report; the base URL is read
     * from UrlEngine only at that moment, so later proxy switches do not rebuild this instance
     * here.
     */
    private var api: DiagApi? = null

    init {
        context = builder.context
        appType = builder.appType
        country = builder.country
        osLanguage = builder.osLanguage
        vip = builder.isVip
        appVersion = builder.appVersion
        userId = builder.userId
        scenes = builder.scenes
        valid = builder.valid
        invalid = builder.invalid
        headers = builder.headerMap
        // Picks the scene at sceneIndex only when the index is inside the array; for example, with
        // three scenes and index 0 it is scenes[0], while an empty array gives null.
        scene = if (scenes != null && scenes.size > builder.sceneIndex) scenes[builder.sceneIndex] else null
    }


    private fun createRetrofitBuilder(baseUrl: String, httpClient: OkHttpClient): Retrofit.Builder {
        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .a(StringFactory())
                .a(JsonFactory.create())
                .client(httpClient)
    }

    override fun requestJobs(callback: JobCallback<JobResponse>) {
        val now = System.currentTimeMillis()
        // Defaults to 0 when no job time has been stored, so a first call passes the two-hour
        // check.
        val lastTime = PrefUtils.getLong(context, JobDispatcher.lastJobTimeKey, 0)
        //last time < 2 hours, do nothing
        if (lastTime > now - 2 * 60 * 60 * 1000) {
            // Returning here leaves the callback uncalled, so callers get neither onSuccess nor
            // onFailure while the window is open. For example, a job time stored one hour ago is
            // greater than now minus 7,200,000 ms.
            return
        }

        val params = QueryJobs()
        params.appType = appType
        params.appVersion = appVersion
        params.country = country
        params.osLanguage = osLanguage
        params.userId = userId
        params.scenes = scenes
        params.valid = valid
        params.invalid = invalid
        // Writes into the same map object passed to setHeaders, since the builder stores it
        // without copying, so the caller's map gains this entry as "true" or "false".
        headers["X_VIP_PROXY"] = vip.toString()
        GlobalScope.launch(Dispatchers.b()) {
            val deferred = async(Dispatchers.a()) {
                // At most two attempts are made. Any exception or a failed response check falls
                // through to switching the proxy, and after the second failure the block yields
                // null.
                for (index in 0 until 2) {
                    try {
                        val response = createApi()!!.queryJobs(headers, params).execute()
                        if (response.e()) {
                            return@async response.a()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    UrlEngine.switchApiProxy()
                }
                null
            }
            val result = deferred.await()
            // A null result means both attempts failed, which maps to onFailure and the fail
            // event.
            if (result == null) {
                DiagUtils.logEvent(context, "diag_api_job_fail")
                callback.onFailure()
            } else {
                DiagUtils.logEvent(context, "diag_api_job_success")
                callback.onSuccess(result)
            }
        }
    }


    override fun report(jobResult: JobResult) {
        DiagUtils.logEvent(context, "diag_report_job_start")
        GlobalScope.launch(Dispatchers.b()) {
            val deferred = async(Dispatchers.a()) {
                // Uses the same two-attempt pattern as requestJobs, but only IOException is caught
                // here, so other exceptions are not retried.
                for (index in 0 until 2) {
                    try {
                        val response = createApi()!!.report(jobResult).execute()
                        if (response.e()) {
                            //delete pending report file
                            val reportFile = DiagUtils.getFilePath(context, "pending_report.json")
                            val file = File(reportFile)
                            if (file.exists()) {
                                file.delete()
                            }
                            // Zero marks that no report is pending, undoing the timestamp that
                            // savePendingReports sets.
                            PrefUtils.putLong(context, JobDispatcher.pendingReportTimeKey, 0)
                            return@async true
                        }

                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    UrlEngine.switchApiProxy()
                }
                //report failed twice, save the result
                savePendingReports(jobResult.results)
                false
            }
            val success = deferred.await()
            if (success) {
                DiagUtils.logEvent(context, "diag_report_job_success")
            } else {
                DiagUtils.logEvent(context, "diag_report_job_fail")
            }
        }
    }

    /**
     * Snapshots the provider's fields into a JobResult for DiagUtils to store; unlike QueryJobs,
     * it carries the scene and the VIP flag, and it leaves results unset.
     */
    fun saveJobResult() {
        val result = JobResult()
        result.appType = appType
        result.appVersion = appVersion
        result.invalid = invalid
        result.valid = valid
        result.osLanguage = osLanguage
        result.userId = userId
        result.isVip = vip
        result.country = country
        result.scene = scene
        DiagUtils.saveJobResult(context, result)
    }


    /**
     * save pending upload data
     */
    private fun savePendingReports(beans: List<ResultBean>) {
        // Writes to the same path that report deletes on success, and the preference timestamp
        // written next is what marks the report as pending.
        val reportFile = DiagUtils.getFilePath(context, "pending_report.json")
        JsonUtils.writeToFile(beans, reportFile)
        PrefUtils.putLong(context, JobDispatcher.pendingReportTimeKey, System.currentTimeMillis())
    }


    private fun createApi(): DiagApi? {
        if (api == null) {
            val builder = ClientFactory.createBuilder(true)
            builder.addInterceptor(ApiInterceptor())
            val baseUrl = UrlEngine.getApiProxy(false)
            val httpClient = builder.build()
            api = createRetrofitBuilder(baseUrl, httpClient).build().create(DiagApi::class.java)
        }
        return api
    }

    /**
     * Fills country, appType and appVersion from the context at construction. setScenes and
     * setHeaders must be called before build, because HttpProvider reads both lateinit properties
     * and reading an uninitialized one throws.
     */
    class Builder(context: Context) {
        val context: Context
        var appType: Int = 0
            private set
        var appVersion: Long = 0
            private set
        var country: String
            private set
        var osLanguage: String
            private set
        var isVip: Boolean = false
            private set
        var userId: Int = 0
            private set
        lateinit var scenes: Array<String>
            private set
        /**
         * No setter in this class changes sceneIndex, valid or invalid, so they keep 0, null and
         * null.
         */
        var sceneIndex: Int = 0
            private set
        var valid: Array<String>? = null
            private set
        var invalid: Array<String>? = null
            private set
        lateinit var headerMap: MutableMap<String, String>
            private set

        init {
            country = StatUtils.getCachedCountryCode(context)
            osLanguage = ""
            // Keeps the application context, so the provider holds no reference to a shorter-lived
            // Context.
            this.context = context.applicationContext
            appType = DiagUtils.getAppType(context)
            appVersion = StatUtils.getVersionCode(context)
        }

        fun setVip(vip: Boolean): Builder {
            isVip = vip
            return this
        }

        fun setUserId(userId: Int): Builder {
            this.userId = userId
            return this
        }

        fun setHeaders(headers: MutableMap<String, String>): Builder {
            this.headerMap = headers
            return this
        }

        fun setScenes(scenes: Array<String>): Builder {
            this.scenes = scenes
            return this
        }

        fun build(): HttpProvider {
            return HttpProvider(this)
        }
    }
}
