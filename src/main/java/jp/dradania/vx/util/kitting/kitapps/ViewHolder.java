/*
 * Caches a row's child views, stored as the row's tag so recycled rows skip view lookups.
 */
package jp.dradania.vx.util.kitting.kitapps;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

 /** ビュー保持用 */
public class ViewHolder {
    ImageView   imageView;
    TextView    textView;
    TextView    subTextView;
    CheckBox    chkView;
    Boolean     chkDisabled;
}
