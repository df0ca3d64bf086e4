// Stand-in for net.dean.jraw.models.meta.Model: marks a model class with the kind of thing it reads.
package net.dean.jraw.models.meta;

public @interface Model {
    /**
     * Only these two kinds are declared here. The library's Model.Kind names more kinds of thing,
     * such as COMMENT, ACCOUNT and MESSAGE.
     */
    enum Kind { LINK, SUBREDDIT }

    Kind kind();

    Class<?> serializer();

    boolean validate() default true;
}
