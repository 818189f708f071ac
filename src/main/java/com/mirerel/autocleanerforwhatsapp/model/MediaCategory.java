/*
 * Mutable holder for one media category: its id, name, size, item count and a selection flag. Each
 * getter and setter only reads or writes its field, and the fields start at zero, empty or false.
 */
package com.mirerel.autocleanerforwhatsapp.model;

public class MediaCategory {
    int categoryId = 0;
    String name = "";
    long size = 0;
    int count = 0;
    boolean selected = false;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }

    public int getCategoryId() { return categoryId; }
    public void setCategoryId(int categoryId) { this.categoryId = categoryId; }

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }

    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
