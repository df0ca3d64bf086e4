// Stand-in for net.dean.jraw.models.DistinguishedStatus: how a post, comment or message is marked.
package net.dean.jraw.models;

public enum DistinguishedStatus {
    NORMAL, MODERATOR, ADMIN
}
