/*
 * An immutable product image: its id and two image sources, kept as given.
 */
package plobalapps.android.baselib.model;

/**
 * A product image.
 */
public class ImageInfo {
    public final String id;
    public final String src;
    public final String originalSrc;

    public ImageInfo(String id, String src, String originalSrc) {
        this.id = id;
        this.src = src;
        this.originalSrc = originalSrc;
    }
}
