/*
 * A plain holder for a book's listing fields, read directly as public fields.
 */
package com.ixnetra.gynecologie.models;

public class Book {
    public String id;
    public String title;
    public String frontCover;
    public String modificationDate;
    public String category;
}
