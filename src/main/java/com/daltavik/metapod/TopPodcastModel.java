/*
 * Plain holder for one top podcast entry, keeping its title, itunes_url, image_url and summary as
 * public mutable strings.
 */
package com.daltavik.metapod;

class TopPodcastModel
{
    public String title, itunes_url, image_url, summary;

    public TopPodcastModel(String title, String itunes_url, String image_url, String summary)
    {
        this.title = title;
        this.itunes_url = itunes_url;
        this.image_url = image_url;
        this.summary = summary;
    }
}
