package com.dravibex.iwop.net;

/**
 * The tag every request carries, so a request can be found and cancelled by the id it was made
 * for (a page's callback id or an upload task id). Two boxes are equal when their tags are.
 */
public class TagBox {

    public String tag;

    public TagBox() {
    }

    public TagBox(String tag) {
        this.tag = tag;
    }

    public TagBox(int tag) {
        this.tag = String.valueOf(tag);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TagBox tagBox = (TagBox) o;
        return tag != null ? tag.equals(tagBox.tag) : tagBox.tag == null;
    }

    @Override
    public int hashCode() {
        return tag != null ? tag.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "TagBox{" + tag + "}";
    }
}
