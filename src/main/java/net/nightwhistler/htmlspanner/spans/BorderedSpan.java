/*
 * Replaces a text run with a box made of a filled background and border lines, with the text drawn
 * on top. Left and right lines appear on every drawn segment, the top line only on the segment
 * that begins at the stored start and the bottom line only on the one that ends at the stored end.
 * getSize measures the whole stored range once and caches the result, and draw uses the width
 * computed there, so draw has a zero width until getSize has run.
 */
package net.nightwhistler.htmlspanner.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.ReplacementSpan;

public class BorderedSpan extends ReplacementSpan {

	int mPaddingLeftRight = 0;	
	int mPaddingTopBottom = 0;
	final Paint mPaintBorder;
    final Paint mPaintBackground;
	Integer mTextColor;
	int mWidth;
	Integer mHeightToCalculate;
	/**
	 * Null until the first getSize call; after that it holds the cached width, so later calls
	 * return the same value even with a different paint.
	 */
	Integer mWidthToCalculate = null;
	private final int mStart, mEnd;	

	public BorderedSpan(int mWidthBorder, int mPaddingLeftRight, int mPaddingTopBottom, int mColorBackground, int mColorBorder, Integer mTextColor, int tstart, int tend) {
		mPaintBorder = new Paint();
		mPaintBorder.setStyle(Paint.Style.STROKE);
		mPaintBorder.setAntiAlias(true);
		mPaintBorder.setStrokeWidth(mWidthBorder);
		mPaintBackground = new Paint();
        mPaintBackground.setStyle(Paint.Style.FILL);
        mPaintBackground.setAntiAlias(true);
        
        mPaintBorder.setColor(mColorBorder);
        mPaintBackground.setColor(mColorBackground);
        this.mTextColor = mTextColor;
        this.mPaddingLeftRight = mPaddingLeftRight;
        this.mPaddingTopBottom = mPaddingTopBottom;
        this.mStart = tstart;
        this.mEnd = tend;
		}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {

		if (mWidthToCalculate == null) {
			Rect bounds = new Rect();
			
	        // Uses the span's own stored range, not the start and end passed in, so every segment
	        // reports the same size.
	        String str = text.subSequence(this.mStart,this.mEnd).toString();

	        String[] lines = str.split("\\n");

			mWidthToCalculate = 0;

			for(String strIn : lines)
			{
		        // Keeps the widest line by tight text bounds; for "ab\nabcd" the second line wins.
		        paint.getTextBounds(strIn, 0,strIn.length(), bounds);	        
		        if(bounds.width()>mWidthToCalculate)
		        {
		        	mWidthToCalculate = bounds.width();
		        	mHeightToCalculate = bounds.height();
		        }		
			}
			
			int textWidth = (int)paint.measureText(text, this.mStart, this.mEnd);
			
	    	// The drawing width is the smaller of the widest line's bounds and the advance width
	    	// of the whole range; bounds of 40 and a measured width of 70 give 40.
	    	if(mWidthToCalculate > textWidth)
	    	{
				mWidth = textWidth;
			}else{
				mWidth = mWidthToCalculate;
			}

			}
		return (mWidthToCalculate);
		}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, 
					float x, int top, int y, int bottom, Paint paint) {		
		
		canvas.drawRect(x, top, x + mWidth, bottom, mPaintBackground); //draw text background block

    	if(mStart==start)
    		canvas.drawLine(x, top, x + mWidth, top, mPaintBorder); //borderTop
		if(mEnd==end)                                       
			canvas.drawLine(x, bottom, x + mWidth, bottom, mPaintBorder); //borderBottom
						  
		canvas.drawLine(x, top, x, bottom, mPaintBorder); //borderLeft
		canvas.drawLine(x + mWidth, top, x + mWidth, bottom, mPaintBorder);  //borderRight

		if(mTextColor != null)
		  paint.setColor(mTextColor);

		// The text is shifted right by the horizontal padding and down by the vertical padding; a
		// non-null text colour is set on the passed paint first.
		canvas.drawText(text, start, end, x + mPaddingLeftRight, y+mPaddingTopBottom, paint);
	}
}
