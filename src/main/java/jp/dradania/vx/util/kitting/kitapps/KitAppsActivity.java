/*
 * Lists every installed application except this one, each with a checkbox that is ticked when the
 * package is disabled, and lets the adapter disable or re-enable packages as boxes are toggled.
 * onCreate builds the ListData rows from PackageManager and sorts them by the shared mSort
 * setting. It then uses disableCheckBox to lock rows for launcher, platform-signed and
 * device-admin packages, and hands the same list to ListDataAdapter. The options menu re-sorts
 * that list in place, exports it as a CSV file to external storage, or shows help and device
 * information dialogs. The back key asks whether to uninstall this app, exit, or stay.
 */
package jp.dradania.vx.util.kitting.kitapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class KitAppsActivity extends Activity {
    private static final String TAG = "KitAppsActivity";
    //------------------
    // プライベート定数
    //------------------
    /** ソート種別定数 アプリ名 */
    private static final int SORT_TYPE_APPLICATIONNAME  = 0;

    /** ソート種別定数 パッケージ名 */
    private static final int SORT_TYPE_PACKAGENAME      = 1;

    /** メニューID リスト出力 */
    private static final int MENUID_OUTPUT_FILE      = Menu.FIRST;

    /** メニューID ソート */
    private static final int MENUID_SORT             = Menu.FIRST + 1;

    /** メニューID ヘルプ */
    private static final int MENUID_HELP             = Menu.FIRST + 2;

    /** メニューID 情報 */
    private static final int MENUID_INFORMATION      = Menu.FIRST + 3;


    /**
     * Rows shown by the list; the adapter is given this same list object, so sorting or editing it
     * changes what is displayed once the views are redrawn.
     */
    private List<ListData> mApps;

    private ListView mListApps;

    /**
     * Obtained in onCreate and reused by sorting, export and disableCheckBox; it is also passed to
     * the adapter, which needs it to change enabled states.
     */
    private PackageManager mPM;


    //------------------
    // プライベート変数
    //------------------
    /** ソート種別 */
    private static Integer mSort = SORT_TYPE_APPLICATIONNAME;


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mApps = new ArrayList<ListData>();
        List<ApplicationInfo> appInfo = null;

        mListApps = (ListView)findViewById(R.id.listApps);

        // インストール済みのアプリケーション一覧(ApplicationInfo)を取得
        mPM = getPackageManager();
        try {
            // アプリ一覧取得
            appInfo = mPM.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(KitAppsActivity.this, R.string.msg_getapp_failed, Toast.LENGTH_SHORT).show();
            // finish alone does not stop this method; the return keeps the null list from reaching
            // Collections.sort.
            finish();
            return;
        }
        // ソート種別に従ってソート
        Collections.sort(appInfo, new Comparator<ApplicationInfo>(){
            @Override
            public int compare(ApplicationInfo app1, ApplicationInfo app2){
                // mSort is read at sort time, so the first order shown follows whatever order was
                // last picked in sortList.
                if (mSort == SORT_TYPE_PACKAGENAME) {
                    return app1.packageName.compareToIgnoreCase(app2.packageName);
                }
                else {
                    // Labels are compared ignoring case, so "calendar" sorts before "Camera"
                    // because 'l' comes before 'm'.
                    return  app1.loadLabel(mPM).toString().compareToIgnoreCase(app2.loadLabel(mPM).toString());
                }
            }
        });

        for (ApplicationInfo info : appInfo) {
            // Leaves this app out of its own list so it cannot be disabled from here.
            if (info.packageName.equals(getPackageName()) == false) {
                ListData item = new ListData();
                item.setText(info.loadLabel(mPM).toString());
                item.setSubText(info.packageName);
                // If the icon cannot be loaded the row is still added, with no image.
                try {
                    Drawable icon = info.loadIcon(mPM);
                    item.setImage(icon);
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }
                int state = mPM.getApplicationEnabledSetting(info.packageName);
                // Only the explicit DISABLED state ticks the box; default, enabled and other
                // disabled states such as user-disabled show unticked.
                if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    item.setCheck(true);
                }
                mApps.add(item);
            }
        }
        // Must run after mApps is filled and before the adapter draws rows, so locked rows are
        // already flagged when first shown.
        disableCheckBox();
        ListDataAdapter listdata = new ListDataAdapter(
                this,
                android.R.layout.simple_list_item_multiple_choice,
                mApps
        );
        mListApps.setAdapter(listdata);
        mListApps.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The adapter's checkbox listener changes no package until a PackageManager is set, so
        // this call is what makes toggling take effect.
        listdata.setPackageManager(mPM);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);

        // リスト出力
        menu.add(Menu.NONE, MENUID_OUTPUT_FILE, Menu.NONE, R.string.btn_output_file)
            .setIcon(android.R.drawable.ic_menu_save)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // ソート
        if (mSort == SORT_TYPE_PACKAGENAME) {
            menu.add(Menu.NONE, MENUID_SORT, Menu.NONE, R.string.btn_sort)
                .setIcon(android.R.drawable.ic_menu_sort_by_size)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else {
            menu.add(Menu.NONE, MENUID_SORT, Menu.NONE, R.string.btn_sort)
                .setIcon(android.R.drawable.ic_menu_sort_alphabetically)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // ヘルプ
        menu.add(Menu.NONE, MENUID_HELP, Menu.NONE, R.string.btn_help)
            .setIcon(android.R.drawable.ic_menu_help)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // 情報
        menu.add(Menu.NONE, MENUID_INFORMATION, Menu.NONE, R.string.btn_information)
            .setIcon(android.R.drawable.ic_menu_info_details)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        // Each of the four menu ids goes to one helper; true is returned for any item, handled or
        // not.
        switch (item.getItemId()) {
            case MENUID_OUTPUT_FILE:
                outputFile();
                break;

            case MENUID_SORT:
                sortList(item);
                break;

            case MENUID_HELP:
                showDlgHelp();
                break;

            case MENUID_INFORMATION:
                showDlgInformation();
                break;

        }
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        switch (keyCode) {
            // Back never closes the activity directly; it opens a three-button dialog and the key
            // is consumed.
            case KeyEvent.KEYCODE_BACK:    // 戻るキー
                AlertDialog.Builder activityExit = new AlertDialog.Builder(this);
                activityExit.setTitle(R.string.app_name)
                    .setMessage(R.string.msg_exit_app)
                    .setIcon(android.R.drawable.ic_menu_more)
                    .setPositiveButton(R.string.btn_uninstall,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        // The name comes from this class's Java package rather
                                        // than getPackageName(), and becomes a package: URI for
                                        // the system uninstall screen.
                                        String packageName = getClass()
                                            .getPackage().getName();
                                        Uri uri = Uri.fromParts("package", packageName, null);
                                        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                                        startActivity(intent);
                                    }
                                    catch (Exception e) {
                                        // A failure, such as no activity handling ACTION_DELETE,
                                        // is only logged and the dialog closes.
                                        Log.i(TAG, "[KitAppsActivity::onKeyDown] "
                                                + e.toString());
                                    }
                                }
                            })
                    .setNeutralButton(R.string.btn_exit,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            })
                    .setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    //NOP
                                }
                            });
                activityExit.show();
                break;

            default:
                // Every other key keeps its default handling.
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }


    // -----------------------------------------------------------------------------------
    /**
     * ヘルプ表示
     */
    private void showDlgHelp() {
        AlertDialog.Builder helpDlg = new AlertDialog.Builder(this);

        String helpTxt = getString(R.string.dlg_msg_help);
        // 出力先ファイルのパスを付加する
        final File outDir = Environment.getExternalStorageDirectory();
        final String fileName = getString(R.string.output_file_name);
        // Appends the same directory and file name that outputFile writes to, so the help text
        // ends with a space and the export's full path.
        helpTxt += " " + outDir.getPath() + "/" + fileName;

        TextView infoView = new TextView(this);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        infoView.setPadding(20, 10, 20, 10);
        infoView.setLineSpacing(1.0f, 1.0f);
        infoView.setText(helpTxt);

        helpDlg
            .setTitle(R.string.dlg_title_help)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(infoView)
            .setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                        }
                    });
        helpDlg.show();

    }


    // -----------------------------------------------------------------------------------
    /**
     * バージョン表示
     */
    private void showDlgInformation() {
        AlertDialog.Builder infoDlg = new AlertDialog.Builder(this);

        // Builds four lines, each a label string followed directly by its value with no separator
        // added between them.
        String infoTxt = String.format(
                "%s%s\n%s%s\n%s%s\n%s%s",
                getString(R.string.name_information_model),         Build.MODEL,
                getString(R.string.name_information_android),       Build.VERSION.RELEASE,
                getString(R.string.name_information_manufacture),   Build.MANUFACTURER,
                getString(R.string.name_information_buildver),      Build.DISPLAY
                );

        TextView infoView = new TextView(this);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
        infoView.setPadding(20, 10, 20, 10);
        infoView.setLineSpacing(1.1f, 1.1f);
        infoView.setText(infoTxt);

        infoDlg
            .setTitle(R.string.dlg_title_information)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(infoView)
            .setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                        }
                    });
        infoDlg.show();
    }


    // -----------------------------------------------------------------------------------
    /**
     * 昇順ソート
     */
    private void sortList(MenuItem item) {
        // ソート
        if (mSort == SORT_TYPE_APPLICATIONNAME) {
            mSort = SORT_TYPE_PACKAGENAME;
            item.setIcon(android.R.drawable.ic_menu_sort_by_size);
        }
        else {
            mSort = SORT_TYPE_APPLICATIONNAME;
            item.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
        }

        // リストをソートする
        Collections.sort(mApps, new Comparator<ListData>(){
            @Override
            public int compare(ListData dat1, ListData dat2){
                if (mSort == SORT_TYPE_PACKAGENAME) {
                    return dat1.getSubText().compareToIgnoreCase(dat2.getSubText());
                }
                else {
                    return  dat1.getText().compareToIgnoreCase(dat2.getText());
                }
            }
        });
        // The adapter holds the same mApps object, so redrawing the visible rows is enough to show
        // the new order.
        mListApps.invalidateViews();
    }


    // -----------------------------------------------------------------------------------
    /**
     * リストファイル出力
     * @return Boolean true : 成功, false : 失敗
     */
    private Boolean outputFile() {
        File outDir = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        String logStr = "";

        // 出力先ファイル
        outDir = Environment.getExternalStorageDirectory();
        String fileName = getString(R.string.output_file_name);
        File outFile = null;
        try {
            outFile = new File(outDir, fileName);
            // false truncates, so each export replaces the previous file instead of appending to
            // it.
            fos = new FileOutputStream(outFile, false);
            osw = new OutputStreamWriter(fos, "UTF-8");
        }
        catch (Exception e) {
            // Failing to open the file or create the UTF-8 writer ends the export before anything
            // is written.
            e.printStackTrace();
            Toast.makeText(KitAppsActivity.this, R.string.msg_output_failed, Toast.LENGTH_SHORT).show();
            return false;
        }

        // BOMを付加
        try {
            // The three bytes are the UTF-8 byte order mark, written straight to fos before osw
            // has buffered any text so they come first; a failure here is only logged and the
            // export goes on.
            fos.write(0xEF);
            fos.write(0xBB);
            fos.write(0xBF);
            fos.flush();
          } catch (IOException e) {
                  e.printStackTrace();
        }

        // 書き込み
        logStr = getString(R.string.output_file_column_01) + "," + getString(R.string.output_file_column_02) + ","
            + getString(R.string.output_file_column_03) + "," + getString(R.string.output_file_column_04) + ","
            + getString(R.string.output_file_column_05) + "\n";
        // The header holds five column titles, one for each field of the data rows written below.
        try {
            osw.write(logStr);
          } catch (IOException e) {
                  e.printStackTrace();
              Toast.makeText(KitAppsActivity.this, R.string.msg_output_failed, Toast.LENGTH_SHORT).show();
              // fos is closed directly, so the file is released even if osw cannot write its buffer.
              try {
                  fos.close();
              }
              catch (IOException e1) {
                  e1.printStackTrace();
              }
              return false;
        }

        PackageInfo pi = null;
        int idx = 0;

        // Rows are written in the list's current order, so the file follows whichever sort is
        // active.
        Iterator<ListData> iter = mApps.iterator();
        while (iter.hasNext()) {
            ListData data = iter.next();
            try {
                // A package that can no longer be found shows a failure toast but still gets a
                // row, with empty version columns.
                pi = mPM.getPackageInfo(data.getSubText(), PackageManager.GET_META_DATA);
            }
            catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                Toast.makeText(KitAppsActivity.this, R.string.msg_output_failed, Toast.LENGTH_SHORT).show();
                pi = null;
            }
            if (pi != null) {
                // idx advances for every row, so numbering has no gaps. The label is quoted, with
                // its own quotes doubled, so a comma in it stays in one field. Example:
                // 3,"Foo",com.example.foo,"1.2","12".
                logStr = String.format("%d,\"%s\",%s,\"%s\",\"%d\"\n",
                        ++idx,             // Seq #
                        data.getText().replace("\"", "\"\""),
                        data.getSubText(),
                        pi.versionName,
                        pi.versionCode
                        );
            }
            else {
                // Same layout with empty version fields, e.g. 4,"Bar",com.example.bar,"","".
                logStr = String.format("%d,\"%s\",%s,\"\",\"\"\n",
                        ++idx,             // Seq #
                        data.getText().replace("\"", "\"\""),
                        data.getSubText()
                        );
            }
            try {
                osw.write(logStr);
            }
            catch (IOException e) {
                    // A failed row write stops the export and closes fos, leaving the rows written
                    // so far in the file; unlike the header case, no toast is shown.
                    e.printStackTrace();
                try {
                    fos.close();
                }
                catch (IOException e1) {
                    e1.printStackTrace();
                }
                return false;
            }
        }
        try {
            // Closing osw also closes the underlying fos, so fos is closed by hand only when this
            // fails.
            osw.flush();
            osw.close();
            Toast.makeText(KitAppsActivity.this, R.string.msg_output_applist, Toast.LENGTH_LONG).show();
        }
        catch (IOException e) {
                e.printStackTrace();
            Toast.makeText(KitAppsActivity.this, R.string.msg_output_failed, Toast.LENGTH_LONG).show();
            try {
                fos.close();
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // Reached after a flush or close failure as well, so true here only means every row was
        // handed to the writer.
        return true;
    }

    // ------------------------------------------------------------------------------------------------------
    /**
     * アンチェック不可のCheckBoxを設定する
     */
    private void disableCheckBox() {
        PackageInfo sysPI = null;
        try {
            // The android package's signatures stand for the platform signature; if they cannot be
            // read, the method returns and no row is locked.
            sysPI = mPM.getPackageInfo("android", PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (sysPI == null || sysPI.signatures == null) {
            return;
        }

        DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);

        Method method = null;
        try {
            // packageHasActiveAdmins is looked up by reflection; if it does not exist, the method
            // returns before the loop, so launcher and platform-signed rows are not locked either.
            method= dpm.getClass().getMethod("packageHasActiveAdmins", String.class);
        }
        catch (java.lang.NoSuchMethodException e){
            e.printStackTrace();
            return;
        }
        PackageInfo appPI;

        // One home intent is reused; setPackage narrows it to each package in turn, and any
        // matching activity means that package can act as a home screen.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        for (int i=0; i<mApps.size(); i++) {
            ListData item = mApps.get(i);
            intent.setPackage(item.getSubText());
            List<ResolveInfo> homes = mPM.queryIntentActivities(intent, 0);
            try {
                appPI = mPM.getPackageInfo(item.getSubText(), PackageManager.GET_SIGNATURES);
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A package that has vanished since onCreate is skipped and stays toggleable.
                continue;
            }
            // Only the first signature of each package is compared with the platform's first
            // signature.
            if ((homes != null && homes.size() > 0) || sysPI.signatures[0].equals(appPI.signatures[0])) {
                //ランチャー または システムアプリの場合
                item.setCheckDisabled(true);
            }
            // ADMINアプリの場合
            Object ret = null;
            try {
                // Any reflection failure is logged and leaves ret null, so the admin check then
                // adds no lock.
                ret = method.invoke(dpm, item.getSubText());
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // The boxed result is read through its string form, so only a true result locks the
            // row.
            if (ret != null && Boolean.parseBoolean(ret.toString())) {
                item.setCheckDisabled(true);
            }
            mApps.set(i, item);
        }
    }
}
