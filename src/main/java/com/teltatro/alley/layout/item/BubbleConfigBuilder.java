/*
 * Collects seek bar settings through chained calls, where each setter stores one value and returns
 * the same builder, and apply hands this builder to the BubbleSeekBar it was created for. Fields
 * that have no setter here keep the Java defaults of zero or false. Each flag method only switches
 * its flag on, and nothing here switches it back off.
 */
package com.teltatro.alley.layout.item;

public class BubbleConfigBuilder {

    private BubbleSeekBar seekBar;
    float min;
    float max;
    float progress;
    boolean floatLabel;
    int labelMargin;
    boolean showThumbText;
    int bubbleRadius;
    int bubbleTextSize;
    boolean autoAdjustSectionMark;

    boolean touchToSeek;
    boolean rtl;
    int trackHeight;
    int thumbRadius;
    boolean showSectionText;
    int sectionCount;
    boolean showSectionMarks;
    int lastSection;
    int sectionTextSize;
    int sectionTextHeight;
    int barColor;
    int trackColor;
    int thumbColor;
    int thumbTextColor;
    int bubbleColor;
    int bubbleTextColor;
    int sectionTextColor;
    boolean alwaysShowBubble;
    int sectionTextPosition;
    boolean reverse;
    boolean floatType;
    boolean seekBySection;

    /**
     * The constructor is package-private, so only code in this package can create a builder bound
     * to a given seek bar.
     */
    BubbleConfigBuilder(BubbleSeekBar seekBar) {
        this.seekBar = seekBar;
    }

    public BubbleConfigBuilder alwaysShowBubble() {
        this.alwaysShowBubble = true;
        return this;
    }


    /**
     * Values are shown with one decimal, such as 4.5, instead of as whole numbers.
     */
    public BubbleConfigBuilder floatType() {
        this.floatType = true;
        return this;
    }

    /**
     * Stored as given, with no check for zero or negative counts.
     */
    public BubbleConfigBuilder sectionCount(int sectionCount) {
        this.sectionCount = sectionCount;
        return this;
    }

    public BubbleConfigBuilder touchToSeek() {
        this.touchToSeek = true;
        return this;
    }

    /**
     * On release the value settles on the nearest section.
     */
    public BubbleConfigBuilder seekBySection() {
        this.seekBySection = true;
        return this;
    }

    public BubbleConfigBuilder showThumbText() {
        this.showThumbText = true;
        return this;
    }



    /**
     * Passes this builder itself rather than a snapshot, and it may be called again after more
     * setters have been chained.
     */
    public void apply() {
        seekBar.applyConfig(this);
    }

    public BubbleConfigBuilder floatLabel() {
        this.floatLabel = true;
        return this;
    }

    /**
     * No check against min, so a max below min is accepted here.
     */
    public BubbleConfigBuilder max(float max) {
        this.max = max;
        return this;
    }

    /**
     * Also moves progress to the new minimum, so call order matters: min(2).progress(5) leaves
     * progress at 5, while progress(5).min(2) leaves it at 2.
     */
    public BubbleConfigBuilder min(float min) {
        this.min = min;
        this.progress = min;
        return this;
    }

    public BubbleConfigBuilder progress(float progress) {
        this.progress = progress;
        return this;
    }

    public BubbleConfigBuilder sectionTextSize(int sectionTextSize) {
        this.sectionTextSize = sectionTextSize;
        return this;
    }

    public BubbleConfigBuilder showSectionText() {
        this.showSectionText = true;
        return this;
    }

    /**
     *設置分段的區塊，在seekBar上標出來
     */
    public BubbleConfigBuilder showSectionMarks() {
        this.showSectionMarks = true;
        return this;
    }
}
