/*
 * A plain holder that pairs a chapter's id with its title.
 */
package com.ixnetra.gynecologie.models;

public class Chapter {
    public String id;
    public String title;
}
