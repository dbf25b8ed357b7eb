/*
 * Builds the incident history view from presentation rows. It first flags whether any incident is
 * unacknowledged, then groups the rows by day and, within each day, by message, producing
 * ReverbIncidentDay entries that hold ReverbIncidentGroup children. Both groupings use
 * LinkedHashMap, so days and groups follow the order in which their first row appears, and rows
 * keep their input order inside each group. Resources may be null, in which case built-in English
 * labels replace the string resources.
 */
package app.garravan.reverb;

import android.content.res.Resources;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import garravan.ui.reverb.ReverbIncidentDay;
import garravan.ui.reverb.ReverbIncidentGroup;

// 无状态的派生展示状态。
public final class IncidentHistoryPresentation {
    public final List<IncidentPresentation> rows;
    public final boolean hasAlert;
    public final List<ReverbIncidentDay> days;

    // Without resources the group labels fall back to their built-in English text.
    public IncidentHistoryPresentation(List<IncidentPresentation> rows) {
        this(rows, null, Locale.getDefault());
    }

    public IncidentHistoryPresentation(List<IncidentPresentation> rows, Resources resources, Locale locale) {
        this.rows = rows;
        // The scan stops at the first unacknowledged row, and an empty list leaves hasAlert false.
        boolean alert = false;
        for (IncidentPresentation row : rows) {
            if (!row.getIncident().getAcknowledged()) {
                alert = true;
                break;
            }
        }
        hasAlert = alert;
        // Empty input skips building a formatter and yields an empty day list.
        if (rows.isEmpty()) {
            days = CollectionsKt.emptyList();
        } else {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE, d MMM yy", locale);
            LinkedHashMap<Long, List<IncidentPresentation>> byDay = new LinkedHashMap<>();
            for (IncidentPresentation row : rows) {
                // Rows are not sorted here, so rows for one day that are not adjacent in the input
                // still share one bucket, placed where that day first appears.
                List<IncidentPresentation> dayRows = byDay.get(row.getEpochDay());
                if (dayRows == null) {
                    dayRows = new ArrayList<>();
                    byDay.put(row.getEpochDay(), dayRows);
                }
                dayRows.add(row);
            }
            ArrayList<ReverbIncidentDay> dayList = new ArrayList<>(byDay.size());
            for (Map.Entry<Long, List<IncidentPresentation>> dayEntry : byDay.entrySet()) {
                long epochDay = dayEntry.getKey();
                LinkedHashMap<IncidentMessage, List<IncidentPresentation>> byMessage = new LinkedHashMap<>();
                for (IncidentPresentation row : dayEntry.getValue()) {
                    String description = row.getDescription();
                    RecordingIncident incident = row.getIncident();
                    // A described row's key carries only its description, so rows with the same
                    // text group together whatever their kind or exit reason. Only rows without a
                    // description are keyed by kind and exit reason.
                    IncidentMessage message = new IncidentMessage(description,
                            description == null ? incident.getKind() : null,
                            description == null ? incident.getExitReason() : 0);
                    List<IncidentPresentation> messageRows = byMessage.get(message);
                    if (messageRows == null) {
                        messageRows = new ArrayList<>();
                        byMessage.put(message, messageRows);
                    }
                    messageRows.add(row);
                }
                ArrayList<ReverbIncidentGroup> groups = new ArrayList<>(byMessage.size());
                for (Map.Entry<IncidentMessage, List<IncidentPresentation>> messageEntry : byMessage.entrySet()) {
                    IncidentMessage message = messageEntry.getKey();
                    RecordingIncidentKind fallbackKind = message.getFallbackKind();
                    int exitReason = message.getExitReason();
                    String key;
                    // The "message:" and "kind:" prefixes keep description keys and kind keys from
                    // colliding.
                    if (message.getDescription() != null) {
                        key = "message:".concat(message.getDescription());
                    } else {
                        // A null kind prints as "null", e.g. a row with no kind and exit reason 0
                        // gets key "kind:null:0".
                        key = "kind:" + (fallbackKind != null ? fallbackKind.storageCode : null) + ":" + exitReason;
                    }
                    String label = message.getDescription();
                    if (label == null) {
                        // A nonzero exit reason decides the label before the kind does. Only at 0
                        // does the kind pick a heading, and any kind other than the two tested,
                        // including null, falls to the shutdown heading.
                        if (exitReason != 0) {
                            label = IncidentsScreenKt.recordingExitReasonLabel(exitReason);
                        } else if (fallbackKind == RecordingIncidentKind.INPUT_ISSUE) {
                            label = resources != null ? resources.getString(R.string.incident_input_heading)
                                    : "Microphone input issue";
                        } else if (fallbackKind == RecordingIncidentKind.RECORDING_ERROR) {
                            label = resources != null ? resources.getString(R.string.incident_error_heading)
                                    : "Unexpected error";
                        } else {
                            label = resources != null ? resources.getString(R.string.incident_shutdown_heading)
                                    : "Unexpected shutdown";
                        }
                    }
                    groups.add(new ReverbIncidentGroup(key, label, messageEntry.getValue()));
                }
                // The heading text comes from formatting the row's epoch-day count as a LocalDate
                // in the given locale.
                dayList.add(new ReverbIncidentDay(epochDay, formatter.format(LocalDate.ofEpochDay(epochDay)), groups));
            }
            days = dayList;
        }
    }
}
