/*
 * Immutable holder for a single title string, set once by the constructor.
 */
package com.daltavik.metapod;

public class BrowseGenresModel {

    public final String title;

    public BrowseGenresModel(String title, String url, String id) {
        this.title = title;
    }
}
