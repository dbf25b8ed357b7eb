/*
 * Holds the no-argument tap actions of the settings sections in one class, and classId picks which
 * action runs on invoke. Every action first asks the owner whether input from the captured
 * activation is still accepted, through acceptsInput or featureInputReady, so a tap tied to a
 * stale activation does nothing. Most actions open a system settings screen and turn an
 * ActivityNotFoundException or SecurityException into an owner.feedback message. The folder
 * actions instead change the draft's directoryPicker state and the snapshot, and one action starts
 * moving recordings in owner.scope. Every branch returns Unit except 4, which returns a Boolean.
 */
package app.garravan.reverb

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * activation is shared by reference, and element is read only when the action runs. A section that
 * updates element on each bind therefore makes the same action object follow the latest
 * activation.
 */
internal class NativeSettingsSectionsExternalSyntheticLambda0(
    private val sections: NativeSettingsSections,
    private val activation: Ref.ObjectRef<Any>,
    private val classId: Byte
) : () -> Any {
    override fun invoke(): Any {
        when (classId.toInt()) {
            0 -> {
                val owner = sections.owner
                val element = activation.element
                // Thanks to short-circuiting, the review screen is only tried when input is
                // accepted. A false result from openBatteryOptimizationReview means nothing could
                // be opened, and it is reported as no app available.
                if (owner.acceptsInput(element) && !openBatteryOptimizationReview(owner.context)) {
                    owner.feedback(R.string.no_app_available, null)
                }
            }

            1 -> {
                val owner = sections.owner
                val element = activation.element
                // The app details screen opens only when recordingAudioReadPermission() returns a
                // non-null value. When it returns null, the tap does nothing and shows no
                // feedback.
                if (owner.featureInputReady(element) && recordingAudioReadPermission() != null) {
                    val context = owner.context
                    try {
                        // Uri.fromParts gives a package:<name> URI, and the standard application
                        // details action uses it to open this app's own page.
                        context.startActivity(
                            Intent(
                                "android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.fromParts("package", context.packageName, null)
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        // Both failure kinds give the same message, and no exception is attached,
                        // unlike the notification and restart branches.
                        owner.feedback(R.string.no_app_available, null)
                    } catch (e: SecurityException) {
                        owner.feedback(R.string.no_app_available, null)
                    }
                }
            }

            2 -> {
                val owner = sections.owner
                val element = activation.element
                if (owner.acceptsInput(element)) {
                    try {
                        val context = owner.context
                        // The intent comes from BootResumeNotification.reviewIntent, and a failure
                        // here is reported with the exception attached.
                        context.startActivity(BootResumeNotification.reviewIntent(context))
                    } catch (e: ActivityNotFoundException) {
                        owner.feedback(R.string.settings_notification_access_failed, e)
                    } catch (e: SecurityException) {
                        owner.feedback(R.string.settings_notification_access_failed, e)
                    }
                }
            }

            3 -> {
                val owner = sections.owner
                val element = activation.element
                if (owner.acceptsInput(element)) {
                    try {
                        val context = owner.context
                        context.startActivity(overlayReviewIntent(context))
                    } catch (e: ActivityNotFoundException) {
                        owner.feedback(R.string.settings_restart_access_failed, e)
                    } catch (e: SecurityException) {
                        owner.feedback(R.string.settings_restart_access_failed, e)
                    }
                }
            }

            4 -> {
                // Branch 4 is a check, not an action. It is true only when an input root exists
                // and the activation is still accepted. acceptsInput is not called when
                // inputRoot() is null.
                return sections.inputRoot() != null && sections.owner.acceptsInput(activation.element)
            }

            5 -> {
                val owner = sections.owner
                val element = activation.element
                if (owner.acceptsInput(element)) {
                    val directoryPicker = owner.draft.directoryPicker
                    // Clearing the folder drops any picked tree that was not applied yet. retired
                    // copies awaitingResult, so it becomes true only when a picker request is
                    // still outstanding.
                    directoryPicker.pendingTreeUri = null
                    directoryPicker.retired = directoryPicker.awaitingResult
                    // The export folder is removed from the snapshot, which makes the next picker
                    // launch fall back to the default start location.
                    owner.editSnapshot(owner.snapshot.copy(exportDirectoryUri = null))
                }
            }

            6 -> {
                val owner = sections.owner
                val element = activation.element
                val draft = owner.draft
                if (owner.acceptsInput(element)) {
                    val state = draft.state
                    val directoryPicker = draft.directoryPicker
                    // Only one picker launch may be in flight at a time. It is refused while
                    // settings persist, when the panel is inactive, while a result is awaited, or
                    // while a picked tree is still pending.
                    if (!state.persisting && directoryPicker.panelActive && !directoryPicker.awaitingResult
                        && directoryPicker.pendingTreeUri == null
                    ) {
                        // The flag is raised before launching, so a second tap during the launch
                        // fails the guard above. retired is reset so the new request counts as
                        // live.
                        directoryPicker.awaitingResult = true
                        directoryPicker.retired = false
                        try {
                            val exportDirectoryUri = owner.snapshot.exportDirectoryUri
                            // Start in the chosen folder, otherwise in Music/Reverb on primary storage.
                            val uri = (if (exportDirectoryUri != null) {
                                // The stored tree URI is turned back into a document URI for the
                                // tree's root, so the picker opens inside the chosen folder.
                                val treeUri = Uri.parse(exportDirectoryUri)
                                DocumentsContract.buildDocumentUriUsingTree(
                                    treeUri,
                                    DocumentsContract.getTreeDocumentId(treeUri)
                                )
                            } else {
                                null
                            }) ?: DocumentsContract.buildDocumentUri(
                                "com.android.externalstorage.documents",
                                "primary:" + Environment.DIRECTORY_MUSIC + "/Reverb"
                            )
                            // launchDirectory gets only the initial location. Any exception it or
                            // the URI building throws lands in the RuntimeException handler below.
                            owner.launchDirectory(uri)
                        } catch (e: RuntimeException) {
                            // The pending state is rolled back only if it still shows this request
                            // as awaited. If awaitingResult was already cleared, the picker fields
                            // are left alone.
                            if (directoryPicker.awaitingResult) {
                                directoryPicker.awaitingResult = false
                                directoryPicker.retired = false
                                directoryPicker.pendingTreeUri = null
                            }
                            owner.feedback(R.string.cant_access_folder, e)
                        }
                    }
                }
            }

            7 -> {
                val owner = sections.owner
                val element = activation.element
                // Moving runs only when the owner allows it and a settings commit is not blocked.
                if (owner.acceptsInput(element) && owner.canMove && !owner.settingsCommitBlocked) {
                    // The target is taken from the displayed draft snapshot. When no folder is set
                    // it stays null and is passed on as a null Uri.
                    val exportDirectoryUri = owner.draft.state.displayed.snapshot.exportDirectoryUri
                    val uri = if (exportDirectoryUri != null) Uri.parse(exportDirectoryUri) else null
                    // The coroutine captures the application context and its resources, not
                    // owner.context.
                    val applicationContext = owner.context.applicationContext
                    val resources = applicationContext.resources
                    // UNDISPATCHED starts moveExistingRecordings at once on the calling thread, and it
                    // runs there until its first suspension point.
                    owner.scope.launch(start = CoroutineStart.UNDISPATCHED) {
                        owner.moveExistingRecordings(applicationContext, uri, resources)
                    }
                }
            }

            else -> {
                val owner = sections.owner
                val element = activation.element
                // This branch covers classId 8 and any other value. A false result from
                // openAllFilesAccessReview is reported as no app available.
                if (owner.featureInputReady(element) && !openAllFilesAccessReview(owner.context)) {
                    owner.feedback(R.string.no_app_available, null)
                }
            }
        }
        return Unit
    }
}
