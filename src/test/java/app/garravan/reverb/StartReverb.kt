/*
 * The program's start, under Robolectric (its host here), as a user would start it: Robolectric
 * creates ReverbApplication from the manifest, MainActivity is launched as the launcher launches
 * it, the microphone is fed a 440 Hz tone (or the WAV file named by reverb.wav, looped), and a PNG
 * of the window is written to reverb.out (default target/screens) after the launch and after each
 * step of reverb.steps. As a phone's system does, each service the app starts is created or handed
 * the intent, each recording it plays is known to the media player, the microphone is listed as an
 * input device, each window that changed is drawn at the next frame, and a newly shown dialog or
 * sheet takes the input focus. Each touch goes to the window that the window manager routes it to
 * (see windowAt), as on a phone. Steps, separated by ';':
 *   click:TEXT         taps the point of the view whose text or content description is TEXT (one not
 *                      covered by a panel drawn over it first)
 *   hold:TEXT          presses that point past the long-press timeout, then releases it
 *   hold:TEXT,MS       presses that point for MS milliseconds, then releases it
 *   drag:X1,Y1,X2,Y2   drags across the screen; values up to 1 are fractions of its size
 *   back               presses back
 *   allow, deny        answers the system permission dialog on screen
 *   wait:MS            lets MS milliseconds pass
 *   night:on, night:off switches the system's night mode, as the quick settings do
 * It does the host's part only; the program's own classes do the rest. Surefire's default name
 * patterns leave it out of `mvn test`; it runs when named:
 *   mvn -B -o test -Dtest=StartReverb -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Dreverb.steps="allow;click:Continue" -Dreverb.out=target/screens
 */
package app.garravan.reverb

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowEnvironment
import reverb.host.FlacHostCodec
import reverb.host.FlacHostExtractorShadow
import reverb.host.HostMediaPlayer
import reverb.host.TimedAudioRecordShadow
import reverb.host.BuiltInMicrophoneShadow

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-xhdpi", shadows = [FlacHostExtractorShadow::class, TimedAudioRecordShadow::class, BuiltInMicrophoneShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartReverb {
    private var answered: ShadowActivity.PermissionsRequest? = null

    @Test
    fun start() {
        val out = File(System.getProperty("reverb.out") ?: "target/screens").apply { mkdirs() }
        val steps = System.getProperty("reverb.steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)
        val sound = System.getProperty("reverb.wav")?.let { wavSamples(File(it)) }
        hear(sound)
        // A phone's platform FLAC codec, for saves in FLAC.
        FlacHostCodec.register()
        giveHostSetup()
        // A phone's display draws a frame each 16 ms; Robolectric's would run a view that asks for
        // frame after frame (a live waveform, an open menu) without letting the clock move on.
        ShadowChoreographer.setPaused(true)
        clockKeepsRealTime = true
        try {
            val launch = Robolectric.buildActivity(MainActivity::class.java).setup()
            settle(2_000)
            // A phone gives the resumed activity's window the input focus.
            launch.windowFocusChanged(true)
            shoot(out, 0, "launch")
            steps.forEachIndexed { index, step ->
                perform(launch, step)
                settle(1_500)
                shoot(out, index + 1, step)
            }
        } finally {
            clockKeepsRealTime = false
            ShadowAudioRecord.clearSource()
        }
    }

    private fun perform(launch: ActivityController<MainActivity>, step: String) {
        // A recreated activity takes the place of the one before it.
        val activity: ComponentActivity = launch.get()
        val name = step.substringBefore(':').lowercase()
        val argument = step.substringAfter(':', "")
        when (name) {
            "click", "hold" -> {
                val millis = argument.substringAfterLast(',', "").toLongOrNull()?.takeIf { name == "hold" }
                val label = if (millis != null) argument.substringBeforeLast(',') else argument
                val found = windows().asReversed().firstNotNullOfOrNull { root -> findLabelled(root, label)?.let { root to it } }
                // The finger lands on the label's point on screen, and the window manager routes the touch.
                val touched = found?.let { (window, bounds) ->
                    val at = IntArray(2).also(window::getLocationOnScreen)
                    windowAt(at[0] + bounds.exactCenterX(), at[1] + bounds.exactCenterY())
                }
                if (touched == null) {
                    println("StartReverb: no view labelled \"$label\"; on screen: ${windows().flatMap(::labels)}")
                } else if (name == "hold") {
                    hold(touched.first, touched.second, touched.third, millis)
                } else {
                    tap(touched.first, touched.second, touched.third)
                }
            }
            "drag" -> {
                val screen = windows().first()
                val values = argument.split(',').map { it.trim().toFloat() }
                require(values.size == 4) { "drag:X1,Y1,X2,Y2" }
                val fractions = values.all { it <= 1f }
                val x = { v: Float -> if (fractions) v * screen.width else v }
                val y = { v: Float -> if (fractions) v * screen.height else v }
                val (root, x1, y1) = windowAt(x(values[0]), y(values[1])) ?: return println("StartReverb: no window takes a touch there")
                drag(root, x1, y1, x1 + x(values[2]) - x(values[0]), y1 + y(values[3]) - y(values[1]))
            }
            "back" -> windows().last().let { top ->
                if (top === activity.window.decorView) {
                    activity.onBackPressedDispatcher.onBackPressed()
                } else {
                    // A dialog or popup on top takes the back key, as on a phone.
                    top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                    top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                }
            }
            "allow", "deny" -> answerPermissions(activity, name == "allow")
            "wait" -> settle(argument.toLong())
            "night" -> switchNight(argument.equals("on", ignoreCase = true), launch)
            else -> throw IllegalArgumentException("Unknown step \"$step\"")
        }
    }

    /**
     * The system permission dialog, answered as the user would; only the newest request shows. The
     * answer comes back as the platform's dialog returns it, as the result of the activity it started
     * for the request, which also ends the request, so the app's next request is shown in turn.
     */
    private fun answerPermissions(activity: Activity, allow: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (request == null || request === answered) {
            println("StartReverb: no permission dialog on screen")
            return
        }
        answered = request
        val permissions = request.requestedPermissions
        if (allow) shadowOf(activity.application).grantPermissions(*permissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { result })
        val who = Activity::class.java.getDeclaredField("REQUEST_PERMISSIONS_WHO_PREFIX").apply { isAccessible = true }.get(null)
        Activity::class.java.getDeclaredMethod(
            "dispatchActivityResult", String::class.java, Int::class.java, Int::class.java, Intent::class.java, String::class.java,
        ).apply { isAccessible = true }.invoke(activity, who, request.requestCode, Activity.RESULT_OK, answer, "permission answer")
    }

    private fun shoot(out: File, index: Int, step: String) {
        // A phone's windows are drawn by its hardware renderer, which alone runs RuntimeShaders;
        // the screen shows every window of the app, dialogs and popups over the activity's.
        val windows = windows()
        val bitmap = Bitmap.createBitmap(windows.first().width, windows.first().height, Bitmap.Config.ARGB_8888)
        val screen = Canvas(bitmap)
        for (root in windows) {
            val layer = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            hardwareScreenshot.invoke(null, root, layer)
            val at = IntArray(2).also(root::getLocationOnScreen)
            screen.drawBitmap(layer, at[0].toFloat(), at[1].toFloat(), null)
        }
        val file = File(out, "%02d-%s.png".format(index, step.replace(Regex("[^A-Za-z0-9]+"), "-").trim('-').take(40)))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("StartReverb: $step -> $file")
    }
}

/**
 * A phone's host setup that Robolectric lacks: a primary external storage, the system's creation of
 * ReverbService for a bind (returned), its delivery of each service the app starts (see settle) and a media
 * player that knows the recordings it is handed.
 */
internal fun giveHostSetup(): ReverbService {
    val app = RuntimeEnvironment.getApplication()
    ShadowEnvironment.addExternalDir("emulated-0")
    // A phone's shared storage holds its public folders (Music and the rest) below its root.
    ShadowEnvironment.setExternalStorageDirectory(android.os.Environment.getExternalStoragePublicDirectory(null).toPath())
    // A phone starts each app in a new process; here one JVM runs every test, each with new folders, so
    // the roots that FileProvider keeps from an earlier test's folders are dropped.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    val bind = Intent(app, ReverbService::class.java)
    val controller = Robolectric.buildService(ReverbService::class.java, bind).create()
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(app, ReverbService::class.java), controller.get().onBind(bind))
    startedServices = StartedServices(app, controller)
    HostMediaPlayer.register(app)
    return controller.get()
}

/** The host's started services, for the application that giveHostSetup set up. */
private var startedServices: StartedServices? = null

/**
 * The system's part for started services: each intent that the app starts reaches the app's own
 * service, the running instance's onStartCommand, or one created from it first. A service that
 * stops itself is destroyed, unless it is bound (ReverbService, bound by the app while it runs).
 */
private class StartedServices(val app: Application, bound: ServiceController<ReverbService>) {
    private val bound = bound.get()
    private val running = mutableMapOf<String, ServiceController<out Service>>(ReverbService::class.java.name to bound)
    private var startId = 0

    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.takeIf { it.packageName == app.packageName }?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val controller = running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        running.entries.removeAll { (_, controller) ->
            val stopped = controller.get() !== bound && shadowOf(controller.get()).isStoppedBySelf
            if (stopped) controller.destroy()
            stopped
        }
    }
}

/**
 * MainActivity on Home as after the first run, launched with intent (the launcher's when null):
 * permissions granted, onboarding done, the window focused and frames drawn in step with the
 * clock, as on a phone (see start()).
 */
internal fun launchHome(intent: Intent? = null): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    giveHostSetup()
    RecorderPreferences.getRecorderPreferences(app).edit().putBoolean(PrefKey.ONBOARDING_SHOWN, true).commit()
    // The first run's restart-access invitation was answered then.
    RestartAccessInvitation.setAccepted(app, false)
    ShadowChoreographer.setPaused(true)
    // The new window takes the input focus from the windows before it, as a newly started window does on a phone.
    (windows() + listOfNotNull(launched?.takeIf { it.isAttachedToWindow })).forEach { focusWindow(it, false) }
    val launch = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { homeLaunch = it }
    settle(1_000)
    return launch.windowFocusChanged(true).get().also { launched = it.window.decorView }
}

/** The window of the last MainActivity that launchHome started, or of the one recreated in its place (one JVM runs every test). */
private var launched: View? = null

/** The last MainActivity that launchHome started, for the system to hand configuration changes to. */
private var homeLaunch: ActivityController<MainActivity>? = null

/**
 * The system's switch of night mode: the configuration's uiMode changes, the application hears of it, then
 * the activity does, recreated unless its manifest's configChanges list uiMode; returns the activity shown.
 */
internal fun switchNight(on: Boolean, launch: ActivityController<MainActivity> = checkNotNull(homeLaunch)): MainActivity {
    RuntimeEnvironment.setQualifiers(if (on) "+night" else "+notnight")
    val app = RuntimeEnvironment.getApplication()
    app.onConfigurationChanged(Configuration(app.resources.configuration))
    // A recreated activity's window is shown as the first one was.
    launch.configurationChange().visible()
    settle(1_000)
    return launch.get().also { if (launch === homeLaunch) launched = it.window.decorView }
}

/** The service the system binds for the app, as a screen's binding receives it. */
internal fun boundService(): ReverbService {
    var service: ReverbService? = null
    RuntimeEnvironment.getApplication().bindService(Intent(RuntimeEnvironment.getApplication(), ReverbService::class.java), object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = (binder as ReverbService.BackgroundRecorderBinder).service
        }
        override fun onServiceDisconnected(name: ComponentName) = Unit
    }, 0)
    settle(50)
    return checkNotNull(service)
}

/** Lets the app run, as settle does, until done holds; fails after timeoutMillis. */
internal fun settleUntil(timeoutMillis: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        settle(100)
    }
}

/** The microphone hears the start's 440 Hz tone, paced in real time. */
internal fun hearTone() = hear(null)

/**
 * The microphone hears sound (the tone when null); each recorder keeps its one source across reads,
 * as Robolectric asks the provider for it on every read.
 */
private fun hear(sound: Pair<FloatArray, Int>?) {
    val sources = WeakHashMap<AudioRecord, Microphone>()
    ShadowAudioRecord.setSourceProvider { record -> synchronized(sources) { sources.getOrPut(record) { Microphone(record, sound) } } }
}

/** Taps the view labelled with the string label in the window root and lets the app answer. */
internal fun tapLabel(root: View, label: Int) {
    val text = root.context.getString(label)
    val at = requireNotNull(findLabelled(root, text)) { "no $text: ${labels(root)}" }
    tap(root, at.exactCenterX(), at.exactCenterY())
    settle(1_500)
}

/** A touch goes to the window under the finger: root is that window's view. */
internal fun tap(root: View, x: Float, y: Float) {
    val down = SystemClock.uptimeMillis()
    root.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y))
    settle(80)
    root.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y))
}

/** A long press: the finger stays down for millis, or else past the long-press timeout, then lifts. */
internal fun hold(root: View, x: Float, y: Float, millis: Long? = null) {
    val down = SystemClock.uptimeMillis()
    root.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y))
    settle(millis ?: (ViewConfiguration.getLongPressTimeout() * 3L / 2))
    root.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y))
}

internal fun drag(root: View, x1: Float, y1: Float, x2: Float, y2: Float) {
    val down = SystemClock.uptimeMillis()
    root.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x1, y1))
    val moves = 16
    for (i in 1..moves) {
        settle(16)
        val f = i / moves.toFloat()
        root.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * f, y1 + (y2 - y1) * f))
    }
    settle(16)
    root.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x2, y2))
}

/** One finger's touch event at (x, y) of a gesture that went down at downTime. */
internal fun touch(downTime: Long, action: Int, x: Float, y: Float): MotionEvent {
    val properties = MotionEvent.PointerProperties().apply {
        id = 0
        toolType = MotionEvent.TOOL_TYPE_FINGER
    }
    val coords = MotionEvent.PointerCoords().apply {
        this.x = x
        this.y = y
        pressure = 1f
        size = 1f
    }
    return MotionEvent.obtain(
        downTime, SystemClock.uptimeMillis(), action, 1, arrayOf(properties), arrayOf(coords),
        0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0,
    )
}


/**
 * In the start, a frame that takes longer than 16 ms of real time to draw moves the clock on by as
 * much, as a phone's clock keeps real time (and the microphone hears real time) however slowly
 * its frames are drawn.
 */
private var clockKeepsRealTime = false

/**
 * Lets time pass on the paused main looper in 16 ms frames, with a little real time for the
 * app's background threads between frames; the services that the app starts meanwhile are
 * started as the system would start them.
 */
internal fun settle(millis: Long) {
    val looper = shadowOf(Looper.getMainLooper())
    var left = millis
    var frameMillis = 16L
    while (left > 0) {
        val began = System.nanoTime()
        looper.idleFor(Duration.ofMillis(frameMillis))
        frame()
        Thread.sleep(4)
        left -= frameMillis
        if (clockKeepsRealTime) frameMillis = maxOf(16L, (System.nanoTime() - began) / 1_000_000)
    }
    looper.idle()
    frame()
}

/**
 * The system's part at each frame: started services are delivered, a newly shown window takes the
 * input focus, and each window that changed is laid out and drawn, as a phone's traversal does it
 * (the host draws only when asked for a picture, and some views act once their frame is drawn).
 */
private fun frame() {
    deliverStartedServices()
    focusNewWindow()
    for (root in windows()) {
        // A view draws as laid out, so a layout still pending comes first, as in a phone's traversal.
        if (root.isLayoutRequested) traverse(root)
        val frame = drawn[root]?.takeIf { it.width == root.width && it.height == root.height }
        if (frame != null && !root.isDirty) continue
        val into = frame ?: Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { drawn[root] = it }
        // Real drawing goes through the hardware renderer, as the pictures do (RuntimeShaders need it).
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
            hardwareScreenshot.invoke(null, root, into)
        } else {
            root.draw(Canvas(into))
        }
    }
}

/** Each window's frame, kept for its next drawing. */
private val drawn = WeakHashMap<View, Bitmap>()

/** The focusable windows shown at the last frame, and the one given the input focus. */
private val shownWindows = WeakHashMap<View, Unit>()
private var focusedWindow = WeakReference<View>(null)

/**
 * As the window manager does: a newly shown focusable window (a dialog or sheet; not a popup that
 * declines focus) gets the input focus; when it goes, the topmost focusable one left gets it back.
 * The window below keeps its own focus state, as the tests' focusWindow leaves it.
 */
private fun focusNewWindow() {
    val shown = windows()
    val focusable = shown.filter { ((it.layoutParams as? WindowManager.LayoutParams)?.flags ?: 0) and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }
    val target = focusable.lastOrNull { it !in shownWindows } ?: focusable.lastOrNull().takeIf { focusedWindow.get() !in shown }
    shownWindows.clear()
    focusable.forEach { shownWindows[it] = Unit }
    if (target == null || target === focusedWindow.get()) return
    if (!target.hasWindowFocus()) changeFocus(target, true)
    focusedWindow = WeakReference(target)
}

private fun deliverStartedServices() {
    startedServices?.takeIf { it.app === RuntimeEnvironment.getApplication() }?.deliver()
}

/** Runs the main looper, with real time for the app's background threads, until done; fails after timeoutMillis. */
internal fun awaitMain(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        frame()
        Thread.sleep(20)
    }
}

/** Drops the in-memory preferences, so the next read comes from storage, as after the app restarts. */
internal fun restartPreferences() {
    Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache").apply {
        isAccessible = true
        set(null, null)
    }
}

/** Robolectric's own hardware drawing of a window into a bitmap (the one its PixelCopy uses). */
private val hardwareScreenshot = Class.forName("org.robolectric.shadows.HardwareRenderingScreenshot")
    .getDeclaredMethod("takeScreenshot", View::class.java, Bitmap::class.java).apply { isAccessible = true }

/** The app's windows, bottom to top (the activity's, then dialogs and popups), as the window manager stacks them. */
@Suppress("UNCHECKED_CAST")
internal fun windows(): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null))
    return (views as List<View>).filter { it.isShown && it.width > 0 }
}

/** A phone gives a newly shown window (a sheet's dialog) the input focus, and takes it from the one below; the host does not, so a test does it. */
internal fun focusWindow(window: View, focused: Boolean = true) {
    changeFocus(window, focused)
    settle(100)
}

/**
 * The window that takes a touch at screen point (x, y), as the window manager routes it, with the point in
 * that window: from the topmost down, one not FLAG_NOT_TOUCHABLE whose frame holds the point, or one
 * focusable and touch-modal (a dialog's, a focusable popup's), which takes every touch, even outside its frame.
 */
private fun windowAt(x: Float, y: Float): Triple<View, Float, Float>? = windows().asReversed().firstNotNullOfOrNull { root ->
    val flags = (root.layoutParams as? WindowManager.LayoutParams)?.flags ?: 0
    val at = IntArray(2).also(root::getLocationOnScreen)
    val holds = x >= at[0] && y >= at[1] && x < at[0] + root.width && y < at[1] + root.height
    val modal = flags and (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0
    Triple(root, x - at[0], y - at[1]).takeIf { flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0 && (holds || modal) }
}

/** The window's pending traversal (measure, layout), run now rather than at its next frame callback. */
private fun traverse(window: View) {
    val root = View::class.java.getMethod("getViewRootImpl").invoke(window) ?: return
    root.javaClass.getDeclaredMethod("doTraversal").apply { isAccessible = true }.invoke(root)
}

private fun changeFocus(window: View, focused: Boolean) {
    val root = View::class.java.getMethod("getViewRootImpl").invoke(window) ?: return
    root.javaClass.getMethod("windowFocusChanged", Boolean::class.java).invoke(root, focused)
}

/** The view and every view under it. */
internal fun descendants(view: View): Sequence<View> = sequence {
    yield(view)
    if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(descendants(view.getChildAt(i)))
}

/** Every visible label in the window: texts, content descriptions and accessibility nodes. */
internal fun labels(root: View): List<String> = buildList { visit(root) { label, _, _ -> add(label) } }

/**
 * Window bounds of the visible view or accessibility node labelled text; exact matches first, and
 * of each, first one that no view drawn over it (a panel above) covers, as the finger finds it.
 */
internal fun findLabelled(root: View, text: String): Rect? {
    val exact = mutableListOf<Pair<View, Rect>>()
    val partial = mutableListOf<Pair<View, Rect>>()
    visit(root) { label, bounds, view ->
        if (label.equals(text, ignoreCase = true)) exact += view to bounds
        if (label.contains(text, ignoreCase = true)) partial += view to bounds
    }
    fun seen(match: Pair<View, Rect>): Boolean {
        val top = topmostAt(root, match.second.exactCenterX(), match.second.exactCenterY()) ?: return true
        // A view drawn over it from within its own group (a button's touch layer over its label) does not hide it.
        return generateSequence(top) { it.parent as? View }.any { it === match.first || it === match.first.parent } ||
            generateSequence(match.first) { it.parent as? View }.any { it === top }
    }
    return (exact.firstOrNull(::seen) ?: exact.firstOrNull() ?: partial.firstOrNull(::seen) ?: partial.firstOrNull())?.second
}

/** The view drawn topmost at window point (x, y): a group with no background that nothing in it covers is see-through. */
private fun topmostAt(view: View, x: Float, y: Float): View? {
    if (!view.isShown || view.alpha <= 0f) return null
    val at = IntArray(2).also(view::getLocationInWindow)
    if (x < at[0] || y < at[1] || x >= at[0] + view.width || y >= at[1] + view.height) return null
    if (view !is ViewGroup) return view
    val children = (0 until view.childCount).map(view::getChildAt).sortedBy(View::getZ)
    return children.asReversed().firstNotNullOfOrNull { topmostAt(it, x, y) }
        ?: view.takeIf { it.background != null || it.isClickable }
}

private fun visit(view: View, found: (String, Rect, View) -> Unit) {
    if (!view.isShown || view.alpha <= 0f) return
    val location = IntArray(2).also(view::getLocationInWindow)
    val bounds = Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    if (bounds.isEmpty) return
    val texts = listOfNotNull(
        view.contentDescription,
        (view as? TextView)?.text,
        // The toolkit's own text views keep their text behind a getText() of their own.
        runCatching { view.javaClass.getMethod("getText").invoke(view) as? CharSequence }.getOrNull(),
    )
    texts.map(CharSequence::toString).filter(String::isNotBlank).distinct().forEach { found(it, bounds, view) }
    val provider = view.accessibilityNodeProvider
    if (provider != null) {
        visitNode(provider.createAccessibilityNodeInfo(View.NO_ID), provider, { label, at -> found(label, at, view) }, 0)
    } else if (view !is ViewGroup) {
        val info = runCatching { view.createAccessibilityNodeInfo() }.getOrNull()
        listOfNotNull(info?.text, info?.contentDescription).map(CharSequence::toString)
            .filter { it.isNotBlank() && it !in texts.map(CharSequence::toString) }
            .forEach { found(it, bounds, view) }
    }
    if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i), found)
}

private fun visitNode(
    node: AccessibilityNodeInfo?,
    provider: android.view.accessibility.AccessibilityNodeProvider,
    found: (String, Rect) -> Unit,
    depth: Int,
) {
    if (node == null || depth > 16) return
    val bounds = Rect().also(node::getBoundsInScreen)
    if (node.isVisibleToUser && !bounds.isEmpty) {
        listOfNotNull(node.text, node.contentDescription).map(CharSequence::toString)
            .filter(String::isNotBlank).forEach { found(it, bounds) }
    }
    for (i in 0 until node.childCount) {
        val id = runCatching {
            AccessibilityNodeInfo::class.java.getMethod("getChildId", Int::class.java).invoke(node, i) as Long
        }.getOrNull() ?: continue
        // The virtual id is the high half of the child's node id; -1 there means a real view,
        // which the view walk reaches on its own.
        val virtualId = (id ushr 32).toInt()
        if (virtualId != -1) visitNode(provider.createAccessibilityNodeInfo(virtualId), provider, found, depth + 1)
    }
}

/** A WAV file's samples as mono floats with its sample rate, for the microphone to loop. */
private fun wavSamples(file: File): Pair<FloatArray, Int> {
    val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    require(bytes.getInt(0) == 0x46464952 && bytes.getInt(8) == 0x45564157) { "$file is not a WAV file" }
    var position = 12
    var format = 1
    var channels = 1
    var rate = 44_100
    var bits = 16
    while (position + 8 <= bytes.limit()) {
        val id = bytes.getInt(position)
        val size = bytes.getInt(position + 4)
        val body = position + 8
        if (id == 0x20746d66) { // "fmt "
            format = bytes.getShort(body).toInt()
            channels = bytes.getShort(body + 2).toInt()
            rate = bytes.getInt(body + 4)
            bits = bytes.getShort(body + 14).toInt()
        } else if (id == 0x61746164) { // "data"
            val frameBytes = channels * bits / 8
            val frames = minOf(size, bytes.limit() - body) / frameBytes
            return FloatArray(frames) { frame ->
                var sum = 0f
                for (channel in 0 until channels) {
                    val at = body + frame * frameBytes + channel * bits / 8
                    sum += when {
                        format == 3 && bits == 32 -> bytes.getFloat(at)
                        bits == 8 -> ((bytes.get(at).toInt() and 0xff) - 128) / 128f
                        bits == 24 -> ((bytes.get(at).toInt() and 0xff) or ((bytes.get(at + 1).toInt() and 0xff) shl 8) or
                            (bytes.get(at + 2).toInt() shl 16)) / 8_388_608f
                        bits == 32 -> bytes.getInt(at) / 2_147_483_648f
                        else -> bytes.getShort(at) / 32_768f
                    }
                }
                sum / channels
            } to rate
        }
        position = body + size + (size and 1)
    }
    throw IllegalArgumentException("$file has no data chunk")
}

/**
 * What the emulated microphone hears, at the recorder's rate, paced in real time: the looped WAV
 * samples, or a 440 Hz tone at a third of full scale.
 */
private class Microphone(record: AudioRecord, private val sound: Pair<FloatArray, Int>?) : ShadowAudioRecord.AudioRecordSource {
    private val channels = record.channelCount
    private val rate = record.sampleRate
    private val encoding = record.audioFormat
    private var frame = 0L

    private fun nextFrame(): Float {
        val seconds = frame++ / rate.toDouble()
        val (samples, sourceRate) = sound ?: return (sin(2 * PI * 440.0 * seconds) / 3).toFloat()
        return samples[((seconds * sourceRate).toLong() % samples.size).toInt()]
    }

    /** Writes whole frames of samples through put, sample index first, then paces. */
    private inline fun frames(samples: Int, put: (Int, Float) -> Unit): Int {
        val frames = samples / channels
        var index = 0
        repeat(frames) {
            val value = nextFrame()
            repeat(channels) { put(index++, value) }
        }
        Thread.sleep(frames * 1000L / rate)
        return frames * channels
    }

    private val sampleBytes = when (encoding) {
        AudioFormat.ENCODING_PCM_8BIT -> 1
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
        AudioFormat.ENCODING_PCM_FLOAT, AudioFormat.ENCODING_PCM_32BIT -> 4
        else -> 2
    }

    private fun encode(out: ByteBuffer, value: Float) {
        when (encoding) {
            AudioFormat.ENCODING_PCM_8BIT -> out.put(((value * 127).roundToInt() + 128).toByte())
            AudioFormat.ENCODING_PCM_24BIT_PACKED -> (value * 8_388_607).roundToInt().let {
                out.put(it.toByte()).put((it shr 8).toByte()).put((it shr 16).toByte())
            }
            AudioFormat.ENCODING_PCM_FLOAT -> out.putFloat(value)
            AudioFormat.ENCODING_PCM_32BIT -> out.putInt((value * 2_147_483_647.0).toInt())
            else -> out.putShort((value * 32_767).roundToInt().toShort())
        }
    }

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int =
        frames(sizeInShorts) { i, v -> audioData[offsetInShorts + i] = (v * 32_767).roundToInt().toShort() }

    override fun readInFloatArray(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, isBlocking: Boolean): Int =
        frames(sizeInFloats) { i, v -> audioData[offsetInFloats + i] = v }

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val out = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN)
        return frames(sizeInBytes / sampleBytes) { _, v -> encode(out, v) } * sampleBytes
    }

    override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
        val out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        out.clear()
        return frames(sizeInBytes / sampleBytes) { _, v -> encode(out, v) } * sampleBytes
    }
}
