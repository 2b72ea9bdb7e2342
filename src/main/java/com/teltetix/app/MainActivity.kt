/*
 * Hosts a web portal in a full-screen WebView and stacks an error panel, a top progress bar, a
 * video splash and an opaque privacy cover over it. Page loads drive the cover. Once a
 * trusted-host page outside the login paths finishes, the cover stays up and a biometric or
 * device-credential check is queued, and success clears it for the session. onPause and onResume
 * time the background stay, so a return after more than 15 seconds asks again. File choosers and
 * the credential screen report back through onActivityResult, told apart by request codes.
 */
package com.teltetix.app

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.biometrics.BiometricPrompt
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

class MainActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var progress: ProgressBar
    private lateinit var errorView: LinearLayout
    private lateinit var splash: FrameLayout
    private lateinit var privacyCover: FrameLayout
    private var splashVideo: VideoView? = null
    /**
     * Loaded at first start, by the retry button and when saved WebView state cannot be restored.
     */
    private val home = "https://www.portal-app.example/login"
    private val baseUrl = "https://www.portal-app.example"
    private val prefs by lazy { getSharedPreferences("aurex_mobile", MODE_PRIVATE) }
    /**
     * Pending callback for a page's file input. WebView expects every callback to be answered, so
     * it is answered with null whenever it is replaced, fails or the activity is destroyed.
     */
    private var chooser: ValueCallback<Array<Uri>>? = null
    /**
     * Request codes that let onActivityResult route a result either to the file chooser or to the
     * credential callbacks.
     */
    private val fileChooserRequestCode = 101
    private val credentialRequestCode = 902
    /**
     * Held only while the device-credential screen is open, then cleared in onActivityResult
     * before one of them runs.
     */
    private var credentialSuccess: (() -> Unit)? = null
    private var credentialFailure: (() -> Unit)? = null
    /**
     * Becomes true when the video completes, errors, hits the 15 s fallback or is cut short by
     * onPause. hideSplash also waits for pageReady.
     */
    private var splashDone = false
    private var splashInterrupted = false
    private var pageReady = false
    /**
     * Guards against stacking prompts: set when a check is queued and cleared when it succeeds,
     * fails or a login page loads.
     */
    private var authenticationRequested = false
    private var authenticatedForSession = false
    /**
     * Wall-clock time of the last pause. readyToLock marks that this pause happened outside an
     * authentication flow.
     */
    private var lastBackgroundAt = 0L
    private var readyToLock = false
    private var mediaPlayer: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private val bg = Color.rgb(10, 9, 8)
    private val gold = Color.rgb(215, 171, 75)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Block screenshots and previews in the recent apps list
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        window.statusBarColor = bg
        window.navigationBarColor = bg

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(bg)
        }
        setContentView(root)

        val content = FrameLayout(this)
        // Zero height with weight 1 lets this container fill the whole vertical root.
        root.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // Children of content draw in the order they are added: web, then error panel, progress
        // bar, splash and finally the privacy cover on top of everything.
        web = WebView(this)
        content.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        errorView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(bg)
            visibility = View.GONE
        }
        val errorText = TextView(this).apply {
            text = "Unable to connect to Portal App\nCheck your internet connection."
            textSize = 17f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(24, 16, 24, 16)
        }
        val retry = Button(this).apply {
            text = "Try Again"
            setTextColor(Color.BLACK)
            backgroundTintList = ColorStateList.valueOf(gold)
            setOnClickListener {
                errorView.visibility = View.GONE
                // The splash can only fade once pageReady is set again, by a finished page or a
                // main-frame error.
                pageReady = false
                web.loadUrl(home)
            }
        }
        errorView.addView(errorText)
        errorView.addView(retry)
        content.addView(errorView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progressTintList = ColorStateList.valueOf(gold)
            progressBackgroundTintList = ColorStateList.valueOf(bg)
            visibility = View.GONE
        }
        // A 3 dp strip pinned to the top, for example 3 × 2.75 density = 8 px after truncation.
        content.addView(progress, FrameLayout.LayoutParams(MATCH_PARENT, dp(3), Gravity.TOP))

        splash = FrameLayout(this).apply { setBackgroundColor(bg) }
        content.addView(splash, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val video = VideoView(this).apply {
            setBackgroundColor(bg)
            setVideoURI(Uri.parse("android.resource://$packageName/${R.raw.aurex_splash}"))
            // The video plays muted and the sound plays through a separate MediaPlayer. Nothing
            // starts if the splash was already interrupted or finished before preparation
            // completed.
            setOnPreparedListener {
                if (!splashInterrupted && !splashDone && !isFinishing) {
                    it.isLooping = false
                    it.setVolume(0f, 0f)
                    setBackgroundColor(Color.TRANSPARENT)
                    start()
                    if (!splashInterrupted) playSplashSound()
                }
            }
            setOnCompletionListener {
                splashDone = true
                stopSplashAudio()
                hideSplash()
            }
            setOnErrorListener { _, _, _ ->
                splashDone = true
                stopSplashAudio()
                hideSplash()
                true
            }
        }
        splashVideo = video
        splash.addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
        video.start()
        // Fallback in case the splash video never completes
        handler.postDelayed({
            if (!splashDone) {
                splashDone = true
                stopSplashAudio()
                hideSplash()
            }
        }, 15000)

        privacyCover = FrameLayout(this).apply {
            setBackgroundColor(bg)
            visibility = View.GONE
            addView(TextView(this@MainActivity).apply {
                text = "PORTAL APP\n\nUnlock to continue"
                setTextColor(gold)
                textSize = 20f
                gravity = Gravity.CENTER
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        content.addView(privacyCover, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Scripts, DOM storage and cookies are enabled for the portal. Local file access is off
        // and HTTP subresources on HTTPS pages are refused.
        web.settings.apply {
            javaScriptEnabled = true
            setSupportMultipleWindows(false)
            mediaPlaybackRequiresUserGesture = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = true
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = false
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportZoom(false)
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, false)
        }
        web.webViewClient = object : WebViewClient() {
            // The cover goes up as soon as a protected page starts loading, so its content is
            // hidden while it renders and before onPageFinished queues verification.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                val uri = Uri.parse(url ?: home)
                val path = uri.path ?: "/"
                if (isTrustedHost(uri) && !isLoginPage(path) && !authenticatedForSession) {
                    privacyCover.visibility = View.VISIBLE
                }
            }
            // HTTPS on a trusted host stays in the WebView. Other http/https links and mailto/tel
            // open in outside apps, with failures ignored. Any other scheme is swallowed, because
            // returning true cancels the load.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                val scheme = uri.scheme?.lowercase()
                if (scheme == "https" && isTrustedHost(uri)) return false
                if (scheme == "http" || scheme == "https") {
                    try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) {}
                    return true
                }
                if (scheme == "mailto" || scheme == "tel") {
                    try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) {}
                    return true
                }
                return true
            }
            // A login-type path ends the authenticated session. Any other trusted page loaded
            // without authentication keeps the cover and queues one check. Posting defers the
            // prompt until this callback returns.
            override fun onPageFinished(view: WebView?, url: String?) {
                val path = Uri.parse(url ?: home).path ?: "/"
                val onLoginPage = isLoginPage(path)
                if (onLoginPage) {
                    authenticatedForSession = false
                    authenticationRequested = false
                    privacyCover.visibility = View.GONE
                } else if (isTrustedHost(Uri.parse(url ?: home)) && !authenticatedForSession) {
                    privacyCover.visibility = View.VISIBLE
                    if (!authenticationRequested) {
                        authenticationRequested = true
                        handler.post { verifyAfterLogin() }
                    }
                }
                // Set even for pages covered or waiting on verification, since it only gates the
                // splash.
                pageReady = true
                hideSplash()
                progress.visibility = View.GONE
                CookieManager.getInstance().flush()
            }
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Subresource failures such as images or scripts are ignored. Only a failed
                // top-level page shows the error panel.
                if (request?.isForMainFrame == true) {
                    errorView.visibility = View.VISIBLE
                    pageReady = true
                    hideSplash()
                }
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progress.progress = newProgress
                // Values 0 to 99 show the bar and 100 hides it.
                progress.visibility = if (newProgress in 0..99) View.VISIBLE else View.GONE
            }
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                // A still-pending earlier request is answered with null before being replaced.
                chooser?.onReceiveValue(null)
                chooser = filePathCallback
                return try {
                    // Uses the page's accept types when the params can build an intent, otherwise
                    // any openable file.
                    val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply { type = "*/*"; addCategory(Intent.CATEGORY_OPENABLE) }
                    startActivityForResult(intent, fileChooserRequestCode)
                    true
                } catch (_: Exception) {
                    chooser = null
                    filePathCallback?.onReceiveValue(null)
                    false
                }
            }
        }
        // Only trusted-host URLs are handed to DownloadManager. The WebView's cookies and user
        // agent are copied onto the request so the server sees the same session.
        web.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            try {
                val uri = Uri.parse(url)
                if (!isTrustedHost(uri)) {
                    Toast.makeText(this, "Unsupported download URL", Toast.LENGTH_SHORT).show()
                    return@setDownloadListener
                }
                val request = DownloadManager.Request(uri).apply {
                    setMimeType(mimeType)
                    addRequestHeader("User-Agent", userAgent ?: "")
                    val cookie = CookieManager.getInstance().getCookie(url)
                    if (!cookie.isNullOrBlank()) addRequestHeader("Cookie", cookie)
                    // Name derived from the URL, Content-Disposition and MIME type, then saved in
                    // the app-specific external Downloads directory.
                    val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
                    setTitle(name)
                    setDescription("Downloading from Portal App")
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalFilesDir(this@MainActivity, Environment.DIRECTORY_DOWNLOADS, name)
                }
                val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(request)
                Toast.makeText(this, "Download started", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
                Toast.makeText(this, "Unable to download file", Toast.LENGTH_SHORT).show()
            }
        }
        if (savedInstanceState != null) {
            // restoreState returns null when nothing usable was saved, and then the home page
            // loads fresh.
            if (web.restoreState(savedInstanceState) == null) web.loadUrl(home)
        } else web.loadUrl(home)
    }

    /**
     * Paths that need no device check. "/reset-password/abc" matches by prefix, while "/login/"
     * with a trailing slash or "/dashboard" do not.
     */
    private fun isLoginPage(path: String): Boolean =
        path == "/login" || path == "/register" || path == "/forgot-password" || path.startsWith("/reset-password") || path == "/"

    /**
     * On failure a non-cancelable dialog leaves two choices: run the whole check again or close
     * the activity.
     */
    private fun verifyAfterLogin() {
        privacyCover.visibility = View.VISIBLE
        showDeviceAuthentication(onSuccess = {
            authenticatedForSession = true
            authenticationRequested = false
            privacyCover.visibility = View.GONE
        }, onFailure = {
            authenticationRequested = false
            privacyCover.visibility = View.VISIBLE
            AlertDialog.Builder(this)
                .setTitle("Identity verification required")
                .setMessage("Authenticate to access Portal App.")
                .setCancelable(false)
                .setPositiveButton("Try again") { _, _ -> authenticationRequested = true; verifyAfterLogin() }
                .setNegativeButton("Exit app") { _, _ -> finish() }
                .show()
        })
    }

    /**
     * Fails at once without a secure lock screen. On API 28+ it shows a biometric prompt whose
     * negative button switches to the device credential screen. Older versions go straight to that
     * screen.
     */
    private fun showDeviceAuthentication(onSuccess: () -> Unit, onFailure: () -> Unit) {
        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        if (!keyguardManager.isDeviceSecure) {
            Toast.makeText(this, "Set a device screen lock first", Toast.LENGTH_LONG).show()
            onFailure()
            return
        }
        // credentialFallbackStarted is local to this prompt and is flipped by the negative button
        // before the credential screen opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            var credentialFallbackStarted = false
            val prompt = BiometricPrompt.Builder(this)
                .setTitle("Unlock Portal App")
                .setSubtitle("Confirm your identity to access the app")
                .setNegativeButton("Use device PIN", mainExecutor) { _, _ ->
                    credentialFallbackStarted = true
                    startDeviceCredential(onSuccess, onFailure)
                }
                .build()
            prompt.authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) = onSuccess()
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    // Cancelling the prompt to switch to the PIN fallback is not a failure
                    if (!credentialFallbackStarted) onFailure()
                }
            })
            return
        }
        startDeviceCredential(onSuccess, onFailure)
    }

    /**
     * The intent is null when no lock screen is set, and that counts as failure. Otherwise the
     * callbacks are stored for onActivityResult to run with the screen's result.
     */
    private fun startDeviceCredential(onSuccess: () -> Unit, onFailure: () -> Unit) {
        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        @Suppress("DEPRECATION")
        val intent = keyguardManager.createConfirmDeviceCredentialIntent("Unlock Portal App", "Confirm your device PIN or password")
        if (intent == null) {
            onFailure()
            return
        }
        credentialSuccess = onSuccess
        credentialFailure = onFailure
        @Suppress("DEPRECATION")
        startActivityForResult(intent, credentialRequestCode)
    }

    override fun onResume() {
        super.onResume()
        if (splashInterrupted) hideSplash()
        // Ask for authentication again after more than 15 seconds in the background
        val awayLongEnough = System.currentTimeMillis() - lastBackgroundAt > 15000
        // readyToLock is set only by a pause outside an authentication flow, so the pause caused
        // by the prompt or credential screen itself never triggers a relock.
        if (readyToLock && awayLongEnough && authenticatedForSession && !authenticationRequested) {
            readyToLock = false
            authenticatedForSession = false
            authenticationRequested = true
            handler.post { verifyAfterLogin() }
        }
    }

    override fun onPause() {
        // Leaving during the splash stops the video for good. splashInterrupted then blocks its
        // sound and makes onResume hide the splash.
        if (!splashDone) {
            splashInterrupted = true
            splashDone = true
            splashVideo?.stopPlayback()
        }
        stopSplashAudio()
        hideSplash()
        super.onPause()
        // Pauses caused by the biometric prompt or credential activity are not recorded as
        // background time.
        if (!authenticationRequested) {
            lastBackgroundAt = System.currentTimeMillis()
            readyToLock = true
        }
    }

    private fun playSplashSound() {
        try {
            // Rechecked because the prepared callback may arrive after the splash was interrupted
            // or the activity began finishing. MediaPlayer.create returns null on failure, leaving
            // no player.
            if (splashInterrupted || splashDone || isFinishing) return
            stopSplashAudio()
            mediaPlayer = MediaPlayer.create(this, R.raw.aurex_sound)?.apply {
                setVolume(1f, 1f)
                setOnCompletionListener { stopSplashAudio() }
                start()
            }
        } catch (_: Exception) {}
    }

    /**
     * Can be called repeatedly. stop and release are guarded separately so release still runs if
     * stop throws, and the field is always nulled.
     */
    private fun stopSplashAudio() {
        try { mediaPlayer?.stop() } catch (_: Exception) {}
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    /**
     * Requires HTTPS and an exact, case-insensitive match on one of the two portal host names.
     * Other subdomains and plain HTTP are rejected.
     */
    private fun isTrustedHost(uri: Uri): Boolean =
        uri.scheme.equals("https", true) &&
        (uri.host.equals("www.portal-app.example", true) || uri.host.equals("portal-app.example", true))
    private fun hideSplash() {
        // Fades only once the video is done and a page is ready. The visibility check stops a
        // second fade from starting after the splash is gone.
        if (splashDone && pageReady && splash.visibility == View.VISIBLE) {
            // The fade takes 450 ms and only then is the splash removed from layout, so it keeps
            // covering the page until the fade ends.
            splash.animate().alpha(0f).setDuration(450).withEndAction { splash.visibility = View.GONE }.start()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both callbacks are cleared before one runs, so a new credential request started from
        // inside a callback keeps its own stored callbacks.
        if (requestCode == credentialRequestCode) {
            val success = credentialSuccess
            val failure = credentialFailure
            credentialSuccess = null
            credentialFailure = null
            if (resultCode == RESULT_OK) success?.invoke() else failure?.invoke()
            return
        }
        if (requestCode == fileChooserRequestCode) {
            // parseResult gives null on cancel, which tells the page that no file was chosen.
            chooser?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            chooser = null
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        web.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Drops the pending splash fallback and any queued verification so they cannot run against
        // destroyed views.
        handler.removeCallbacksAndMessages(null)
        stopSplashAudio()
        splashVideo?.stopPlayback()
        splashVideo = null
        chooser?.onReceiveValue(null)
        chooser = null
        web.stopLoading()
        web.webChromeClient = null
        // The clients are detached before destroy, so late page callbacks no longer reach this
        // activity's views.
        web.webViewClient = WebViewClient()
        web.destroy()
        super.onDestroy()
    }
}
