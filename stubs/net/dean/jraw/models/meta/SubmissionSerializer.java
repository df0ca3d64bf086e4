// Stand-in for net.dean.jraw.models.meta.SubmissionSerializer: reads a post's comments page
// ([listing with the post, listing of its comments]) into the post with its comment tree.
package net.dean.jraw.models.meta;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.models.Comment;
import net.dean.jraw.models.CommentNode;
import net.dean.jraw.models.CommentSort;
import net.dean.jraw.models.MoreChildren;
import net.dean.jraw.models.Submission;

import java.util.ArrayList;
import java.util.List;

public class SubmissionSerializer {
    public static Submission withComments(JsonNode root, CommentSort sort) {
        JsonNode post = root.get(0).get("data").get("children").get(0).get("data");
        List<Comment> comments = new ArrayList<>();
        MoreChildren more = CommentNode.split(root.get(1), comments);
        return new Submission(post, new CommentNode(post.path("name").asText(), null, null, 0, comments, more, sort));
    }
}
