/*
 * Stand-in for ja.burhanrashid52.photoeditor.PhotoFilter of the PhotoEditor library, which no
 * registry here serves. The app only names the type (FilterListener.onFilterSelected).
 */
package ja.burhanrashid52.photoeditor;

public enum PhotoFilter {
}
