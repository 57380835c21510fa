/*
 * Holds one list row: the app label, package name and icon, whether the package is disabled (shown
 * as the check) and whether its checkbox is locked. Both flags start false.
 */
package jp.dradania.vx.util.kitting.kitapps;

import android.graphics.drawable.Drawable;

public class ListData {

    private Drawable mImage;
    private String mText;
    private String mSubText;
    private Boolean mCheck = false;
    private Boolean mCheckDisabled = false;


    public void setImage(Drawable image) {
        mImage = image;
    }

    public Drawable getImage() {
        return mImage;
    }


    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setSubText(String text) {
        mSubText = text;
    }

    public String getSubText() {
        return mSubText;
    }

    public void setCheck(Boolean checked) {
        mCheck = checked;
    }

    public Boolean getChecked() {
        return mCheck;
    }

    public void setCheckDisabled(Boolean disabled) {
        mCheckDisabled = disabled;
    }

    public Boolean getCheckedDisabled() {
        return mCheckDisabled;
    }

}
