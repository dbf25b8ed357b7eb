/*
 * Shows a brief boot-resume screen that only takes over a pending launch handed over through the
 * shared launch owner, and binds the capture service once the screen is truly visible. onCreate
 * either adopts the launch or finishes, then builds the progress layout and arms a timeout. The
 * first draw, onResume and focus gain all lead into maybeBind. maybeBind runs a single coroutine
 * check of the launch, overlay and microphone permission, and on success stores the service
 * binding, whose callbacks take over from there. Every exit goes through closeAttempt, which marks
 * the admission abandoned, releases what was acquired and finishes.
 */
package app.garravan.reverb

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView

import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import garravan.ui.components.NativeText
import garravan.ui.controls.ControlPalette
import garravan.ui.reverb.ReverbBrandMarkView
import garravan.ui.reverb.ReverbDesign

internal class BootResumeActivity : ComponentActivity() {
  companion object {
    /**
     * Shared by all instances. onCreate reads the pending launch and the visibility revision from
     * here, and onDestroy clears the pending launch only while it still belongs to this instance.
     */
    val launchOwner = BootResumeLaunchOwner()
    val launchHandler = Handler(Looper.getMainLooper())
    val startedMains = StartedMainOwners()
  }

  lateinit var root: BootResumeContentView
  val serviceUiOwner = CaptureServiceUiOwner()
  /**
   * Plain object with no state, handed to the foreground lease as this activity's owner token.
   */
  val foregroundOwner = Any()
  val timeout = Runnable { closeAttempt() }
  val drawListener = object : ViewTreeObserver.OnDrawListener {
    override fun onDraw() {
      // The listener cannot be removed while the draw pass is dispatching, so continue on the next frame.
      root.post {
        if (root.viewTreeObserver.isAlive) root.viewTreeObserver.removeOnDrawListener(this)
        // visible() stays false until this flag is set, so nothing binds before the first frame
        // has been drawn.
        drawn = true
        maybeBind()
      }
    }
  }
  var launch: BootResumeLaunch? = null
  /**
   * onCreate replaces this with the launch's own creation time and timeout. Until then, this
   * default still lets onDestroy mark an admission abandoned when onCreate finished early.
   */
  var admission = BootResumeActivityAdmission(0L, 15_000L)
  var drawn = false
  /**
   * Set once by closeAttempt or onDestroy. It makes closeAttempt run only once and makes visible()
   * permanently false.
   */
  var closed = false
  var startedAfterNanos = 0L
  /**
   * Stays set after the coroutine completes, so maybeBind starts at most one admission check per
   * activity.
   */
  var checkJob: Job? = null
  /**
   * releaseOwners closes these in reverse order of acquisition: the binding comes from maybeBind,
   * then the foreground lease and the confirmation from the connected callback.
   */
  var binding: AutoCloseable? = null
  var confirmation: AutoCloseable? = null
  var foreground: AutoCloseable? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    val application = application as ReverbApplication
    // A value from the application's display-night observer takes precedence; without one, the
    // configuration's night-mode flag decides.
    val dark = RecorderPreferences.getConfiguredThemeMode(this)
      .nativeIsDark(
        application.displayNightObserver?.dark?.value as Boolean?
          ?: ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES)
      )
    // setTheme has to run before super.onCreate so the window and views are created with it.
    setTheme(if (dark) R.style.Theme_Reverb_Dark else R.style.Theme_Reverb_Light)
    super.onCreate(savedInstanceState)
    // A restored instance never resumes a launch. A fresh one adopts the pending launch only when
    // all of these hold: no started main is visible, the device is unlocked and interactive, the
    // intent id matches, the launch is current for the visibility revision, and its age is in the
    // half-open range up to its pending timeout. For example, with a 3000 ms pending timeout, an
    // age of 2999 ms passes and 3000 ms does not.
    val restoredLaunch = if (savedInstanceState != null) null else {
      if (!startedMains.refreshVisibility() && unlockedInteractive()) {
        val id = intent.getStringExtra("boot-resume-launch")
        val now = SystemClock.elapsedRealtime()
        val revision = startedMains.visibilityRevision
        val pending = launchOwner.impl.get()
        if (pending != null && launchOwner.ownsPending(pending) && pending.id == id &&
          pending.current(revision) && (now - pending.createdAtMillis) in 0L until pending.pendingTimeoutMillis
        ) {
          // Ties this launch to this instance; onDestroy clears it only while it still points
          // here.
          launchOwner.recreatorProvider = pending
          pending
        } else {
          null
        }
      } else {
        null
      }
    }
    launch = restoredLaunch
    // When no launch is adopted, root stays uninitialized, which is why the lifecycle callbacks
    // check ::root.isInitialized.
    if (restoredLaunch == null) {
      finish()
      return
    }
    admission = BootResumeActivityAdmission(
      restoredLaunch.createdAtMillis,
      restoredLaunch.timeoutMillis
    )
    onBackPressedDispatcher.addCallback(this) { closeAttempt() }
    val descriptor = ReverbDesign.appearance
    val scheme = descriptor.resolveColorScheme(this, dark)
    window.setBackgroundDrawable(ColorDrawable(scheme.background))
    val status = descriptor.statusContent
    val mark = ReverbBrandMarkView(this, getString(R.string.app_name))
    val text = getString(R.string.boot_resume_in_progress)
    root = BootResumeContentView(this)
    val palette = ControlPalette(
      scheme.surface,
      scheme.surfaceContainer,
      scheme.onBackground,
      scheme.onSurfaceVariant,
      scheme.primary,
      scheme.onPrimary,
      scheme.primaryContainer,
      scheme.outline,
      null
    )
    val textView = NativeText(this, palette, status.text)
    val progress = ProgressBar(this).apply {
      indeterminateTintList = ColorStateList.valueOf(scheme.primary)
    }
    root.orientation = LinearLayout.VERTICAL
    root.setBackgroundColor(scheme.background)
    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
      WindowInsetsCompat.CONSUMED
    }
    // 32 dp in pixels. At density 2.0, for example, the padding is 64 px and the mark is 128 px
    // square.
    val padding = (32f * root.resources.displayMetrics.density).toInt()
    val markSize = padding * 2
    val content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(padding, padding, padding, padding)
      addView(mark, LinearLayout.LayoutParams(markSize, markSize))
      textView.text = text
      textView.gravity = Gravity.CENTER
      textView.setPadding(0, padding / 2, 0, padding / 2)
      textView.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
      textView.isAccessibilityHeading = true
      addView(textView)
      addView(progress)
    }
    root.addView(
      ScrollView(this).apply {
        isFillViewport = true
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. fillViewport stretches the content to at
        // least the scroll view's height, so its centre gravity takes effect.
        addView(content, FrameLayout.LayoutParams(-1, -2))
      },
      LinearLayout.LayoutParams(-1, -1)
    )
    setContentView(root)
    root.viewTreeObserver.addOnDrawListener(drawListener)
    val elapsed = SystemClock.elapsedRealtime()
    // Counts from the launch's creation, not from this activity. With a 15000 ms timeout and a
    // launch created 4000 ms ago, the close fires after 11000 ms. An already expired launch gets 0
    // and closes on the next loop pass, and the clamp caps the delay at the full timeout.
    root.postDelayed(
      timeout,
      (admission.timeoutMillis - (elapsed - admission.createdAtMillis))
        .coerceIn(0L, admission.timeoutMillis)
    )
  }

  override fun onResume() {
    super.onResume()
    // Resuming can make visible() true, so binding is retried here.
    if (::root.isInitialized) maybeBind()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (!::root.isInitialized || closed) return
    if (hasFocus) maybeBind()
    else if (!admission.current(SystemClock.elapsedRealtime(), true) || admission.foregroundObserved) {
      admission.abandoned = true
      closeAttempt()
    }
  }

  override fun onPause() {
    if (::root.isInitialized) {
      if (isFinishing) closeAttempt()
      else {
        val current = admission
        val now = SystemClock.elapsedRealtime()
        // Same rule as losing focus: a pause that is not finishing keeps the screen only while the
        // admission is current and the screen has never been seen.
        if (!current.current(now, true) || current.foregroundObserved) {
          current.abandoned = true
          closeAttempt()
        }
      }
    }
    super.onPause()
  }

  override fun onUserLeaveHint() {
    super.onUserLeaveHint()
    // Leaving through home also cancels the launch's session, which a plain close does not do.
    launch?.cancelSession?.invoke()
    closeAttempt()
  }

  override fun onDestroy() {
    // Setting closed first makes any later closeAttempt return at once, including one reached
    // while owners are being released.
    closed = true
    admission.abandoned = true
    releaseOwners()
    super.onDestroy()
    launch?.let {
      // Identity checks leave a newer pending launch intact: both slots are cleared only while
      // they still hold this launch.
      if (launchOwner.recreatorProvider === it) {
        launchOwner.recreatorProvider = null
        launchOwner.impl.compareAndSet(it, null)
      }
    }
  }

  /**
   * Called on first draw, on resume and on focus gain, and may run many times. After confirmation
   * it does nothing; before that, each call rechecks the admission, and only the first fully
   * visible call starts the admission check.
   */
  fun maybeBind() {
    if (isFinishing || isDestroyed) {
      closeAttempt()
      return
    }
    if (!admission.captureConfirmed) {
      val snapshot = SystemClock.elapsedRealtime()
      if (!admission.current(snapshot, true)) {
        closeAttempt()
        return
      }
      // Before admission, the launch itself must still be current for the latest visibility
      // revision.
      if (!admission.admitted &&
        !admission.current(snapshot, launchCurrent())
      ) {
        closeAttempt()
        return
      }
      val visibleAt = visible()
      if (admission.current(snapshot, true) && visibleAt) {
        // From here on, losing focus or pausing closes the screen.
        admission.foregroundObserved = true
        if (!admission.admitted && checkJob == null) {
          checkJob = lifecycleScope.launch {
            val available = launchCurrent() &&
              overlayAvailable(this@BootResumeActivity) &&
              checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            val grantedAt = SystemClock.elapsedRealtime()
            // Visibility is sampled again after the suspending checks, because focus may have
            // changed in the meantime. A refused admit closes the activity.
            if (admission.admit(grantedAt, available, visible())) binding = serviceUiOwner.bind(
              context = this@BootResumeActivity,
              owner = this@BootResumeActivity,
              view = root,
              isAlive = { !closed && !isFinishing && !isDestroyed },
              callbacks = BootResumeBindingCallbacks(this@BootResumeActivity),
              canBind = { visible() }
            ) else closeAttempt()
          }
        }
      }
    }
  }

  /**
   * Combines lifecycle state, the first draw, window attachment and focus, and lock state. Once
   * closed is set, it is always false.
   */
  fun visible() = !closed && !isFinishing && !isDestroyed && drawn &&
    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
    root.isAttachedToWindow && root.isShown && root.hasWindowFocus() && unlockedInteractive()

  /**
   * False when there is no launch or when it is stale for the current visibility revision.
   */
  fun launchCurrent(): Boolean = launch?.current(startedMains.visibilityRevision) == true

  fun closeAttempt() {
    if (closed) return
    closed = true
    admission.abandoned = true
    releaseOwners()
    finish()
  }

  /**
   * Also called from onDestroy. Each field is nulled after closing, so a second call closes
   * nothing twice.
   */
  fun releaseOwners() {
    checkJob?.cancel()
    checkJob = null
    confirmation?.close()
    confirmation = null
    foreground?.close()
    foreground = null
    binding?.close()
    binding = null
    if (::root.isInitialized) {
      root.removeCallbacks(timeout)
      if (root.viewTreeObserver.isAlive) root.viewTreeObserver.removeOnDrawListener(drawListener)
    }
  }
}
