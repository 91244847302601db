/*
 * Holds an episode's name, file path and a selected flag, exposed through plain getters and
 * setters with no checks.
 */
package com.daltavik.metapod;

public class Episode {
    /**
     * The default of true never shows, because the only constructor always overwrites it.
     */
    boolean selected = true;
    String episodeName, episodePath;

    public Episode(String episodeName, String episodePath, boolean selected) {
        this.episodeName = episodeName;
        this.episodePath = episodePath;
        this.selected = selected;
    }

    public String getEpisodeName() {
        return episodeName;
    }

    public void setEpisodeName(String episodeName) {
        this.episodeName = episodeName;
    }

    public String getEpisodePath() {
        return episodePath;
    }

    public void setEpisodePath(String episodePath) {
        this.episodePath = episodePath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
