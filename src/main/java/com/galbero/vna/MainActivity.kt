/*
 * Hosts a bridge web view whose page, served by a local web server, calls native handlers to
 * append text and spreadsheet files, build a PDF test report, clear the report cache and reload
 * the app. Spreadsheet and PDF work runs on separate threads that reply on the UI thread. Text
 * saves and cache clears run directly in the handler. Reload attempts are counted for the
 * activity's lifetime and stop after a fixed limit.
 */
package com.galbero.vna

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ShellUtils
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.galbero.core.BaseActivity
import java.io.File
import java.io.FileOutputStream
import unnamed.DynamicPdfGenerator

class MainActivity : BaseActivity() {
    companion object {
        private const val WEB_SERVER_PORT = 9897
        private const val PACKAGE_NAME_SERVICE = "com.galbero.vna.service"
        private const val CLASS_NAME_SERVICE = "$PACKAGE_NAME_SERVICE.vnaService"
        /**
         * Shared lock: SaveExcelFileThread holds it around each spreadsheet append, so concurrent
         * saves run one at a time.
         */
        internal val saveFileLock = Object()

        private const val RELOAD_MAX_TRY = 3

        private const val TAS_CACHE_FOLDER = "/data/UserData/.tas/cache"
    }

    private var ipLabel: TextView? = null
    var splashCounter=0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set first so the StAX factories these properties name are in place before any POI code
        // later in the process looks them up.
        System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl")
        System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl")
        System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl")
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        // The web and splash views are handed over before initWebView and the reload handler use
        // them.
        setWebView(findViewById(R.id.webView))
        setSplashView(findViewById(R.id.splash_view))

        // Tapping the logo more than five times reveals the network address label
        findViewById<ImageView>(R.id.iv_logo)?.setOnClickListener {
            splashCounter++
            if (splashCounter>5)ipLabel?.visibility= View.VISIBLE
        }
        ipLabel=findViewById(R.id.lbl_ip)
        ipLabel?.text = getNetworkAddress()
        // Tapping the label reads the address again, so it can be refreshed after the network
        // changes.
        ipLabel?.setOnClickListener {
            (it as TextView).text= getNetworkAddress()
        }
        blockBackPress()
        initWebServer(WEB_SERVER_PORT)
        startService(PACKAGE_NAME_SERVICE, CLASS_NAME_SERVICE)
        bindWatchDog()
        FileUtils.deleteAllInDir(TAS_CACHE_FOLDER)
        webView?.also {
            // The page is served by the local server started above on the same port, and the
            // report cache has already been emptied for this start.
            initWebView(it, "http://localhost:$WEB_SERVER_PORT/html/index.html")
        }
    }

    private val clearTasCache = BridgeHandler { _, callBackFunction ->
        FileUtils.deleteAllInDir(TAS_CACHE_FOLDER)
    }

    /**
     * Payload of the exportTasReport call. Gson fills it from the page's JSON, so each property
     * name must match a JSON key, and records arrives in exportTasReport as tableData.
     */
    class ExportTasReportParam(
        val path: String,
        val infos: List<String>,
        val items: List<List<String>>,
        val records: List<List<String>>,
        val screenshots: List<String>
    )

    /**
     * Builds the PDF in a fixed order: document title, information fields, measurements table,
     * records table, screenshots. Each section is added only when its list is non-empty. For
     * example, empty infos and screenshots with rows in items and records give a title, a
     * Measurements table and a Records table. Returns true when save gives back a file. Exceptions
     * from the generator propagate to the caller.
     */
    internal fun exportTasReport(
        path: String,
        infos: List<String>,
        items: List<List<String>>,
        tableData: List<List<String>>,
        screenshots: List<String>,
    ): Boolean {
        Log.i("PDF", "start")
        val helper = DynamicPdfGenerator(this)
        helper.addSpace(10F)
        helper.addDocumentTitle("Test Report")
        helper.addSpace(10F)
        Log.i("PDF", "add title")
        if (infos.isNotEmpty()) {
            helper.addTitle("Information")
            helper.addInfoFields(infos)
            helper.addSpace(10F)
            Log.i("PDF", "add infos")
        }

        if (items.isNotEmpty()) {
            helper.addTitle("Measurements")
            helper.addTable(items)
            helper.addSpace(10F)
            Log.i("PDF", "add items")
        }

        if (tableData.isNotEmpty()) {
            helper.addTitle("Records")
            helper.addTable(tableData)
            helper.addSpace(10F)
            Log.i("PDF", "add table")
        }

        if (screenshots.isNotEmpty()) {
            helper.addImages(screenshots, 500F, 300F, "ScreenShots")
            Log.i("PDF", "add images")
        }
        val file = helper.save(path)
        Log.i("PDF", "saved")
        return file != null
    }

    /**
     * Parses the payload and starts the export thread. When data is null or parsing throws, only a
     * stack trace is printed and no thread starts.
     */
    private val exportTasReportHandler = BridgeHandler { data, callBackFunction ->
        if (data != null) {
            try {
                val param = GsonUtils.fromJson(data, ExportTasReportParam::class.java)
                ExportTasReportThread(this, param, callBackFunction).start()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Payloads for saveTextFile and saveExcelFile. Property names must match the page's JSON keys.
     */
    class SaveTextFile(val path: String, val content: String)

    class SaveExcelFile(val path: String, val content: String)

    private val saveExcelFile = BridgeHandler { data, callBackFunction ->
        if (data != null) {
            val param = GsonUtils.fromJson(data, SaveExcelFile::class.java)
            SaveExcelFileThread(param, this, callBackFunction).start()
        }
    }

    /**
     * Appends text to the file at path on the calling thread, creating it if absent. Replies true
     * or false only after the stream is closed.
     */
    private val saveTextFile = BridgeHandler { data, callBackFunction ->
        if (data != null) {
            val param = GsonUtils.fromJson(data, SaveTextFile::class.java)
            val file = File(param.path)

            // Read before the stream opens, because opening in append mode creates the file; it
            // marks whether this call made a new file.
            val exists = file.exists()
            var isSuccess = true
            val stream =
                try {
                    // A failed open, such as a missing parent folder, skips the write and replies
                    // false.
                    FileOutputStream(file, true)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    isSuccess = false
                    null
                }
            if (stream != null) {
                try {
                    if (!exists) {
                        // 写入 UTF-8 BOM
                        stream.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))
                    }

                    // 写入内容，确保编码为 UTF-8
                    val contentBytes = param.content.toByteArray(Charsets.UTF_8)
                    stream.write(contentBytes)
                    stream.flush()
                    // Waits until the bytes reach the storage device, not just the system buffers.
                    stream.fd.sync()

                    // Runs only for a file this call created, not on later appends.
                    if (!exists) forceChmod777(param.path)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    isSuccess = false
                } finally {
                    stream.close()
                }
            }
            callBackFunction?.onCallBack(isSuccess.toString())
        }
    }

    /**
     * The strings are the names the page uses to call each handler. The base class registrations
     * run first.
     */
    override fun registerAllHandler(wv: BridgeWebView) {
        super.registerAllHandler(wv)
        wv.registerHandler("saveTextFile", saveTextFile)
        wv.registerHandler("saveExcelFile", saveExcelFile)
        wv.registerHandler("reloadApp", reloadAppHandler)
        wv.registerHandler("exportTasReport", exportTasReportHandler)
        wv.registerHandler("clearTasCache",clearTasCache)
    }

    var reloadCounter = 1
    /**
     * Shows the splash view. Then, while under the limit, it reloads the page, force-stops the
     * service package and starts the service again. With reloadCounter at 1 and a limit of 3, the
     * first three calls reload and raise it to 4. The fourth and later calls only show the splash.
     */
    private val reloadAppHandler = BridgeHandler { data, callBackFunction ->
        Log.e("ReloadApp","start $reloadCounter times")
        getSplashView()?.also {
            if (it.visibility == View.GONE) {
                Log.e("ReloadApp","show splash")
                it.visibility = View.VISIBLE
            }
        }
        if (reloadCounter > RELOAD_MAX_TRY) {
            Log.e("ReloadApp","retry time over $RELOAD_MAX_TRY, dismiss")
            return@BridgeHandler
        }
        reloadCounter++

        Log.e("ReloadApp","reload webview")
        webView?.reload()

        Log.e("ReloadApp","try stop service again")
        // The second argument runs the command as root.
        ShellUtils.execCmd("am force-stop $PACKAGE_NAME_SERVICE", true)

        Log.e("ReloadApp","start service")
        startService(PACKAGE_NAME_SERVICE, CLASS_NAME_SERVICE)
    }
}
