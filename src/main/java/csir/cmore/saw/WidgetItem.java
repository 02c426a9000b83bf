/*
 * Holds one widget entry for a tag: its label, icon, server id and its children's server ids, all
 * set in the constructor and read back through getters.
 */
package csir.cmore.saw;

import android.graphics.Bitmap;

import java.util.List;

public class WidgetItem {
    String tagLabel;
    Bitmap tagIcon;
    Long tagServerId;
    /**
     * getChildren returns this same list object, so callers share it.
     */
    List<String> childrenServerIds;

    public WidgetItem(String tagLabel, Long tagServerId, List<String> children, Bitmap tagIcon) {
        this.tagLabel = tagLabel;
        this.tagServerId = tagServerId;
        this.childrenServerIds = children;
        this.tagIcon = tagIcon;
    }

    public String getTagLabel() {
        return tagLabel;
    }

    public Bitmap getTagIcon() {
        return tagIcon;
    }

    public Long getTagServerId() {
        return tagServerId;
    }

    public List<String> getChildren() {
        return childrenServerIds;
    }

}
