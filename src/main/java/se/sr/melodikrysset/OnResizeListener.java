package se.sr.melodikrysset;

/**
 * Told by SizeSensitiveImageView when its size changes; id is the view's own id.
 */
public interface OnResizeListener {
	void OnResize(int id, int w, int h, int oldw, int oldh);
}
