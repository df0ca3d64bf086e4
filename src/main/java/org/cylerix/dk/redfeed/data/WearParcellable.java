package org.cylerix.dk.redfeed.data;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 
 * <b>Class</b> : WearParcellable<br/>
 * Allows to wrap a Spannable which can't sendable in a bundle.
 */
public class WearParcellable implements Serializable {
	/**
	 * Instantiates a new wear parcellable.
	 */
	public WearParcellable() {
		super();
	}

	/**
	 * Save spannable as WearParcellable.
	 *
	 * @param spanned the spanned
	 * @return the wear parcellable
	 */
	public static WearParcellable SaveSpannable(Spannable spanned) {

		// Only ParcelableSpan instances are captured, and any other span kinds on the text are
		// dropped.
		ParcelableSpan[] spans = spanned.getSpans(0, spanned.length(),
				ParcelableSpan.class);

		int[] starts = new int[spans.length];
		int[] ends = new int[spans.length];
		int[] flags = new int[spans.length];

		// The arrays run parallel: starts[i], ends[i] and flags[i] all describe spans[i].
		for (int i = 0; i < spans.length; i++) {
			starts[i] = spanned.getSpanStart(spans[i]);
			ends[i] = spanned.getSpanEnd(spans[i]);
			flags[i] = spanned.getSpanFlags(spans[i]);
		}

		WearParcellable parcellable = new WearParcellable();
		// toString keeps only the characters, and the stored start and end values are offsets into
		// this string.
		parcellable.setText(spanned.toString());
		parcellable.setSpanObjects(spans);
		parcellable.setSpanStart(starts);
		parcellable.setSpanEnd(ends);
		parcellable.setSpanFlags(flags);

		return parcellable;
	}

	/**
	 * Restore spannable from given WearParcellable.
	 *
	 * @param parcellable the parcellable
	 * @return the spannable string builder
	 */
	public static SpannableStringBuilder RestoreSpannable(WearParcellable parcellable) {
		SpannableStringBuilder ssb;
		// Requires the text and all four arrays to be set. A freshly constructed instance has them
		// null.
		ssb = new SpannableStringBuilder(parcellable.getText());

		ParcelableSpan[] span = parcellable.getSpanObjects();
		int[] start = parcellable.getSpanStart();
		int[] end = parcellable.getSpanEnd();
		int[] flags = parcellable.getSpanFlags();

		// The start, end and flag arrays must be at least as long as span, as SaveSpannable makes
		// them. Flags are reapplied so spans keep their original behaviour when text is inserted
		// at their edges.
		for (int i = 0; i < span.length; i++) {
			ssb.setSpan(span[i], start[i], end[i], flags[i]);
		}
		return ssb;
	}

	/**
	 * The Text.
	 */
	private String text;

	/**
	 * Gets the text.
	 *
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the text.
	 *
	 * @param text
	 *            the new text
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * The Span objects. Spans are not Serializable: writeObject sends them parcelled with the
	 * text, and readObject reads them back in the same order.
	 */
	private transient ParcelableSpan[] spanObjects;

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		byte[] spans = null;
		if (spanObjects != null) {
			Parcel parcel = Parcel.obtain();
			TextUtils.writeToParcel(RestoreSpannable(this), parcel, 0);
			spans = parcel.marshall();
			parcel.recycle();
		}
		out.writeObject(spans);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		byte[] spans = (byte[]) in.readObject();
		if (spans != null) {
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(spans, 0, spans.length);
			parcel.setDataPosition(0);
			Spanned spanned = (Spanned) TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
			parcel.recycle();
			spanObjects = spanned.getSpans(0, spanned.length(), ParcelableSpan.class);
		}
	}

	/**
	 * Gets the span objects.
	 *
	 * @return the span objects
	 */
	public ParcelableSpan[] getSpanObjects() {
		return spanObjects;
	}

	/**
	 * Sets the span objects.
	 *
	 * @param spanObjects
	 *            the new span objects
	 */
	public void setSpanObjects(ParcelableSpan[] spanObjects) {
		this.spanObjects = spanObjects;
	}

	/**
	 * The SpanStart.
	 */
	private int[] spanStart;

	/**
	 * Gets the span start.
	 *
	 * @return the span start
	 */
	public int[] getSpanStart() {
		return spanStart;
	}

	/**
	 * Sets the span start.
	 *
	 * @param spanStart
	 *            the new span start
	 */
	public void setSpanStart(int[] spanStart) {
		this.spanStart = spanStart;
	}

	/**
	 * The SpanEnd.
	 */
	private int[] spanEnd;

	/**
	 * Gets the span end.
	 *
	 * @return the span end
	 */
	public int[] getSpanEnd() {
		return spanEnd;
	}

	/**
	 * Sets the span end.
	 *
	 * @param spanEnd
	 *            the new span end
	 */
	public void setSpanEnd(int[] spanEnd) {
		this.spanEnd = spanEnd;
	}

	/**
	 * The SpanFlags.
	 */
	private int[] spanFlags;

	/**
	 * Gets the span flags.
	 *
	 * @return the span flags
	 */
	public int[] getSpanFlags() {
		return spanFlags;
	}

	/**
	 * Sets the span flags.
	 *
	 * @param spanFlags
	 *            the new span flags
	 */
	public void setSpanFlags(int[] spanFlags) {
		this.spanFlags = spanFlags;
	}

}
