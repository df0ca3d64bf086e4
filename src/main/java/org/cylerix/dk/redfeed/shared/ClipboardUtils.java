/*
 * Copies text to and reads text from the system clipboard. Below Honeycomb it uses the text-only
 * android.text.ClipboardManager, and on later versions it uses android.content.ClipboardManager
 * with ClipData. getClipboardText reads only the first clip item and passes it to getClipItemText.
 * That method turns an item into text from its plain text, from the content behind its URI, or
 * from its intent.
 */
package org.cylerix.dk.redfeed.shared;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.cylerix.dk.redfeed.free.R;

public class ClipboardUtils {

	@SuppressLint("NewApi")
	public static boolean copyToClipboard(Context context, String text) {
		boolean success = true;		
		try {
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(text);
			}
			else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
				// The clip label is the app's R.string.message resource.
				clipboard.setPrimaryClip(ClipData.newPlainText(context.getResources().getString(R.string.message), text));
			}
		}
		catch(Exception ex) {
			// Any failure, such as a missing clipboard service, gives false instead of an
			// exception.
			success = false;
		}		
		return success;
	}
	
	@SuppressLint("NewApi")
	public static String getClipboardText(Context context) {
		// Starts as an empty string, so an empty clipboard or a null clip returns "" rather than
		// null.
		String text = "";
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if(null != clipboard.getText())
				text = clipboard.getText().toString();
		}
		else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);                 
			context.getContentResolver();
	        ClipData clipData = clipboard.getPrimaryClip();
	        if(null != clipData) {
                // Only the first item of a multi-item clip is read.
                ClipData.Item itemAt = clipData.getItemAt(0);
                itemAt.getUri();
                text = getClipItemText(context, itemAt).toString();
            }
		}
		
		return text;
	}	
	
	@SuppressLint("NewApi")
	public static CharSequence getClipItemText(Context context, ClipData.Item item) {
	    // Plain text wins. Otherwise the URI's content is used, then the intent in URI form, and
	    // "" is returned if the item has none of these.
	    CharSequence text = item.getText();
	    if (text == null) {
	        Uri uri = item.getUri();
	        if (uri != null) {
	            FileInputStream stream = null;
	            try {
	                // Asks the provider for the content as any text MIME type, so the content is
	                // delivered as text.
	                AssetFileDescriptor descr = context.getContentResolver().openTypedAssetFileDescriptor(uri, "text/*", null);
	                stream = descr.createInputStream();
	                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");

	                // Got it...  copy the stream into a local string and return it.
	                StringBuilder builder = new StringBuilder(128);
	                char[] buffer = new char[8192];
	                int len;
	                // read returns -1 at end of stream, which ends the loop, and each pass appends
	                // up to 8192 chars.
	                while ((len=reader.read(buffer)) > 0) {
	                    builder.append(buffer, 0, len);
	                }
	                return builder.toString();
	            }
	            catch (FileNotFoundException e) {
	            	// Fall through and return the URI string
	            }
	            catch (IOException e) {
	                Log.w("ClippedData", "Failure loading text", e);
	                // When reading fails, the exception's text is returned as the clip text.
	                return e.toString();
	            }
	            finally {
	                // The finally block runs on every path, including the early returns above, so
	                // the stream is closed whenever it was opened.
	                if (stream != null) {
	                    try {
	                        stream.close();
	                    }
	                    catch (IOException e) {
	                    	// Ignore close failures
	                    }
	                }
	            }

	            // If we couldn't open the file, return the URI string instead
	            return uri.toString();
	        }

	        Intent intent = item.getIntent();
	        if (intent != null) {
	            return intent.toUri(Intent.URI_INTENT_SCHEME);
	        }
	        return "";
	    }
	    return text;
	}  
}
