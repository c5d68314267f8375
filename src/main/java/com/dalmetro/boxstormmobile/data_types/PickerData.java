package com.dalmetro.boxstormmobile.data_types;

import java.io.Serializable;

/**
 * An entry of the picker's tree: its id, its parent's id, texts, icons and indent. The sub-text is set by the
 * picker and is not sent to the server.
 */
public abstract class PickerData implements Serializable {
    private transient String pickerDataSubText;
    private transient Integer pickerDataSubTextHighlightColor;

    public abstract Integer getPickerDataId();

    public abstract Integer getPickerDataParentId();

    public abstract String getPickerDataParentText();

    public abstract String getPickerDataParentAndSelfText();

    public abstract Integer getPickerDataImage();

    public abstract Integer getPickerDataHighlightColor();

    public abstract Integer getPickerDataExpandImage();

    public abstract String getPickerDataText();

    public abstract String getFullName();

    public abstract int getPickerDataIndentLevel();

    public String getPickerDataSubText() {
        return pickerDataSubText;
    }

    public void setPickerDataSubText(String pickerDataSubText) {
        this.pickerDataSubText = pickerDataSubText;
    }

    public Integer getPickerDataSubTextHighlightColor() {
        return pickerDataSubTextHighlightColor;
    }

    public void setPickerDataSubTextHighlightColor(Integer pickerDataSubTextHighlightColor) {
        this.pickerDataSubTextHighlightColor = pickerDataSubTextHighlightColor;
    }
}
