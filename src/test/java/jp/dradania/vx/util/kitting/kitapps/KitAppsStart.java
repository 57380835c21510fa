/*
 * Installs the apps listed in stubs/installed_apps.csv into Robolectric's PackageManager, launches
 * this app through its launcher intent and saves a rendered screenshot to
 * target/kitapps-screen.png. install is also called from KitAppsActivityTest's @Before, so both
 * build packages the same way.
 */
package jp.dradania.vx.util.kitting.kitapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: does the host's part of a device. It installs the stand-in device's apps
 * (stubs/installed_apps.csv), starts the app from its launcher entry as Android does and saves
 * the screen as target/kitapps-screen.png. Run it with: mvn -B test -Dtest=KitAppsStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KitAppsStart {

    /** Installs one app, signed with the given key (hex), on the stand-in device. */
    static void install(PackageManager pm, String packageName, String label, String key,
            String versionName, long versionCode) {
        // Builds the PackageInfo by hand. The key must be hex text for Signature(String).
        // nonLocalizedLabel is the label the list and CSV show, and setLongVersionCode supplies
        // the version code.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.setLongVersionCode(versionCode);
        info.signatures = new Signature[] { new Signature(key) };
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
    }

    @Test
    public void start() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Each non-comment line holds package, label, version name, version code, signing key and
        // disabled flag, in that order. Because of the plain comma split, labels cannot contain
        // commas, and a line with fewer than six fields or a non-numeric code throws and fails the
        // run.
        for (String line : Files.readAllLines(Paths.get("stubs/installed_apps.csv"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",");
            install(pm, f[0], f[1], f[4], f[2], Long.parseLong(f[3]));
            // parseBoolean is true only for "true" in any letter case; any other text leaves the
            // app enabled.
            if (Boolean.parseBoolean(f[5])) {
                pm.setApplicationEnabledSetting(f[0], PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
            }
        }

        // Takes the main activity from the launcher intent rather than naming it, so the
        // screenshot shows whatever activity Android would open.
        Intent launch = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> main =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Idles the main looper so work posted during startup is drawn before the capture.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; the NATIVE graphics mode on the class is what makes
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/kitapps-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getPath());
    }
}
