/*
 * Holds the data of one card page, which is filled through setters and read by the card pager.
 * getPhotoUrl and getImageUrl return the same field, as do getName and getPrimaryName. The label,
 * value and link getters are numbered First to Fourth, while the setters use 1 to 4. No value is
 * checked or copied, and every field stays null until it is set.
 */
package v1;

import java.util.List;

import model.CardMedia;
import w1.FieldImage;

/**
 * One page of a card as the card pager shows it: the photo and primary text of the front, up to
 * four label/value rows with their links, or the card's attached media.
 */
public class CardItem {

    /**
     * The photo URL, which both getPhotoUrl and getImageUrl return.
     */
    private String thumb;
    /**
     * The primary text, which both getName and getPrimaryName return.
     */
    private String primary;
    /**
     * Row 1 holds a label, its value and the link for that value; rows 2 to 4 below follow the
     * same pattern.
     */
    private String label1;
    private String value1;
    private FieldImage image1;
    private String label2;
    private String value2;
    private FieldImage image2;
    private String label3;
    private String value3;
    private FieldImage image3;
    private String label4;
    private String value4;
    private FieldImage image4;
    /**
     * The media attached to the card, handed back by getMedia as the same list.
     */
    private List<CardMedia> attachments;

    /**
     * Starts with every field null, so a page with no setters called shows no rows, no photo and
     * no media.
     */
    public CardItem() {
    }

    public String getPhotoUrl() {
        return thumb;
    }

    public String getImageUrl() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getName() {
        return primary;
    }

    public String getPrimaryName() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public String getLabelFirst() {
        return label1;
    }

    public void setLabel1(String label1) {
        this.label1 = label1;
    }

    public String getValueFirst() {
        return value1;
    }

    public void setValue1(String value1) {
        this.value1 = value1;
    }

    /**
     * The link of row 1 comes as a FieldImage, which carries its type, shown text and target.
     */
    public FieldImage getLinkFirst() {
        return image1;
    }

    public void setImage1(FieldImage image1) {
        this.image1 = image1;
    }

    public String getLabelSecond() {
        return label2;
    }

    public void setLabel2(String label2) {
        this.label2 = label2;
    }

    public String getValueSecond() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public FieldImage getLinkSecond() {
        return image2;
    }

    public void setImage2(FieldImage image2) {
        this.image2 = image2;
    }

    public String getLabelThird() {
        return label3;
    }

    public void setLabel3(String label3) {
        this.label3 = label3;
    }

    public String getValueThird() {
        return value3;
    }

    public void setValue3(String value3) {
        this.value3 = value3;
    }

    public FieldImage getLinkThird() {
        return image3;
    }

    public void setImage3(FieldImage image3) {
        this.image3 = image3;
    }

    public String getLabelFourth() {
        return label4;
    }

    public void setLabel4(String label4) {
        this.label4 = label4;
    }

    public String getValueFourth() {
        return value4;
    }

    public void setValue4(String value4) {
        this.value4 = value4;
    }

    public FieldImage getLinkFourth() {
        return image4;
    }

    public void setImage4(FieldImage image4) {
        this.image4 = image4;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show in this item.
     */
    public List<CardMedia> getMedia() {
        return attachments;
    }

    public void setAttachments(List<CardMedia> attachments) {
        this.attachments = attachments;
    }
}
