// Stand-in for SDK 36's android.app.wallpaper.WallpaperDescription: empty, only so that
// Robolectric's WallpaperManager shadow, which names it, loads at SDK 35.
package android.app.wallpaper;

public class WallpaperDescription {
}
