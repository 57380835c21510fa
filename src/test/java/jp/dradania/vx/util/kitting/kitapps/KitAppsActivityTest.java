/*
 * Drives KitAppsActivity under Robolectric against five installed packages, checking the listing,
 * toggling, CSV output, sort, dialogs and back-key choices. installApps runs before every test and
 * fills the PackageManager through KitAppsStart.install, so each test starts from the same apps:
 * two signed with PLATFORM_KEY, one registered as home launcher and one already disabled. Tests
 * call start() to launch the activity, read the drawn ListView through row, checkBox and rows, and
 * act through click or press. Both of those idle the main looper, so posted toasts, dialogs and
 * list updates are in place before the assertions.
 */
package jp.dradania.vx.util.kitting.kitapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class KitAppsActivityTest {

    /**
     * Shared by "android" and "com.android.settings"; an app carrying the same signature as the
     * "android" package gets a disabled checkbox, which is why Android System and Settings come
     * out locked in the listing test.
     */
    private static final String PLATFORM_KEY = "a1a1a1a1";
    /** The rows in app-name order, ignoring case. */
    private static final String NAME_ORDER = "Android System/android browser/com.zeta.browser "
            + "Home/com.example.home Settings/com.android.settings Zip/com.example.zip";
    /**
     * Robolectric's application PackageManager, fetched again before every test; tests change it
     * directly (removing packages) and read enabled settings from it to see what the activity did.
     */
    private PackageManager pm;

    @Before
    public void installApps() {
        pm = RuntimeEnvironment.getApplication().getPackageManager();
        KitAppsStart.install(pm, "android", "Android System", PLATFORM_KEY, "15", 35);
        KitAppsStart.install(pm, "com.android.settings", "Settings", PLATFORM_KEY, "15", 35);
        KitAppsStart.install(pm, "com.example.home", "Home", "b2b2b2b2", "2.0", 20);
        KitAppsStart.install(pm, "com.zeta.browser", "browser", "c3c3c3c3", "1.5", 15);
        KitAppsStart.install(pm, "com.example.zip", "Zip", "d4d4d4d4", "0.9", 9);
        // Disabled before the activity starts, so Zip's row begins checked, the last entry of the
        // checked array.
        pm.setApplicationEnabledSetting("com.example.zip", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // Registers Home as the answer to the HOME intent; the activity treats that launcher
        // package as locked, the third entry of the locked array in name order.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage("com.example.home");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.home";
        launcher.activityInfo.name = "com.example.home.Launcher";
        shadowOf(pm).addResolveInfoForIntent(home, launcher);
    }

    /**
     * Launches with the app's own launcher intent, as the device would; setup() takes the activity
     * through create, start, resume and visible, so the ListView has laid-out child rows for
     * getChildAt.
     */
    private KitAppsActivity start() {
        Intent launch = pm.getLaunchIntentForPackage("jp.dradania.vx.util.kitting.kitapps");
        return Robolectric.buildActivity(KitAppsActivity.class, launch).setup().get();
    }

    /**
     * getChildAt counts drawn children, not adapter positions; the two match only while the list
     * is unscrolled, as it is in these tests.
     */
    private static View row(KitAppsActivity activity, int position) {
        return ((ListView) activity.findViewById(R.id.listApps)).getChildAt(position);
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static CheckBox checkBox(KitAppsActivity activity, int position) {
        return row(activity, position).findViewById(R.id.checkBox);
    }

    /** Names, then package names, of the rows as drawn. */
    private static String rows(KitAppsActivity activity) {
        ListView list = activity.findViewById(R.id.listApps);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(rowText(list.getChildAt(i), R.id.text)).append('/')
                 .append(rowText(list.getChildAt(i), R.id.subText)).append(' ');
        }
        // trim drops the trailing space, leaving "name/package" pairs separated by single spaces,
        // the format of NAME_ORDER.
        return names.toString().trim();
    }

    /**
     * Runs the options-menu item by id, then idles the main looper so toasts, dialogs and list
     * refreshes posted by the handler are finished before the caller asserts.
     */
    private static void click(KitAppsActivity activity, int menuId) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(menuId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Start and list

    @Test
    public void listsOtherAppsByNameWithDisabledCheckedAndLauncherAndPlatformLocked() {
        KitAppsActivity activity = start();

        // Five rows, not six: the activity leaves its own package out of the list.
        assertEquals(NAME_ORDER, rows(activity));
        assertNotNull(((android.widget.ImageView) row(activity, 0).findViewById(R.id.image)).getDrawable());
        boolean[] checked = new boolean[5];
        boolean[] locked = new boolean[5];
        for (int i = 0; i < 5; i++) {
            checked[i] = checkBox(activity, i).isChecked();
            locked[i] = !checkBox(activity, i).isEnabled();
        }
        // Only Zip, disabled in installApps, starts checked. Android System and Settings are
        // locked by platform signature and Home as launcher, while browser and Zip can be toggled.
        assertArrayEquals(new boolean[] { false, false, false, false, true }, checked);
        assertArrayEquals(new boolean[] { true, false, true, true, false }, locked);
    }

    @Test
    public void withoutPlatformPackageNoRowIsLocked() {
        // With "android" gone, the list shrinks to four rows and every checkbox is expected
        // enabled, Home's included.
        shadowOf(pm).removePackage("android");
        KitAppsActivity activity = start();

        for (int i = 0; i < 4; i++) {
            assertTrue(checkBox(activity, i).isEnabled());
        }
    }

    // Disable or re-enable an app

    @Test
    public void checkingDisablesAndUncheckingReturnsToDefault() {
        KitAppsActivity activity = start();

        // Row 1 is browser in name order. Checking disables the package, and unchecking sets
        // COMPONENT_ENABLED_STATE_DEFAULT rather than ENABLED, which leaves the app's manifest
        // state in force.
        checkBox(activity, 1).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getApplicationEnabledSetting("com.zeta.browser"));
        checkBox(activity, 1).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                pm.getApplicationEnabledSetting("com.zeta.browser"));
    }

    @Test
    public void lockedRowIgnoresToggle() {
        KitAppsActivity activity = start();

        // Row 3 is Settings, signed with the platform key; a click on its disabled checkbox leaves
        // the package at its default state.
        checkBox(activity, 3).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                pm.getApplicationEnabledSetting("com.android.settings"));
    }

    /** A device that refuses the change, as one does without the permission. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class RefusingPackageManager extends ShadowApplicationPackageManager {
        /**
         * Static so the test can switch refusal on after the activity has started; installApps'
         * own disable call on Zip runs while it is still false.
         */
        static boolean refuse;

        @Implementation
        @Override
        protected void setApplicationEnabledSetting(String packageName, int newState, int flags) {
            if (refuse) {
                throw new SecurityException("permission denied");
            }
            super.setApplicationEnabledSetting(packageName, newState, flags);
        }
    }

    @Test
    @Config(shadows = RefusingPackageManager.class)
    public void refusedChangeShowsToastAndKeepsRowState() {
        KitAppsActivity activity = start();
        RefusingPackageManager.refuse = true;

        // Row 4 is Zip, already disabled, so the click tries to re-enable it and meets the
        // SecurityException.
        checkBox(activity, 4).performClick();
        // Cleared right away, so no later call in this test is refused.
        RefusingPackageManager.refuse = false;
        assertEquals(activity.getString(R.string.msg_app_enableset_failed), ShadowToast.getTextOfLatestToast());
        ListView list = activity.findViewById(R.id.listApps);
        // The item stays checked: the activity does not flip its row model when the change throws.
        assertTrue(((ListData) list.getItemAtPosition(4)).getChecked());
    }

    // Output file

    private static String outputFile(KitAppsActivity activity) throws Exception {
        // Menu.FIRST is the output item; the file lands in the external storage root as
        // kitapps.csv and must start with the UTF-8 byte order mark, which is checked and stripped
        // here.
        click(activity, Menu.FIRST);
        assertEquals(activity.getString(R.string.msg_output_applist), ShadowToast.getTextOfLatestToast());
        byte[] bytes = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "kitapps.csv").toPath());
        assertArrayEquals(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, java.util.Arrays.copyOf(bytes, 3));
        return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
    }

    @Test
    public void outputFileWritesBomHeaderAndNumberedRows() throws Exception {
        KitAppsActivity activity = start();

        // Rows are numbered from 1 in the list's current name order; name, version name and
        // version code are double-quoted, package names are not, and every line ends with \n.
        assertEquals("No.,App name,Package name,Version name,Version code\n"
                + "1,\"Android System\",android,\"15\",\"35\"\n"
                + "2,\"browser\",com.zeta.browser,\"1.5\",\"15\"\n"
                + "3,\"Home\",com.example.home,\"2.0\",\"20\"\n"
                + "4,\"Settings\",com.android.settings,\"15\",\"35\"\n"
                + "5,\"Zip\",com.example.zip,\"0.9\",\"9\"\n", outputFile(activity));
    }

    @Test
    public void packageGoneBeforeOutputGetsEmptyVersionFields() throws Exception {
        KitAppsActivity activity = start();
        // Removed after the list is built but before output, so the row is still written while its
        // version data is looked up again and comes back empty.
        shadowOf(pm).removePackage("com.example.home");

        assertTrue(outputFile(activity).contains("\n3,\"Home\",com.example.home,\"\",\"\"\n4,"));
    }

    // Sort

    @Test
    public void sortFlipsBetweenPackageAndNameOrderWithItsIcon() {
        KitAppsActivity activity = start();
        // Menu.FIRST + 1 is the sort item; each click switches between package order and name
        // order.
        int sortId = Menu.FIRST + 1;

        click(activity, sortId);
        assertEquals("Android System/android Settings/com.android.settings Home/com.example.home "
                + "Zip/com.example.zip browser/com.zeta.browser", rows(activity));
        // Constant states are compared because two getDrawable calls return distinct objects;
        // equal states mean the same drawable resource.
        assertEquals(activity.getDrawable(android.R.drawable.ic_menu_sort_by_size).getConstantState(),
                shadowOf(activity).getOptionsMenu().findItem(sortId).getIcon().getConstantState());

        click(activity, sortId);
        assertEquals(NAME_ORDER, rows(activity));
        assertEquals(activity.getDrawable(android.R.drawable.ic_menu_sort_alphabetically).getConstantState(),
                shadowOf(activity).getOptionsMenu().findItem(sortId).getIcon().getConstantState());
    }

    // Help and information

    @Test
    public void helpShowsTextAndOutputFilePath() {
        KitAppsActivity activity = start();

        // Menu.FIRST + 2 opens help; the dialog body is a TextView joining the help text and the
        // full output path with one space.
        click(activity, Menu.FIRST + 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dlg_title_help), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.dlg_msg_help) + " "
                + Environment.getExternalStorageDirectory().getPath() + "/kitapps.csv",
                ((TextView) shadowOf(dialog).getView()).getText().toString());
        // The positive button just closes the dialog.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void informationShowsModelReleaseManufacturerAndBuild() {
        // Set before launch; the information text must repeat these values, followed by
        // Build.DISPLAY, which keeps Robolectric's value.
        ShadowBuild.setModel("KX-1");
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setManufacturer("Maker");
        KitAppsActivity activity = start();

        click(activity, Menu.FIRST + 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dlg_title_information), shadowOf(dialog).getTitle());
        assertEquals("Model: KX-1\nAndroid: 15\nManufacturer: Maker\nBuild: " + Build.DISPLAY,
                ((TextView) shadowOf(dialog).getView()).getText().toString());
    }

    // Back key

    private static AlertDialog back(KitAppsActivity activity) {
        // Only ACTION_DOWN is sent; the activity opens its exit dialog on it, with no key-up
        // needed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.msg_exit_app), shadowOf(dialog).getMessage());
        return dialog;
    }

    @Test
    public void backOffersUninstallExitAndCancel() {
        KitAppsActivity activity = start();

        // Negative cancels: nothing finishes and no activity is started.
        press(back(activity), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Positive asks the system to uninstall this app, sending ACTION_DELETE with a package:
        // URI for its own package.
        press(back(activity), AlertDialog.BUTTON_POSITIVE);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:jp.dradania.vx.util.kitting.kitapps", uninstall.getDataString());

        // Neutral exits by finishing the activity.
        press(back(activity), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }
}
