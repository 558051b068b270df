/*
 * Holds a parsed manifest and adapts it to the SDK interface by forwarding each interface method
 * to its own counterpart: groups are tracks, children are items, and keys are file names.
 */
package com.video.player.core.cdn.model;

import java.util.List;

/**
 * The CDN's JSON manifest: tracks of items, each item a URL with its size in bytes and its cache
 * file name for each variant. The SDK reads it under its own names.
 */
public class CacheSource implements com.app.sdk.core.cdn.source.CacheSource {
    /**
     * No code here assigns it, so it must be filled in before use; every accessor assumes it is
     * non-null, and an index out of range throws from List.get.
     */
    private List<Track> tracks;

    static class Track {
        List<Item> items;
    }

    static class Item {
        String url;
        long size;
        List<String> files;
    }

    public int getTrackCount() {
        return this.tracks.size();
    }

    public int getItemCount(int track) {
        return this.tracks.get(track).items.size();
    }

    @Override
    public String getUrl(int track, int item) {
        return this.tracks.get(track).items.get(item).url;
    }

    public String getFileName(int track, int item, int variant) {
        return this.tracks.get(track).items.get(item).files.get(variant);
    }

    /** Whether the item's size is known. */
    public boolean getSize(int track, int item) {
        // A size of 0, which is also the field's default when never set, or any negative value
        // counts as unknown.
        return this.tracks.get(track).items.get(item).size > 0;
    }

    public void clear() {
        // Empties the list in place, so later counts return 0 rather than failing.
        this.tracks.clear();
    }

    @Override
    public int getGroupCount() {
        return getTrackCount();
    }

    @Override
    public int getChildCount(int group) {
        return getItemCount(group);
    }

    @Override
    public String getKey(int group, int child, int variant) {
        return getFileName(group, child, variant);
    }

    @Override
    public void release() {
        clear();
    }
}
