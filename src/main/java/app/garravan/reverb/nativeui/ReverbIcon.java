/*
 * Lists the icons the UI can request, each constant fixing at construction whether it flips in
 * right-to-left layouts.
 */
package app.garravan.reverb.nativeui;

/**
 * Semantic icon names.
 */
public enum ReverbIcon {
        Settings(false),
        Incidents(false),
        Share(false),
        Copy(false),
        Delete(false),
        Edit(false),
        Info(false),
        Close(false),
        Trim(false),
        /**
         * Only Back, Library and Undo pass true; every other constant passes false and keeps the
         * same orientation in either layout direction.
         */
        Back(true),
        Check(false),
        Checked(false),
        Unchecked(false),
        MultiSelect(false),
        Play(false),
        Pause(false),
        Save(false),
        ExportRange(false),
        Library(true),
        AudioFile(false),
        Capture(false),
        OneShot(false),
        Looping(false),
        Reset(false),
        Folder(false),
        Undo(true),
        BackgroundWarning(false),
        ThemeSystem(false),
        ThemeLight(false),
        ThemeDark(false),
        ArrowDropDown(false),
        Add(false),
        GitHub(false);

        /** Whether the icon is mirrored in right-to-left layouts. */
        public final boolean autoMirrored;

        /**
         * Enum constructors are implicitly private, so the flag can be set only by the constants
         * above.
         */
        ReverbIcon(boolean autoMirrored) {
                this.autoMirrored = autoMirrored;
        }
}
