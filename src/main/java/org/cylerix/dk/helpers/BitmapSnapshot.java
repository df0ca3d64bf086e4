/*
 * Saves and restores a snapshot's name, saved width and height, and a PNG copy of its preview
 * bitmap through object streams. writeState and readState must keep the same order: name, width,
 * height, then the PNG holder. readState rebuilds the drawing state: a blank full bitmap, a
 * preview bitmap with the saved image drawn into it, a canvas for each and two paints. writeState
 * reads previewBitmap, which readState assigns.
 */
package org.cylerix.dk.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BitmapSnapshot {
	private int width, height, savedWidth, savedHeight;
	private Bitmap previewBitmap, bitmap;
	private String name;
	private Canvas previewCanvas;
	private Paint paint;
	private Paint grayPaint;
	private Canvas bitmapCanvas;
	
	/**
	 * Write enough state to be able to display this bitmap
	 * @param out
	 * @throws IOException
	 */
	public void writeState(ObjectOutputStream out) throws IOException{
		// name
		out.writeObject(this.name);
		
		// metrics
		out.writeInt(savedWidth);
		out.writeInt(savedHeight);
		
		// preview bitmap
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // PNG is lossless, so the quality argument does not change the bytes.
	    previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	   
	    // The bytes go into a Serializable holder so that writeObject can write them.
	    final PngData pngData = new PngData();
	    pngData.pngBytes = baos.toByteArray();

	    out.writeObject(pngData);
	}
	
	public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException{
		// name
		this.name = (String) in.readObject();

		// metrics
		width = savedWidth = in.readInt();
		height = savedHeight = in.readInt();
		
		// preview bitmap
		PngData pngData = (PngData)in.readObject();
		// decodeByteArray returns null when the bytes are not a decodable image.
		Bitmap savedPreview = BitmapFactory.decodeByteArray(pngData.pngBytes, 0, pngData.pngBytes.length);	
		
		// Both bitmaps are created blank at the saved size; the saved preview is drawn into the
		// preview.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(bitmap);
		previewCanvas = new Canvas(previewBitmap);
		previewCanvas.drawBitmap(savedPreview, 0, 0, null);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		grayPaint.setARGB(255, 200, 200, 200);		
		grayPaint.setStyle(Paint.Style.FILL);		
	}
	
	public static class PngData implements Serializable{
		/**
		 * A fixed id keeps streams written earlier readable while the class stays compatible.
		 */
		private static final long serialVersionUID = 111696345129311948L;
		
    	public byte[] pngBytes;
	}
}
