/*
 * Shows up to three permission-review rows (battery, notifications, restart) stacked inside one
 * themed group surface. The group is inset 16dp on each side and 12dp top and bottom. `bind` sets
 * the palette and row visibility, and places dividers only between rows that are actually visible.
 * Measurement sizes the group to the inset width with unbounded height, and layout places it at
 * the inset. `close` closes the three rows.
 */
package garravan.ui.reverb.settings

import android.content.Context
import android.view.ViewGroup

import app.garravan.reverb.R

import kotlin.math.roundToInt

import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.NativeTextSurface
import garravan.ui.components.exact
import garravan.ui.reverb.ReverbEnvironment
import app.garravan.reverb.nativeui.SettingsActionCallback
import garravan.ui.reverb.ReverbIcon

class ReverbSettingsBackgroundWarningView(
	context: Context,
	environment: ReverbEnvironment,
	reviewAction: SettingsActionCallback,
	batteryVisible: Boolean,
	notificationsVisible: Boolean,
	restartVisible: Boolean,
	batteryAction: () -> Unit,
	notificationsAction: () -> Unit,
	restartAction: () -> Unit,
) : ViewGroup(context), AutoCloseable
{
	var environment = environment
	val battery = ReverbSettingsPermissionReviewRow(
		context,
		environment,
		reviewAction,
		ReverbIcon.BackgroundWarning,
		R.string.reverb_settings_background_use_restricted,
		R.string.reverb_settings_background_review,
		R.string.reverb_settings_background_review,
		batteryAction,
	)
	val notifications = ReverbSettingsPermissionReviewRow(
		context,
		environment,
		reviewAction,
		ReverbIcon.BackgroundWarning,
		R.string.reverb_settings_settings_resume_notification_blocked,
		R.string.reverb_settings_background_review,
		R.string.reverb_settings_settings_notification_access,
		notificationsAction,
	)
	// The layout params of the notifications and restart rows are kept as fields so `bind` can
	// toggle their top dividers. The battery row is always first and never gets one.
	val notificationLayout = NativeGroupLayout.LayoutParams(
		LayoutParams.MATCH_PARENT,
		LayoutParams.WRAP_CONTENT,
	)
	val restart = ReverbSettingsPermissionReviewRow(
		context,
		environment,
		reviewAction,
		ReverbIcon.BackgroundWarning,
		R.string.reverb_settings_settings_restart_access_missing,
		R.string.reverb_settings_background_review,
		R.string.reverb_settings_settings_restart_access,
		restartAction,
	)
	val restartLayout = NativeGroupLayout.LayoutParams(
		LayoutParams.MATCH_PARENT,
		LayoutParams.WRAP_CONTENT,
	)
	val groupRecipe = environment.theme.appearance.groupSurfaces.settingsWarning
	val group = groupRecipe.create(context) {}.apply {
		textSurfaceInkInvalidator = NativeTextSurface::invalidate
	}

	init {
		// Only this container is marked not important for accessibility; the rows inside stay
		// reachable.
		importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
		group.content.apply {
			addView(battery, NativeGroupLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT,
			))
			addView(notifications, notificationLayout)
			addView(restart, restartLayout)
		}
		addView(group)
		bind(environment, batteryVisible, notificationsVisible, restartVisible)
	}

	fun bind(
		environment: ReverbEnvironment,
		batteryVisible: Boolean,
		notificationsVisible: Boolean,
		restartVisible: Boolean,
	) {
		this.environment = environment
		groupRecipe.bind(group, environment.theme.palette)
		battery.visibility = if (batteryVisible) VISIBLE else GONE
		notifications.visibility = if (notificationsVisible) VISIBLE else GONE
		restart.visibility = if (restartVisible) VISIBLE else GONE
		// A divider is drawn only when a visible row sits above. Notifications need battery to be
		// shown, and restart needs either of them. For example, battery hidden with both others
		// shown gives a divider only above restart.
		notificationLayout.dividerTop = batteryVisible && notificationsVisible
		restartLayout.dividerTop = batteryVisible || notificationsVisible
		battery.bind(environment, batteryVisible)
		notifications.bind(environment, notificationsVisible)
		restart.bind(environment, restartVisible)
		requestLayout()
	}

	override fun close() {
		battery.close()
		notifications.close()
		restart.close()
	}

	// Rounds to the nearest pixel. For example, 16dp at density 2.625 gives 42.
	fun dp(value: Int) =
		(value * environment.theme.density.density).roundToInt()

	override fun onMeasure(
		widthMeasureSpec: Int,
		heightMeasureSpec: Int,
	) {
		val outerWidth = MeasureSpec.getSize(widthMeasureSpec)
		// This is clamped at zero for very narrow widths. For example, 360px at density 2 gives
		// 360 − 64 = 296px.
		val groupWidth = (outerWidth - dp(16) * 2).coerceAtLeast(0)
		group.measure(exact(groupWidth), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
		val width = resolveSize(outerWidth, widthMeasureSpec)
		// The group's height is unconstrained, and the vertical insets are added around it. For
		// example, a 200px group at density 2 gives 248px.
		val height = dp(12) * 2 + group.measuredHeight
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
	}

	override fun onLayout(
		changed: Boolean,
		left: Int,
		top: Int,
		right: Int,
		bottom: Int,
	) {
		val groupLeft = dp(16)
		val groupTop = dp(12)
		// This uses the laid-out width rather than the measured group width, so the right inset
		// stays 16dp.
		val groupRight = width - dp(16)
		val groupBottom = groupTop + group.measuredHeight
		group.layout(groupLeft, groupTop, groupRight, groupBottom)
	}
}
