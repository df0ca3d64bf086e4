/*
 * Callback base whose two completion hooks do nothing until a subclass overrides them.
 */
package org.cylerix.dk.redfeed.data;

public abstract class IGenericOnComplete {
	public void onComplete(Object param){}
	public void onCompleteParam(Object... param){}
}
