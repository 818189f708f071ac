/*
 * Mutable holder for one media file entry: its path, a label, size, modification time and a
 * selection flag, with plain getters and setters. The string fields start empty rather than null,
 * so an item that no setter has touched returns "" from getPath and getLabel.
 */
package com.mirerel.autocleanerforwhatsapp.model;

public class MediaItem {
    String path = "";
    String label = "";
    long size = 0;
    boolean selected = false;
    long modified = 0;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getModified() { return modified; }
    public void setModified(long modified) { this.modified = modified; }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
