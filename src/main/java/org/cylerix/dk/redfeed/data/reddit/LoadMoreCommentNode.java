/*
 * Wraps one CommentNode, which is fixed in the constructor and read back through GetCommentNode.
 */
package org.cylerix.dk.redfeed.data.reddit;

import java.util.Iterator;

import net.dean.jraw.models.CommentNode;

public class LoadMoreCommentNode implements Iterable<CommentNode> {

    private final CommentNode commentNode;
    public LoadMoreCommentNode(CommentNode commentNode){
        this.commentNode = commentNode;
    }

    @Override
    public Iterator<CommentNode> iterator() {
        return null;
    }

    public CommentNode GetCommentNode(){return commentNode;}
}
