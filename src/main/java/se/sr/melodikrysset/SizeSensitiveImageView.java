/*
 * ImageView that, after the superclass handles a size change, reports it with the view's id and
 * new and old sizes to one optional listener.
 */
package se.sr.melodikrysset;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SizeSensitiveImageView extends ImageView
{
    public SizeSensitiveImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizeSensitiveImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public SizeSensitiveImageView(Context context) {
		super(context);
	}

	/**
	 * Single listener slot; setting another replaces it, and null stops callbacks.
	 */
	OnResizeListener orl=null;
	public void setOnResizeListener(OnResizeListener o){
	    this.orl=o;
	}
	    
	@Override
	protected void onSizeChanged(int w, int h, int oldw,
	        int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);

	    //Send callback but pass the view's id too
	    if (orl!=null) orl.OnResize(this.getId(),w,h,oldw,oldh);
	}
}
