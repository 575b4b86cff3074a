// Stand-in for MaterialShowcaseView's MaterialShowcaseSequence (com.github.deano2390:MaterialShowcaseView, not
// served): shows its showcase views one after another, the next when the one before is dismissed. With an id it
// remembers (SharedPreferences) how far the user got, so a finished sequence is not shown again and an unfinished
// one goes on where it stopped. Items without a target, or single-use items already seen, are passed over.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config;
    private int position;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        return this;
    }

    /** Adds an item built here for the target, taking delay and colours from the config. */
    public MaterialShowcaseSequence addSequenceItem(View target, String title, String content, String dismissText) {
        MaterialShowcaseView.Builder builder = new MaterialShowcaseView.Builder(activity)
                .setTarget(target)
                .setTitleText(title)
                .setContentText(content)
                .setDismissText(dismissText);
        if (config != null) {
            builder.setDelay((int) config.getDelay())
                    .setMaskColour(config.getMaskColor())
                    .setContentTextColor(config.getContentTextColor())
                    .setDismissTextColor(config.getDismissTextColor());
        }
        return addSequenceItem(builder.build());
    }

    public void start() {
        position = sequenceId != null ? MaterialShowcaseView.prefs(activity).getInt("sequence:" + sequenceId, 0) : 0;
        showNext();
    }

    private void showNext() {
        while (position < items.size()) {
            MaterialShowcaseView item = items.get(position);
            if (item != null && item.hasTarget()) {
                item.setOnDismissed(new Runnable() {
                    @Override
                    public void run() {
                        advance();
                        showNext();
                    }
                });
                if (item.show(activity)) {
                    return;
                }
                item.setOnDismissed(null);
            }
            advance();
        }
    }

    private void advance() {
        position++;
        if (sequenceId != null) {
            MaterialShowcaseView.prefs(activity).edit().putInt("sequence:" + sequenceId, position).apply();
        }
    }
}
