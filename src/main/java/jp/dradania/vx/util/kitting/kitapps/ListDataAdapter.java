/*
 * Binds ListData rows to the listdata layout and turns each checkbox toggle into a PackageManager
 * call that disables or restores the row's package. getView reuses recycled row views through a
 * ViewHolder kept as the view's tag, binds a fresh listener for the current item, then pushes the
 * item's state into the views. The item's check flag changes only after the system call succeeds,
 * so it follows the package's real state. Locked items never trigger a call.
 */
package jp.dradania.vx.util.kitting.kitapps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
*  List<ListData>のadapter
*/
public class ListDataAdapter extends ArrayAdapter<ListData> {

    private LayoutInflater layoutInflater_;
    /**
     * Static, so every adapter instance shares it once setPackageManager runs; while it is null, a
     * toggle changes only the checkbox, not the item or the package.
     */
    private static PackageManager mPM = null;

    /**
    * <p>
    * コンストラクタ
    * </p>
    * @param context
    * @param textViewResourceId
    * @param objects
    */
    public ListDataAdapter(Context context, int textViewResourceId, List<ListData> objects) {
        super(context, textViewResourceId, objects);
        layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
    }

    /**
    * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
    */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        //convertViewは使い回しされている可能性があるのでnullの時だけ新しく作る
        if (null == convertView) {
            convertView = layoutInflater_.inflate(R.layout.listdata, null);

            // viewHolderで個々のViewを保持
            viewHolder              = new ViewHolder();
            viewHolder.imageView    = (ImageView)convertView.findViewById(R.id.image);
            viewHolder.textView     = (TextView)convertView.findViewById(R.id.text);
            viewHolder.subTextView  = (TextView)convertView.findViewById(R.id.subText);
            viewHolder.chkView      = (CheckBox)convertView.findViewById(R.id.checkBox);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // 表示すべきデータの取得
        final ListData item = getItem(position);

        // チェック変更時の制御
        viewHolder.chkView.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton btnView, boolean isChecked) {
                        // Skips toggles where the item already holds the new state, such as the
                        // programmatic resets on bind or after a failure, and ignores locked
                        // items.
                        if ((item.getChecked() != isChecked) && (item.getCheckedDisabled() == false)) {
                            // 現在のチェック値とユーザー選択値が異なる
                            if (mPM != null) {
                                String packageName = item.getSubText();
                                try {
                                    // Ticking disables the package; unticking sets the default
                                    // state, which returns it to what its manifest declares rather
                                    // than forcing it enabled. DONT_KILL_APP keeps a running
                                    // process alive.
                                    if (isChecked) {
                                        // 選択の場合、disabledにする
                                        mPM.setApplicationEnabledSetting(
                                                packageName,
                                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                                PackageManager.DONT_KILL_APP);
                                    }
                                    else {
                                        // 選択解除の場合、enabledにする
                                        mPM.setApplicationEnabledSetting(
                                                packageName,
                                                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                                                PackageManager.DONT_KILL_APP);
                                    }
                                }
                                catch (Exception e) {
                                        e.printStackTrace();
                                    Toast.makeText(btnView.getContext(), R.string.msg_app_enableset_failed, Toast.LENGTH_SHORT).show();
                                    // When the change fails, the item keeps its previous check
                                    // state, and the checkbox is set back to it.
                                    btnView.setChecked(item.getChecked());
                                    return;
                                }
                                // 設定の変更に成功したので、リスト表示状態を変更する
                                item.setCheck(isChecked);
                            }
                        }
                    }
                }
            );

        viewHolder.imageView.setImageDrawable(item.getImage());
        viewHolder.textView.setText(item.getText());
        viewHolder.subTextView.setText(item.getSubText());
        viewHolder.chkView.setChecked(item.getChecked());
        // Locked rows still show their state but the user cannot toggle them.
        viewHolder.chkView.setEnabled(!item.getCheckedDisabled());
        viewHolder.chkDisabled = item.getCheckedDisabled();
        return convertView;
    }


    /**
     * PackageManagerをセットする
     * @param pm
     */
    public void setPackageManager(PackageManager pm) {
        mPM = pm;
    }
}
