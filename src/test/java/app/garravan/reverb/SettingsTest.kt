package app.garravan.reverb

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.PowerManager
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.test.platform.app.InstrumentationRegistry
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import garravan.ui.components.NativeDurationWheelView
import garravan.ui.graphics.toArgb
import garravan.ui.reverb.settings.ReverbQuickTileEditor
import garravan.ui.text.view.ParagraphView
import androidx.activity.BackEventCompat
import app.garravan.reverb.nativeui.NativeMainLibraryLayer
import app.garravan.reverb.nativeui.NativeSettingsScreenContent
import app.garravan.reverb.nativeui.SettingsRetentionInputView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import reverb.host.BuiltInMicrophoneShadow
import reverb.host.TimedAudioRecordShadow

/** A value changed in the Settings panel and saved with Done is stored and read back after a restart. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-xhdpi")
class SettingsTest {
    @After
    fun closeCatalog() = PcmStreamNormalizer().resetAfterCorruption()

    @Test
    fun doneSavesTheDraftForTheNextStart() {
        val app = RuntimeEnvironment.getApplication()
        val activity = launchHome()
        val root = activity.window.decorView

        // Dragging down from Home's upper part opens Settings.
        drag(root, root.width / 2f, root.height * 0.05f, root.width / 2f, root.height * 0.95f)
        settle(1_500)
        val flac = findLabelled(root, app.getString(R.string.output_compression))
        assertNotNull("Settings shows the FLAC switch; on screen: ${labels(root)}", flac)
        tap(root, flac!!.exactCenterX(), flac.exactCenterY())
        settle(500)
        val done = findLabelled(root, app.getString(R.string.done))
        assertNotNull("Settings shows Done; on screen: ${labels(root)}", done)
        tap(root, done!!.exactCenterX(), done.exactCenterY())
        settle(1_500)

        assertNull("Done closes Settings", findLabelled(root, app.getString(R.string.done)))
        // A restart reads the preferences afresh from storage.
        restartPreferences()
        assertEquals(ExportFormat.FLAC, RecorderPreferences.getConfiguredOutputFormat(app))
    }

    /** Settings committed while the app runs reach the running ReverbService, which Home then shows. */
    @Test
    fun bufferTurnedOffReadsBufferOffOnHome() {
        val activity = launchHome()
        val root = activity.window.decorView
        RecorderPreferences.setBufferAvailability(activity, true, false)
        SettingsRuntimeApplyKt.startCommittedSettingsRuntimeReload(activity)
        settle(500)
        tapLabel(root, R.string.buffer_loop)

        assertNotNull("on screen: ${labels(root)}", findLabelled(root, activity.getString(R.string.buffer_disabled)))
    }

    /** A Looping length of 0 saved with Done turns the buffer off on Home; a length above 0 turns it on again. */
    @Test
    fun zeroLengthTurnsTheBufferOffAndALengthTurnsItOn() {
        hearTone()
        try {
            val app = RuntimeEnvironment.getApplication()
            val root = launchHome().window.decorView
            fun focusedLength() = descendants(root).filterIsInstance<SettingsRetentionInputView>().single { it.isFocused }
            fun typeAndSave(length: String) {
                val connection = checkNotNull(focusedLength().onCreateInputConnection(EditorInfo()))
                connection.setSelection(0, focusedLength().editableText.length)
                connection.commitText(length, 1)
                settle(200)
                tapLabel(root, R.string.done)
            }
            val looping = scrollSettingsTo(root, "5:00")
            tap(root, looping.exactCenterX(), looping.exactCenterY())
            typeAndSave("0:00")
            tapLabel(root, R.string.buffer_loop)
            assertNotNull("on screen: ${labels(root)}", findLabelled(root, app.getString(R.string.buffer_disabled)))

            // Its tap opens Settings at the Looping length, which shows 0; 3:00 turns the buffer on, and it records.
            tapLabel(root, R.string.buffer_disabled)
            assertEquals("0:00", focusedLength().text.toString())
            typeAndSave("3:00")
            tapLabel(root, R.string.tap_to_start_buffer)
            settle(2_000)
            assertTrue("the Looping buffer records: ${labels(root)}", labels(root).any { Regex("0:0[1-9]").matches(it) })
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }

    /** A length field reports an edit typed again after Settings turned it down and kept the length. */
    @Test
    fun lengthFieldReportsEditRetypedAfterItWasTurnedDown() {
        val activity = launchHome()
        val environment = activity.environment.viewEnvironment()
        val field = SettingsRetentionInputView(activity, environment)
        val reported = mutableListOf<String>()
        field.bind("5:00", RetentionMode.TIME, null, environment, false, { "5:00" }, { reported += it })
        // Settings keeps "5:00" each time, so the field shows it again before the second "0".
        repeat(2) { field.append("0") }

        assertEquals(listOf("5:000", "5:000"), reported)
    }

    /** Choose folder opens the system folder picker; the picked tree is shown, its grant kept, and Done stores it. */
    @Test
    fun chosenFolderIsKeptAndSaved() {
        val app = RuntimeEnvironment.getApplication()
        val activity = launchHome()
        val root = activity.window.decorView
        val choose = scrollSettingsTo(root, app.getString(R.string.reverb_settings_choose_folder))
        tap(root, choose.exactCenterX(), choose.exactCenterY())
        settle(500)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertNotNull("Choose folder opens the folder picker", picker)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music/Picked")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        settle(1_000)
        assertNotNull("the picked folder is shown; on screen: ${labels(root)}", findLabelled(root, "primary:Music/Picked"))
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isWritePermission })
        tapLabel(root, R.string.done)
        assertEquals(tree, RecorderPreferences.currentExportDirectoryUri(app))
    }

    /** With Skip silence on, a tap on calibrate samples a quiet room through the service; Done stores the measured curve. */
    @Test
    @Config(shadows = [TimedAudioRecordShadow::class])
    fun calibrationSamplesTheRoom() {
        // A quiet room: faint noise, paced in real time.
        val noise = java.util.Random(7)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                    val out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).apply { clear() }
                    repeat(sizeInBytes / 2) { out.putShort((noise.nextGaussian() * 20).toInt().toShort()) }
                    Thread.sleep(sizeInBytes / 96L)
                    return sizeInBytes / 2 * 2
                }
            }
        }
        try {
            val app = RuntimeEnvironment.getApplication()
            val root = launchHome().window.decorView
            val calibrate = calibrateButton(root)
            tap(root, calibrate.exactCenterX(), calibrate.exactCenterY())
            // The sample runs for 4 s of the microphone's real time; the clock moves no faster.
            repeat(60) {
                settle(100)
                Thread.sleep(100)
            }
            tapLabel(root, R.string.done)
            val preferences = RecorderPreferences.getRecorderPreferences(app)
            val stored = decodeSilenceCalibrationHistogram(preferences.getString("SILENCE_CALIBRATION_HISTOGRAM", null))
            val peaks = checkNotNull(stored?.peaks) { "no calibration is stored; on screen: ${labels(root)}" }
            val gate = decodeSilenceGate(preferences.getString(PrefKey.SILENCE_GATE, null))
            // The stored gate is the curve fitted to the measured peaks.
            assertEquals(sampledSilenceCurve(gate.clearanceDb, minOf(20_000, stored.measuredSampleRate / 2), peaks), gate.points)
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }

    /** Calibrate released soon after the press asks to hold longer; held past the one-minute sampling limit, it times out. */
    @Test
    @Config(shadows = [TimedAudioRecordShadow::class])
    fun heldCalibrationTooShortOrTimedOut() {
        hearTone()
        try {
            val app = RuntimeEnvironment.getApplication()
            val root = launchHome().window.decorView
            val calibrate = calibrateButton(root)
            hold(root, calibrate.exactCenterX(), calibrate.exactCenterY())
            settle(500)
            assertNotNull("on screen: ${labels(root)}", findLabelled(root, app.getString(R.string.silence_calibration_too_short)))
            hold(root, calibrate.exactCenterX(), calibrate.exactCenterY(), 61_000)
            settle(500)
            assertNotNull("on screen: ${labels(root)}", findLabelled(root, app.getString(R.string.silence_calibration_timeout)))
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }

    /** Settings' Hold to calibrate, shown by turning Skip silence on. */
    private fun calibrateButton(root: View): Rect {
        val app = RuntimeEnvironment.getApplication()
        val skip = scrollSettingsTo(root, app.getString(R.string.silence_title))
        tap(root, skip.exactCenterX(), skip.exactCenterY())
        settle(800)
        return scrollSettingsTo(root, app.getString(R.string.silence_calibrate), open = false)
    }

    /** Turning on Resume after restart asks for restart access first; granted and back, Done stores the choice. */
    @Test
    fun autoStartAfterRestartAsksForRestartAccess() {
        val app = RuntimeEnvironment.getApplication()
        ShadowSettings.setCanDrawOverlays(false)
        val activity = launchHome()
        val root = activity.window.decorView
        val toggle = scrollSettingsTo(root, app.getString(R.string.onboarding_restart_resume_title))
        tap(root, toggle.exactCenterX(), toggle.exactCenterY())
        settle(500)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity?.action)
        ShadowSettings.setCanDrawOverlays(true)
        leaveAndReturn(activity)
        tapLabel(root, R.string.done)
        assertNull("Done closes Settings", findLabelled(root, app.getString(R.string.done)))
        assertTrue(RecorderPreferences.getRecorderPreferences(app).getBoolean(PrefKey.AUTO_START_AFTER_RESTART, false))
    }

    /** Review on the battery warning opens the system's exemption request; once exempt, the warning goes. */
    @Test
    fun batteryReviewClearsTheWarningOnceExempt() {
        val app = RuntimeEnvironment.getApplication()
        val activity = launchHome()
        val root = activity.window.decorView
        val warning = app.getString(R.string.reverb_settings_background_use_restricted)
        scrollSettingsTo(root, warning)
        val review = checkNotNull(findLabelled(root, app.getString(R.string.reverb_settings_background_review)))
        tap(root, review.exactCenterX(), review.exactCenterY())
        settle(500)
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(app).nextStartedActivity?.action)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        leaveAndReturn(activity)
        assertNull("on screen: ${labels(root)}", findLabelled(root, warning))
    }

    /** With Save from notification on (its default), the capture notification's save action writes a recording. */
    @Test
    fun notificationSaveWritesRecording() {
        hearTone()
        try {
            val app = RuntimeEnvironment.getApplication()
            val activity = launchHome()
            val root = activity.window.decorView
            tapLabel(root, R.string.tap_to_start_buffer)
            settle(1_500)
            val save = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title == app.getString(R.string.quick_save_tile) }
            assertNotNull("the capture notification offers the save action", save)
            // The system delivers the action's intent to the running service.
            val intent = shadowOf(save!!.actionIntent).savedIntent
            boundService().onStartCommand(intent, 0, 1)
            settle(3_000)
            val saved = getSharedMusicRecordingsDirectory().listFiles().orEmpty()
            assertTrue("a recording is written: ${saved.toList()}", saved.any { it.length() > 44 })
            // Capture stops here, so that no stop of it reaches the next test's main looper.
            tapLabel(root, R.string.tap_to_pause_buffer)
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }

    /** With Save from notification on, a step of its duration wheel (a screen reader's scroll) is stored by Done. */
    @Test
    fun notificationDurationStepIsSaved() {
        val app = RuntimeEnvironment.getApplication()
        val root = launchHome().window.decorView
        scrollSettingsTo(root, app.getString(R.string.reverb_settings_feature_notification_save))
        fun wheels(view: View): List<View> = if (view is NativeDurationWheelView && view.isShown) listOf(view)
            else (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { wheels(group.getChildAt(it)) } }.orEmpty()
        val before = RecorderPreferences.quickSaveSeconds(app)
        assertTrue("the wheel takes the step", wheels(root).single().performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null))
        settle(500)
        tapLabel(root, R.string.done)
        assertTrue("saved ${RecorderPreferences.quickSaveSeconds(app)}, was $before", RecorderPreferences.quickSaveSeconds(app) > before)
    }

    /** A finger dragged up the notification-save duration wheel's minutes turns it, and Done stores the longer length. */
    @Test
    fun notificationWheelChangesTheSaveLength() {
        val app = RuntimeEnvironment.getApplication()
        val root = launchHome().window.decorView
        scrollSettingsTo(root, app.getString(R.string.reverb_settings_feature_notification_save))
        val before = RecorderPreferences.quickSaveSeconds(app)
        val wheel = views(root).filterIsInstance<NativeDurationWheelView>().single()
        val at = IntArray(2).also { wheel.getLocationInWindow(it) }
        drag(root, at[0] + wheel.width / 2f, at[1] + wheel.height * 0.9f, at[0] + wheel.width / 2f, at[1] + wheel.height * 0.1f)
        settle(500)
        tapLabel(root, R.string.done)
        // Three rows up on the minutes column: three minutes more.
        assertEquals(before + 180, RecorderPreferences.quickSaveSeconds(app))
    }

    /** Another activity (the system's settings screen) covers this one, then finishes: the system's lifecycle calls. */
    private fun leaveAndReturn(activity: Activity) {
        fun perform(name: String, vararg args: Any) = Activity::class.java.declaredMethods
            .first { it.name == name && it.parameterCount == args.size }.apply { isAccessible = true }.invoke(activity, *args)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        perform("performStop", false, "covered")
        settle(300)
        perform("performRestart", true)
        perform("performResume", false, "uncovered")
        settle(1_000)
    }

    /** Settings paints its own page behind its cards, so Home does not show between them once scrolled. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scrolledSettingsHidesHome() {
        val root = launchHome().window.decorView
        scrollSettingsTo(root, RuntimeEnvironment.getApplication().getString(R.string.theme_dark))
        val panel = views(root).first { it is NativeSettingsScreenContent }
        val page = Bitmap.createBitmap(panel.width, panel.height, Bitmap.Config.ARGB_8888)
        checkNotNull(panel.background) { "Settings paints no page" }.apply { setBounds(0, 0, panel.width, panel.height) }.draw(Canvas(page))
        assertEquals(255, Color.alpha(page.getPixel(panel.width / 2, panel.height / 2)))
    }

    /** A predictive back gesture at half progress moves Settings halfway out and commits on release; then the same for the Library. */
    @Test
    fun backGestureAtHalfProgressMovesSettingsAndLibrary() {
        val activity = launchHome()
        val root = activity.window.decorView
        val back = activity.onBackPressedDispatcher
        fun halfBack() {
            back.dispatchOnBackStarted(BackEventCompat(0f, 0f, 0f, BackEventCompat.EDGE_LEFT))
            back.dispatchOnBackProgressed(BackEventCompat(0f, 0f, 0.5f, BackEventCompat.EDGE_LEFT))
            settle(300)
        }
        tapLabel(root, R.string.open_settings)
        halfBack()
        val settings = views(root).first { it is NativeSettingsScreenContent }
        assertEquals(-0.5f, settings.translationY / root.height, 0.1f)
        back.onBackPressed()
        settle(1_000)
        assertNull("Settings closes", findLabelled(root, activity.getString(R.string.done)))
        tapLabel(root, R.string.files_tab)
        halfBack()
        assertEquals(0.5f, views(root).filterIsInstance<NativeMainLibraryLayer>().single().progress, 0.1f)
    }

    private fun views(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())

    /** Opens Settings from Home by a drag and scrolls it until label shows. */
    private fun scrollSettingsTo(root: View, label: String, open: Boolean = true): Rect {
        if (open) {
            drag(root, root.width / 2f, root.height * 0.05f, root.width / 2f, root.height * 0.95f)
            settle(1_500)
        }
        repeat(8) {
            findLabelled(root, label)?.takeIf { it.bottom < root.height * 0.9 }?.let { return it }
            drag(root, root.width / 2f, root.height * 0.7f, root.width / 2f, root.height * 0.3f)
            settle(800)
        }
        return checkNotNull(findLabelled(root, label)) { "no $label; on screen: ${labels(root)}" }
    }

    /** Dark is previewed while Settings is open, and Done keeps it for Home and the next start. */
    @Test
    fun darkThemeIsPreviewedAndSaved() {
        val app = RuntimeEnvironment.getApplication()
        val activity = launchHome()
        val root = activity.window.decorView
        val dark = scrollSettingsTo(root, app.getString(R.string.theme_dark))
        tap(root, dark.exactCenterX(), dark.exactCenterY())
        settle(800)
        val darkBackground = reverbEnvironment(activity, true).theme.palette.background
        assertEquals("Dark is previewed before Done", darkBackground, activity.environment.theme.palette.background)
        tapLabel(root, R.string.done)
        assertEquals(AppThemeMode.DARK, RecorderPreferences.getConfiguredThemeMode(app))
        assertEquals("Home stays dark", darkBackground, activity.environment.theme.palette.background)
        val readout = descendants(root).filterIsInstance<ParagraphView>().first { it.text == RecorderPreferences.formatDurationInput(0) }
        assertEquals("the blob's readout takes the dark palette", reverbEnvironment(activity, true).theme.palette.onSurfaceVariant, readout.textColor.toArgb())
    }

    /** With System chosen, Home turns dark when the system switches to night mode, and light again after it. */
    @Test
    fun systemThemeFollowsNightMode() {
        val app = RuntimeEnvironment.getApplication()
        val activity = launchHome()
        val root = activity.window.decorView
        val system = scrollSettingsTo(root, app.getString(R.string.theme_system))
        tap(root, system.exactCenterX(), system.exactCenterY())
        settle(800)
        activity.onBackPressedDispatcher.onBackPressed()
        settle(1_500)
        assertEquals(AppThemeMode.SYSTEM, RecorderPreferences.getConfiguredThemeMode(app))
        val night = switchNight(true)
        assertEquals("dark at night", reverbEnvironment(night, true).theme.palette.background, night.environment.theme.palette.background)
        val day = switchNight(false)
        assertEquals("light by day", reverbEnvironment(day, false).theme.palette.background, day.environment.theme.palette.background)
    }

    /** The theme card leaves as much room below its title and choices as above them. */
    @Test
    fun themeCardIsEvenlyPadded() {
        val app = RuntimeEnvironment.getApplication()
        val root = launchHome().window.decorView
        scrollSettingsTo(root, app.getString(R.string.theme_dark))
        val card = descendants(root).filterIsInstance<garravan.ui.components.NativeThemeSelector>().first()
        val children = (0 until card.childCount).map(card::getChildAt)
        assertEquals("room above vs below", children.minOf { it.top }, card.height - children.maxOf { it.bottom })
    }

    /** Size measures the buffers in MiB; Done stores the size mode that the service reads. */
    @Test
    fun retentionBySizeIsSaved() {
        val app = RuntimeEnvironment.getApplication()
        val activity = launchHome()
        val root = activity.window.decorView
        val size = scrollSettingsTo(root, app.getString(R.string.retention_size_mode_label))
        tap(root, size.exactCenterX(), size.exactCenterY())
        settle(800)
        val done = checkNotNull(findLabelled(root, app.getString(R.string.done))) { "Size makes a change to save: ${labels(root)}" }
        tap(root, done.exactCenterX(), done.exactCenterY())
        settle(1_500)
        assertEquals(RetentionMode.SIZE, retentionConfigurationForRead(app).mode)
    }

    /** With Keep awake on and saved, capture holds a partial wake lock until it pauses. */
    @Test
    fun wakeLockIsHeldWhileCapturing() {
        hearTone()
        try {
            val app = RuntimeEnvironment.getApplication()
            val activity = launchHome()
            val root = activity.window.decorView
            val row = scrollSettingsTo(root, app.getString(R.string.wake_lock_label))
            tap(root, row.exactCenterX(), row.exactCenterY())
            settle(500)
            tapLabel(root, R.string.done)
            tapLabel(root, R.string.tap_to_start_buffer)
            assertTrue("capture holds the wake lock", ShadowPowerManager.getLatestWakeLock()?.isHeld == true)
            tapLabel(root, R.string.tap_to_pause_buffer)
            assertFalse("a paused capture lets the phone sleep", ShadowPowerManager.getLatestWakeLock()!!.isHeld)
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }

    /** A saved quick tile's delete button opens the Delete tile sheet, which stays open until Delete removes the tile and disables its tile service. */
    @Test
    fun deleteTileSheetStaysOpenAndDeletes() {
        val app = RuntimeEnvironment.getApplication()
        val activity = launchHome()
        val root = activity.window.decorView
        fun tapIn(window: View, at: Rect) {
            tap(window, at.exactCenterX(), at.exactCenterY())
            settle(1_500)
        }
        tapIn(root, scrollSettingsTo(root, app.getString(R.string.tiles_ui_create)))
        tapIn(root, scrollSettingsTo(root, app.getString(R.string.tiles_ui_save), open = false))
        val service = ComponentName(app, quickSaveTileClass(0))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(service))
        tapIn(root, scrollSettingsTo(root, app.getString(R.string.tiles_ui_delete), open = false))
        val sheet = windows().last()
        assertTrue("the sheet is open; windows: ${windows().size}", sheet !== root)
        assertNotNull("on sheet: ${labels(sheet)}", findLabelled(sheet, app.getString(R.string.tiles_ui_delete_confirmation)))
        focusWindow(sheet)
        tapIn(sheet, checkNotNull(findLabelled(sheet, app.getString(R.string.delete_recording))))
        assertFalse("the sheet closes", sheet in windows())
        assertNull("the tile is gone; on screen: ${labels(root)}", findLabelled(root, app.getString(R.string.tiles_ui_delete)))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(service))
    }

    /** Sample rate opens its list over the Settings cards; a tap on 44.1 kHz chooses it and Done stores it. */
    @Test
    fun sampleRateIsChosenFromItsList() {
        val app = RuntimeEnvironment.getApplication()
        val root = launchHome().window.decorView
        choose(root, app.getString(R.string.sample_rate_label), RecorderPreferences.sampleRateLabel(44_100))
        tapLabel(root, R.string.done)
        assertEquals(44_100, RecorderPreferences.getConfiguredSampleRate(app))
    }

    /** Stereo, 32-bit float, a source and the built-in route are chosen; Done stores them and the next capture opens the microphone with them. */
    @Test
    @Config(shadows = [BuiltInMicrophoneShadow::class])
    fun audioInputChoicesReachTheCapture() {
        val app = RuntimeEnvironment.getApplication()
        // Every record's reads are seen, an earlier test's capture that still runs in this JVM too.
        val opened = java.util.concurrent.CopyOnWriteArrayList<Pair<Int, Int>>()
        ShadowAudioRecord.setSourceProvider { record ->
            opened += record.channelCount to record.audioFormat
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                    Thread.sleep(10)
                    return sizeInBytes
                }
            }
        }
        try {
            val root = launchHome().window.decorView
            choose(root, app.getString(R.string.channel_mode_label), app.getString(R.string.channel_mode_stereo))
            choose(root, app.getString(R.string.sample_format_label), app.getString(R.string.sample_format_pcm_float), open = false)
            choose(root, app.getString(R.string.audio_source_label), app.getString(R.string.audio_source_camcorder), open = false)
            choose(root, app.getString(R.string.input_route_label), app.getString(R.string.input_route_built_in), open = false)
            tapLabel(root, R.string.done)
            assertEquals(ChannelMode.STEREO, RecorderPreferences.getConfiguredChannelMode(app))
            assertEquals(PcmSampleFormat.PCM_FLOAT, RecorderPreferences.getConfiguredPcmSampleFormat(app))
            assertEquals(AudioSourceMode.CAMCORDER, RecorderPreferences.getConfiguredAudioSourceMode(app))
            assertEquals(InputRouteMode.BUILT_IN, RecorderPreferences.getConfiguredInputRouteMode(app))
            tapLabel(root, R.string.tap_to_start_buffer)
            assertTrue(2 to AudioFormat.ENCODING_PCM_FLOAT in opened)
            tapLabel(root, R.string.tap_to_pause_buffer)
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }

    /** Opens the Settings list field labelled field and taps its option labelled option. */
    private fun choose(root: View, field: String, option: String, open: Boolean = true) {
        val at = scrollSettingsTo(root, field, open)
        tap(root, at.exactCenterX(), at.exactCenterY())
        settle(600)
        val choice = checkNotNull(findLabelled(root, option)) { "no list; on screen: ${labels(root)}" }
        tap(root, choice.exactCenterX(), choice.exactCenterY())
        // The list closes on the chosen row after its next frame is drawn, as a phone draws it.
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        settle(1_500)
    }

    /** Cancel in the quick-tile editor closes it. */
    @Test
    fun tileEditorCancelCloses() {
        val app = RuntimeEnvironment.getApplication()
        val root = launchHome().window.decorView
        val create = scrollSettingsTo(root, app.getString(R.string.tiles_ui_create))
        tap(root, create.exactCenterX(), create.exactCenterY())
        settle(1_500)
        val cancel = scrollSettingsTo(root, app.getString(R.string.cancel), open = false)
        tap(root, cancel.exactCenterX(), cancel.exactCenterY())
        settle(1_500)
        assertNull("the editor closes; on screen: ${labels(root)}", findLabelled(root, app.getString(R.string.cancel)))
    }

    /** One-shot tapped in the quick-tile editor is the buffer of the tile that Save stores. */
    @Test
    fun tileEditorOneShotIsSaved() {
        val app = RuntimeEnvironment.getApplication()
        val root = launchHome().window.decorView
        val editor = openTileEditor(root)
        val oneShot = checkNotNull(findLabelled(editor, app.getString(R.string.buffer_one_shot))) { "on screen: ${labels(editor)}" }
        tap(root, oneShot.exactCenterX(), oneShot.exactCenterY())
        settle(800)
        tapLabel(root, R.string.tiles_ui_save)
        assertEquals(ReverbService.BufferSlot.ONE_SHOT, QuickSaveTileOptions.read(app).single().buffer)
    }

    /** A step of the quick-tile editor's duration wheel (a screen reader's scroll) is the length that Save stores. */
    @Test
    fun tileEditorWheelStepIsSaved() {
        val app = RuntimeEnvironment.getApplication()
        val root = launchHome().window.decorView
        val wheel = views(openTileEditor(root)).filterIsInstance<NativeDurationWheelView>().single()
        assertTrue("the wheel takes the step", wheel.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null))
        settle(500)
        tapLabel(root, R.string.tiles_ui_save)
        val tile = QuickSaveTileOptions.read(app).single()
        assertEquals(119, quickSaveTileSeconds(tile.amount, tile.unit))
    }

    /** Settings' New tile, tapped: the quick-tile editor, scrolled into view. */
    private fun openTileEditor(root: View): View {
        val app = RuntimeEnvironment.getApplication()
        val create = scrollSettingsTo(root, app.getString(R.string.tiles_ui_create))
        tap(root, create.exactCenterX(), create.exactCenterY())
        settle(1_500)
        scrollSettingsTo(root, app.getString(R.string.tiles_ui_save), open = false)
        return views(root).first { it is ReverbQuickTileEditor }
    }

    /** A slider drag that another handler takes over stops following the finger. */
    @Test
    fun sliderDragTakenOverByAnotherHandlerStopsFollowingTheFinger() {
        val deltas = ArrayList<Float>()
        val sink = object : NativeDragSink {
            override fun start(nodeOffset: garravan.ui.geometry.Offset) {}
            override fun delta(nodeDelta: garravan.ui.geometry.Offset) { deltas += nodeDelta.x }
            override fun stop(velocity: garravan.ui.unit.Velocity) {}
            override fun cancel() {}
        }
        val router = NativeDragPointerRouter(NativeDragAxis.HORIZONTAL, { 8f }, { 8_000f }, { true }, sink) { false }
        var last = 0f
        fun send(x: Float, down: Boolean, takenOver: Boolean = false) {
            val at = garravan.ui.geometry.Offset(x, 0f).packedValue
            val before = garravan.ui.geometry.Offset(last, 0f).packedValue
            val change = NativeDragPointerChange(1L, 0L, at, before, true, !down, 1, at, emptyList<Any>(), NativePointerConsumption().also { it.consumed = takenOver })
            last = x
            val event = NativeDragPointerEvent(arrayListOf(change), 0L, false, NativePointerDispatchState())
            for (pass in listOf(NativePointerPass.INITIAL, NativePointerPass.MAIN, NativePointerPass.FINAL)) router.dispatch(event, pass)
        }
        send(0f, down = true)
        send(20f, down = false, takenOver = true)
        send(50f, down = false)

        assertEquals(listOf(0f), deltas)
    }
}
