/*
 * Draws a vertical line along the left of each line the span covers, moved right by the style's
 * left margin and as thick as the style's border width. With usecolour set it first fills the line
 * with the style's background colour and draws the bar in the style's border colour. Otherwise the
 * bar keeps the paint's current colour.
 */
package net.nightwhistler.htmlspanner.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

import net.nightwhistler.htmlspanner.style.Style;
import net.nightwhistler.htmlspanner.style.StyleValue;

public class LeftBorderSpan implements LineBackgroundSpan {

	private int start;
	private int end;
	private Style style;
	private boolean usecolour;

	public LeftBorderSpan(Style style, int start, int end, boolean usecolour) {
		this.start = start;
		this.end = end; 
		this.style = style;
		this.usecolour = usecolour;
		}

	public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, 
							int bottom, CharSequence text, int start, int end, int lnum) {
		int marginleft=0;
		
		//is margin enabled
		if(style.getMarginLeft()!=null){
			StyleValue marginLeft = style.getMarginLeft();
			if(marginLeft.getUnit() == StyleValue.Unit.PX)
			{
				if(marginLeft.getIntValue()>0)
					marginleft = marginLeft.getIntValue();
				
			}else 
			{
				if(marginLeft.getFloatValue()>0)
				marginleft = (int)(marginLeft.getFloatValue()*10);
			}	
			
			// Pixel margin 4 ends as 3, a non-pixel 0.5 becomes 5 and then 4; a zero or negative
			// margin ends at -1 and the check below leaves left unchanged.
			marginleft--;
		}
		
		if(marginleft>0){
			left=left+marginleft;
		}
	
        // The paint is shared with text drawing, so its colour, stroke width and style are saved
        // here and restored at the end.
        int color = paint.getColor();
        float strokewidth = paint.getStrokeWidth();
        Paint.Style paintstyle = paint.getStyle();
        
        if(usecolour){
		    //is background enabled
			if(style.getBackgroundColor()!=null){
				int backGroundColor = style.getBackgroundColor();	            	                            
				paint.setColor(backGroundColor);
	            paint.setStyle(Paint.Style.FILL);		
	            canvas.drawRect(left, top, right, bottom, paint);
			}
		}
		
		int borderwidth = 1;
		
    	if(usecolour){
    		//is border enabled
			if(style.getBorderColor()!=null){
				paint.setColor(style.getBorderColor());
			}	
    	}
    	
    	// Only a pixel border width is taken; any other unit keeps the 1 pixel default.
    	if(style.getBorderWidth()!=null){
    		if(style.getBorderWidth().getUnit() == StyleValue.Unit.PX){
				borderwidth = style.getBorderWidth().getIntValue();
    		}	
    	}
    	
		paint.setStrokeWidth(borderwidth);
		
		int borderleft = left;
		int borderright = right-borderwidth;
        paint.setStyle(Paint.Style.STROKE);
        // Runs from the top to the bottom of each line at the shifted left edge, so consecutive
        // lines join into one continuous bar.
        canvas.drawLine(borderleft, top, borderleft,  bottom, paint);
        
        paint.setColor(color);
        paint.setStrokeWidth(strokewidth);  	
        paint.setStyle(paintstyle);
		
	}
}
