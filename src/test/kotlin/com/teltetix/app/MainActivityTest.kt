/*
 * Tests drive the real MainActivity under Robolectric, started from the manifest's launcher
 * intent, and check its stacked views, splash, page loading, lock screen, links, file chooser,
 * downloads, back handling, saved state and teardown. Each test starts from the activity that
 * launch builds before it; the view getters re-read the current activity every time, so a relaunch
 * inside a test is followed at once. Page and chrome events are sent straight to the clients the
 * activity installed on its WebView. Work the activity posts to the main looper runs only when
 * idle advances the test clock, so most events are followed by idle before the check.
 */
package com.teltetix.app

import android.app.Activity
import android.app.DownloadManager
import android.app.KeyguardManager
import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/** Drives the real MainActivity, started from the manifest's launcher intent; the host's part is played through shadows. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.teltetix.app.MainActivity"]) // its System.currentTimeMillis follows the test clock
class MainActivityTest {
    /**
     * The Robolectric application, used for the package manager, system services, resources and
     * files.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The first page loaded at launch and the page that Try again reloads.
     */
    private val home = "https://www.portal-app.example/login"
    /**
     * A page that the tests expect to be protected, so it gets the cover and a biometric check.
     */
    private val dashboard = "https://www.portal-app.example/dashboard"
    /**
     * Set by launch, and replaced when a test calls launch again, so every getter below reads the
     * newest activity.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * The five layers are the children of the content view's first child's first child, in this
     * order: web, error panel, progress strip, splash and privacy cover; the index getters below
     * all depend on that order.
     */
    private val layers get() = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
    private val web get() = layers.getChildAt(0) as WebView
    private val errorPanel get() = layers.getChildAt(1) as ViewGroup
    private val progress get() = layers.getChildAt(2)
    private val splash get() = layers.getChildAt(3) as ViewGroup
    private val cover get() = layers.getChildAt(4)
    /**
     * These are the clients MainActivity set on its WebView, read back from the shadow.
     */
    private val client get() = shadowOf(web).webViewClient
    private val chrome get() = shadowOf(web).webChromeClient
    /**
     * The splash layer's first child is expected to be its VideoView.
     */
    private val video get() = shadowOf(splash.getChildAt(0) as VideoView)

    /**
     * Runs before each test, so every test starts with a new activity already resumed.
     */
    @Before
    fun launch() = launch(null)

    /**
     * A saved Bundle goes through setup(saved) to the activity's restore path, and null goes
     * through plain setup().
     */
    private fun launch(saved: Bundle?) {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // Fails at once if the manifest's launcher intent names any activity other than
        // MainActivity.
        assertEquals(MainActivity::class.java.name, intent!!.component!!.className)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).let { if (saved == null) it.setup() else it.setup(saved) }
    }

    /**
     * Runs the main-looper tasks that fall due within ms of the test clock; with 0 it runs only
     * the tasks that are already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    private fun visible(view: View) = view.visibility == View.VISIBLE
    /**
     * Returns the most recent AlertDialog, or null if none has been shown.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * The mainFrame flag is the only part that varies; false marks a subresource such as an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A protected page loads and its queued check shows the biometric prompt. */
    private fun openProtectedPage() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        client.onPageStarted(web, dashboard, null)
        client.onPageFinished(web, dashboard)
        // The check is queued by the activity, so the prompt only exists once this idle has run
        // it.
        idle()
    }

    /**
     * Stays away for ms of test clock, then idles so any check queued on resume runs.
     */
    private fun awayFor(ms: Long) {
        controller.pause()
        idle(ms)
        controller.resume()
        idle()
    }

    /** The page engine is the host's: like WebView's statics on a device, it turns a chooser's result into the page's answer. */
    private fun hostParsesChooserResults() {
        // Reads the first argument as the result code and the second as the result Intent, and
        // returns an array holding the Intent's data only for RESULT_OK; any other code gives
        // null.
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            if (args[0] == Activity.RESULT_OK) arrayOf((args[1] as Intent).data) else null
        }
        // Every call on the engine returns the statics, and putting it into WebViewFactory's
        // cached provider makes the platform's file-chooser result parsing go through the proxy
        // above.
        val engine = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics }
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", engine)
    }

    private fun tapUseDevicePin() {
        // Calls the private listener of the prompt's negative button, just as a tap on Use device
        // PIN would. It then ends the session with a cancel error, so the activity sees the tap
        // first and the session's end after it.
        val button = ReflectionHelpers.getField<Any>(ShadowBiometricPrompt.getCurrentPrompt()!!, "mNegativeButtonInfo")
        ReflectionHelpers.getField<DialogInterface.OnClickListener>(button, "listener").onClick(null, 0)
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "cancelled")
    }

    /**
     * Returns what onShowFileChooser returns; the chooser params are null.
     */
    private fun chooseFile(answer: (Array<Uri>?) -> Unit) = chrome.onShowFileChooser(web, ValueCallback { answer(it) }, null)

    @Test
    fun launchStacksTheLayersSecuresTheWindowAndLoadsHome() {
        assertTrue(visible(web) && visible(splash))
        assertFalse(visible(errorPanel) || visible(progress) || visible(cover))
        // FLAG_SECURE must be set on the window from launch.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals(home, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun splashPlaysMutedWithItsSoundAndFadesOnlyWhenVideoIsDoneAndPageReady() {
        // The video URI is built from the package name and the raw resource id.
        assertEquals("android.resource://com.teltetix.app/${R.raw.aurex_splash}", video.videoURIString)
        assertEquals("aurex_splash", app.resources.getResourceEntryName(R.raw.aurex_splash))
        // The volume starts at 1 so the test can see the activity set it to 0. Every media source
        // reports 400 ms, and the create listener keeps the next MediaPlayer the activity builds,
        // which is the separate sound.
        val player = MediaPlayer().apply { setVolume(1f, 1f) }
        var sound: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> sound = shadow }
        // Calling onPrepared as the VideoView would must mute the video, start it, and start the
        // sound from R.raw.aurex_sound.
        video.onPreparedListener.onPrepared(player)
        assertEquals(0f, shadowOf(player).leftVolume, 0f)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        assertTrue(sound!!.isReallyPlaying)
        assertEquals(R.raw.aurex_sound, sound!!.sourceResId)

        // With the page ready but the video still playing, the splash is still up after 1000 ms;
        // only completion ends the sound and lets the fade finish within 500 ms.
        client.onPageFinished(web, home)
        idle(1000)
        assertTrue(visible(splash))
        video.onCompletionListener.onCompletion(player)
        assertEquals(ShadowMediaPlayer.State.END, sound!!.state)
        idle(500)
        assertFalse(visible(splash))
    }

    @Test
    fun splashEndsOnVideoErrorOrAfterTheFallback() {
        // A video error is reported as handled, but the splash waits for the page to finish before
        // it goes.
        assertTrue(video.onErrorListener.onError(MediaPlayer(), 1, 0))
        idle(500)
        assertTrue(visible(splash))
        client.onPageFinished(web, home)
        idle(500)
        assertFalse(visible(splash))

        // In a fresh launch, the page is ready but the video never ends: the splash is still shown
        // at 14000 ms and is gone by 15500 ms.
        launch(null)
        client.onPageFinished(web, home)
        idle(14000)
        assertTrue(visible(splash))
        idle(1500)
        assertFalse(visible(splash))
    }

    @Test
    fun leavingDuringTheSplashStopsItAndTheReturnHidesIt() {
        val player = MediaPlayer()
        var sound: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> sound = shadow }
        // Pausing stops the video, and an onPrepared that arrives after the pause creates no sound
        // at all.
        controller.pause()
        assertEquals(ShadowVideoView.STOP, video.currentVideoState)
        video.onPreparedListener.onPrepared(player)
        assertNull(sound)
        client.onPageFinished(web, home)
        // Resuming with the page already finished hides the splash within 500 ms.
        controller.resume()
        idle(500)
        assertFalse(visible(splash))
    }

    @Test
    fun progressStripShowsWhileLoadingAndHidesAtTheEnd() {
        // The strip shows below 100 and hides at 100, and a finished page hides it even after a
        // last report of 99.
        chrome.onProgressChanged(web, 0)
        assertTrue(visible(progress))
        chrome.onProgressChanged(web, 100)
        assertFalse(visible(progress))
        chrome.onProgressChanged(web, 99)
        assertTrue(visible(progress))
        client.onPageFinished(web, home)
        assertFalse(visible(progress))
    }

    @Test
    fun mainFrameErrorShowsThePanelAndTryAgainReloadsHome() {
        // An error on a subresource is ignored; only a main-frame error shows the panel.
        client.onReceivedError(web, request("https://www.portal-app.example/logo.png", mainFrame = false), null)
        assertFalse(visible(errorPanel))
        // Loading dashboard first means the lastLoadedUrl check after the click proves that home
        // was loaded again.
        web.loadUrl(dashboard)
        client.onReceivedError(web, request(dashboard), null)
        assertTrue(visible(errorPanel))
        // The panel's second child is the Try again button.
        errorPanel.getChildAt(1).performClick()
        assertFalse(visible(errorPanel))
        assertEquals(home, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun linksStayOnThePortalOpenOutsideOrAreDropped() {
        // Returning false keeps a portal link inside the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, request(dashboard)))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Other hosts, mailto and tel links are taken out of the WebView and handed on as
        // ACTION_VIEW with the same URL.
        for (url in listOf("https://example.org/help", "mailto:help@portal-app.example", "tel:123")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        // An intent: URL is consumed, and nothing is started for it.
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan#Intent;end")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun trustedHostsAreExactCaseInsensitiveAndHttpsOnly() {
        // Host matching ignores case but not the subdomain, and plain http is treated as outside;
        // a finished http page on the portal host gets no cover.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://PORTAL-APP.example/x")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://evil.portal-app.example/x")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://www.portal-app.example/x")))
        client.onPageFinished(web, "http://www.portal-app.example/dashboard")
        assertFalse(visible(cover))
    }

    @Test
    fun protectedPageIsCoveredUntilOneBiometricPromptSucceedsForTheSession() {
        // The cover goes up as soon as a protected page starts, before any check runs.
        client.onPageStarted(web, dashboard, null)
        assertTrue(visible(cover))
        openProtectedPage()
        val prompt = ShadowBiometricPrompt.getCurrentPrompt()
        assertEquals("Use device PIN", prompt!!.negativeButtonText)
        // A second protected page that finishes while the prompt is open does not replace that
        // prompt.
        client.onPageFinished(web, "$dashboard/2")
        idle()
        assertSame(prompt, ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertFalse(visible(cover))
        // Once unlocked, later protected pages in the session stay uncovered.
        client.onPageStarted(web, "$dashboard/3", null)
        client.onPageFinished(web, "$dashboard/3")
        assertFalse(visible(cover))

        // After the login page finishes, the next protected page is covered and asks again.
        client.onPageFinished(web, home)
        openProtectedPage()
        assertTrue(visible(cover))
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun loginPathsNeedNoCheckButLookalikesDo() {
        // A path with its expected cover state: a trailing slash on /login/ still counts as
        // protected, while /reset-password/abc and / do not.
        for ((path, covered) in listOf("/login/" to true, "/reset-password/abc" to false, "/dashboard" to true, "/" to false)) {
            client.onPageFinished(web, "https://www.portal-app.example$path")
            assertEquals(path, covered, visible(cover))
        }
    }

    @Test
    fun failedUnlockShowsTheDialogThatRetriesOrExits() {
        openProtectedPage()
        // A lockout keeps the cover and shows a dialog that cannot be cancelled; its positive
        // button opens a new prompt and its negative button finishes the activity.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked")
        idle()
        assertTrue(visible(cover))
        assertFalse(shadowOf(dialog()).isCancelable)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked")
        idle()
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun devicePinFallbackUnlocksOnOkAndFailsOtherwise() {
        openProtectedPage()
        tapUseDevicePin()
        idle()
        // Tapping Use device PIN shows no failure dialog; it starts the device-credential screen
        // for a result.
        assertNull(dialog())
        val screen = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", screen.intent.action)
        // A cancelled credential screen fails the check, which shows the dialog and keeps the
        // cover.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null)
        idle()
        val failed = dialog()
        assertNotNull(failed)
        assertTrue(visible(cover))
        // The callbacks were cleared before the failure ran: a stray second result does nothing.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null)
        assertSame(failed, dialog())

        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        tapUseDevicePin()
        // The credential screen's own pause, however long, is no stay away: the return does not relock.
        controller.pause()
        idle(20000)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        controller.resume()
        idle()
        // An OK result unlocks the page, and no new prompt follows.
        assertFalse(visible(cover))
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun noSecureLockScreenToastsAndShowsTheDialog() {
        // The Keyguard shadow is left at its default here, so the page finds no secure lock
        // screen.
        client.onPageFinished(web, dashboard)
        idle()
        assertEquals("Set a device screen lock first", ShadowToast.getTextOfLatestToast())
        assertNotNull(dialog())
        assertTrue(visible(cover))
    }

    @Test
    fun returningAfterMoreThan15SecondsAsksAgainButNotSooner() {
        openProtectedPage()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        // 15000 ms away does not ask again but 15001 ms does, so the limit is strictly more than
        // 15 seconds.
        awayFor(15000)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        awayFor(15001)
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertTrue(visible(cover))
    }

    @Test
    fun fileInputGetsTheChosenFileAndEveryOtherRequestNull() {
        hostParsesChooserResults()
        val answers = mutableListOf<Array<Uri>?>()
        // Both calls are accepted, and the second one answers the first, still pending, with null
        // and takes its place.
        assertTrue(chooseFile { answers += it })
        assertTrue(chooseFile { answers += it })
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        val file = Uri.parse("content://files/1")
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(null, listOf(file)), answers.map { it?.toList() })

        // A cancelled chooser answers null.
        chooseFile { answers += it }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        shadowOf(app).checkActivities(true) // no app on the device takes a file request
        // When no activity resolves the request, the call returns false and the page still gets
        // null.
        assertFalse(chooseFile { answers += it })
        assertEquals(listOf(null, null), answers.drop(2))
    }

    @Test
    fun portalDownloadsAreEnqueuedWithTheSessionAndOthersRefused() {
        // A download from outside the portal gets a toast and is never enqueued.
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val listener = shadowOf(web).downloadListener
        listener.onDownloadStart("https://evil.example/report.pdf", "UA", null, "application/pdf", 10)
        assertEquals("Unsupported download URL", ShadowToast.getTextOfLatestToast())
        assertEquals(0, downloads.requestCount)

        val url = "https://www.portal-app.example/files/42"
        CookieManager.getInstance().setCookie(url, "sid=42")
        // A portal download is enqueued with the page's user agent and the cookie set for that
        // URL. It takes its title from the Content-Disposition file name and is saved in the app's
        // external Downloads directory.
        listener.onDownloadStart(url, "PortalUA", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        assertEquals("Download started", ShadowToast.getTextOfLatestToast())
        val request = shadowOf(downloads.getRequest(0))
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("PortalUA", headers["User-Agent"])
        assertEquals("sid=42", headers["Cookie"])
        assertEquals("report.pdf", request.title)
        assertEquals(Uri.fromFile(File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report.pdf")), request.destination)
    }

    @Test
    fun backWalksTheHistoryThenLeaves() {
        // The history ends on dashboard, so the first back press returns to home and the second,
        // with no history left, finishes the activity.
        shadowOf(web).pushEntryToHistory(home)
        shadowOf(web).pushEntryToHistory(dashboard)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(home, web.url)
        assertFalse(activity.isFinishing)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savedStateIsRestoredOrHomeLoads() {
        // State saved with a history entry brings dashboard back on relaunch, while an empty
        // Bundle leaves nothing to restore and home loads.
        shadowOf(web).pushEntryToHistory(dashboard)
        val saved = Bundle()
        controller.saveInstanceState(saved)
        launch(saved)
        assertEquals(dashboard, shadowOf(web).lastLoadedUrl)

        launch(Bundle())
        assertEquals(home, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun teardownAnswersThePendingFileRequestAndDestroysTheWebView() {
        val answers = mutableListOf<Array<Uri>?>()
        chooseFile { answers += it }
        // Kept in a local so the check after destroy looks at the WebView that existed before
        // teardown.
        val view = web
        controller.pause().stop().destroy()
        // Destroying the activity answers the pending chooser request with null.
        assertEquals(listOf<Array<Uri>?>(null), answers)
        assertTrue(shadowOf(view).wasDestroyCalled())
    }
}

