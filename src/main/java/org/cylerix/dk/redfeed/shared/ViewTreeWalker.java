/*
 * Walks a ViewGroup's descendants depth-first and calls the visitor on each one. The root passed
 * to visitAll is not itself visited.
 */
package org.cylerix.dk.redfeed.shared;

import android.view.View;
import android.view.ViewGroup;

public class ViewTreeWalker{
    	private final ViewVisitor visitor;

    	private ViewTreeWalker(ViewVisitor visitor) {
    		this.visitor = visitor;
    	}
    	
    	public static ViewTreeWalker create(ViewVisitor visitor) {
    		return new ViewTreeWalker(visitor);
    	}
    	
    	public void visitAll(ViewGroup vg) {
    		final int count = vg.getChildCount();
    		for (int i = 0; i < count; i++) {
    			final View v = vg.getChildAt(i);
    			// A group is visited before its children, so the visitor sees parents first.
    			visitor.visit(v);
                if (v instanceof ViewGroup)
                	visitAll((ViewGroup)v);    				
    		}
    	}    	

    	/**
    	 * Visitor (pattern) to iterate Views in a ViewGroup
    	 *
    	 */
        public interface ViewVisitor {
            void visit(View v);
        }
}
