/*
 * Enumerates the app's icons, each backed by a Material rounded icon or, for four entries, by a
 * custom path. Each constant builds its icon mask lazily on first use through mask$delegate.
 * ReverbIconDrawable reads that lazy mask to draw the icon.
 */
package garravan.ui.reverb;

import kotlin.Lazy;
import kotlin.LazyKt;

import garravan.ui.icons.MaterialRoundedIcon;

public enum ReverbIcon {
    Settings(MaterialRoundedIcon.Settings, 2),
    Incidents(MaterialRoundedIcon.Warning, 2),
    Share(MaterialRoundedIcon.Share, 2),
    Copy(MaterialRoundedIcon.ContentCopy, 2),
    Delete(MaterialRoundedIcon.Delete, 2),
    Edit(MaterialRoundedIcon.Edit, 2),
    Info(MaterialRoundedIcon.Info, 2),
    Close(MaterialRoundedIcon.Close, 2),
    Trim(MaterialRoundedIcon.ContentCut, 2),
    Back(MaterialRoundedIcon.ArrowBack, 2),
    Check(MaterialRoundedIcon.Check, 2),
    Checked(MaterialRoundedIcon.CheckCircle, 2),
    Unchecked(MaterialRoundedIcon.RadioButtonUnchecked, 2),
    MultiSelect(MaterialRoundedIcon.SelectAll, 2),
    Play(MaterialRoundedIcon.PlayArrow, 2),
    Pause(MaterialRoundedIcon.Pause, 2),
    Save(MaterialRoundedIcon.Save, 2),
    /**
     * The mask lambda finds the custom-path constants by ordinal: 17, 21, 29 and 30 for
     * ExportRange, OneShot, GitHub and Browser. Adding, removing or reordering constants before
     * Browser breaks that mapping.
     */
    ExportRange(null, 3),
    Library(MaterialRoundedIcon.FormatListBulleted, 2),
    AudioFile(MaterialRoundedIcon.AudioFile, 2),
    Capture(MaterialRoundedIcon.GraphicEq, 2),
    OneShot(null, 3),
    Looping(MaterialRoundedIcon.Loop, 2),
    Reset(MaterialRoundedIcon.RestartAlt, 2),
    Folder(MaterialRoundedIcon.Folder, 2),
    Undo(MaterialRoundedIcon.Undo, 2),
    BackgroundWarning(MaterialRoundedIcon.GppMaybe, 2),
    ArrowDropDown(MaterialRoundedIcon.ArrowDropDown, 2),
    Add(MaterialRoundedIcon.Add, 2),
    GitHub(null, 3),
    Browser(null, 3),
    Eye(MaterialRoundedIcon.Visibility, 2),
    EyeOff(MaterialRoundedIcon.VisibilityOff, 2);

    public final boolean autoMirrored;
    public final MaterialRoundedIcon materialIcon;
    public final Lazy mask$delegate;

    ReverbIcon(MaterialRoundedIcon materialRoundedIcon, int i) {
        // Bit 0 of i forces the Material icon to null, so constants built with 3 drop it and those
        // built with 2 keep it. autoMirrored is copied from the Material icon and is false when
        // there is none.
        materialRoundedIcon = (i & 1) != 0 ? null : materialRoundedIcon;
        boolean z = materialRoundedIcon != null ? materialRoundedIcon.autoMirrored : false;
        this.materialIcon = materialRoundedIcon;
        this.autoMirrored = z;
        this.mask$delegate = LazyKt.lazy(new ReverbIcon$$ExternalSyntheticLambda0(this, (byte) 0));
    }
}
