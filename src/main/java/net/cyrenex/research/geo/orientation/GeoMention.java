/*
 * Holds one distinct place mention: its text, how many times it occurred, the GeoNames entities it
 * could refer to, and the one chosen for it. The constructor starts the count at 1 for the first
 * occurrence.
 */
package net.cyrenex.research.geo.orientation;

import java.util.List;

/**
 * Geo-mention to track its count and candidates
 *
 */
public class GeoMention {
    /**
     * Occurrences of the mention; callers raise it through setCount for each repeat.
     */
    private int count;
    private String mentionLowerCase;
    private List<GeoEntity> candidates;
    private GeoEntity selected;
    public GeoMention(String mention, List<GeoEntity> candidates) {
        // Stored as given; no lowercasing happens here.
        this.mentionLowerCase = mention;
        this.candidates = candidates;
        this.count = 1;
    }
    public GeoEntity getSelected() {
        return selected;
    }
    public void setSelected(GeoEntity selected) {
        this.selected = selected;
    }
    public int getCount() {
        return count;
    }
    public void setCount(int count) {
        this.count = count;
    }
    public String getMentionLowerCase() {
        return mentionLowerCase;
    }
    public void setMentionLowerCase(String mentionLowerCase) {
        this.mentionLowerCase = mentionLowerCase;
    }
    public List<GeoEntity> getCandidates() {
        return candidates;
    }
    public void setCandidates(List<GeoEntity> candidates) {
        this.candidates = candidates;
    }


}
