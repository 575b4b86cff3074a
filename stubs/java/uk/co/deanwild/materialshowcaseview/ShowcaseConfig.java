// Stand-in for MaterialShowcaseView's ShowcaseConfig (com.github.deano2390:MaterialShowcaseView, not served):
// the delay and colours a MaterialShowcaseSequence gives the items it builds itself.
package uk.co.deanwild.materialshowcaseview;

/**
 * Keeps only the delay and three colours, where the library's config also carries settings such as
 * shape and fade duration.
 */
public class ShowcaseConfig {
    private long delay;
    private int maskColor = MaterialShowcaseView.DEFAULT_MASK_COLOUR;
    private int contentTextColor = MaterialShowcaseView.DEFAULT_TEXT_COLOUR;
    private int dismissTextColor = MaterialShowcaseView.DEFAULT_TEXT_COLOUR;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setContentTextColor(int contentTextColor) {
        this.contentTextColor = contentTextColor;
    }

    public void setDismissTextColor(int dismissTextColor) {
        this.dismissTextColor = dismissTextColor;
    }

    long getDelay() {
        return delay;
    }

    int getMaskColor() {
        return maskColor;
    }

    int getContentTextColor() {
        return contentTextColor;
    }

    int getDismissTextColor() {
        return dismissTextColor;
    }
}
