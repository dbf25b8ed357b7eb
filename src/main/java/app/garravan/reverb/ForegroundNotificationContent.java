/*
 * Immutable pair of title and text strings with value equality, so two instances built from equal
 * strings compare equal and hash alike.
 */
package app.garravan.reverb;

public final class ForegroundNotificationContent {
    public final String title;
    public final String text;

    public ForegroundNotificationContent(String title, String text) {
        this.title = title;
        this.text = text;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ForegroundNotificationContent)) {
            return false;
        }
        ForegroundNotificationContent content = (ForegroundNotificationContent) o;
        // Both fields on this side are dereferenced, so a null title or text here throws
        // NullPointerException, while a null on the other side just yields false.
        return title.equals(content.title) && text.equals(content.text);
    }

    @Override
    public final int hashCode() {
        return title.hashCode() * 31 + text.hashCode();
    }

    @Override
    public final String toString() {
        return "ForegroundNotificationContent(title=" + title + ", text=" + text + ")";
    }
}
