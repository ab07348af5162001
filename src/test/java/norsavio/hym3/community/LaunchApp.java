/*
 * Plays one app start in Robolectric. The launcher activity is built from the package's launch
 * intent, and the intro dialog and the login screen are reported. When the hym.login property is
 * set, the login button is pressed and then either the next screen or the answering dialog is
 * reported. Each report lays a view tree out at 1080 by 1920, prints its visible texts and hints
 * depth first, and writes a PNG of it. StandIn.until drives the main looper between steps, so each
 * wait fails after 20 seconds.
 */
package norsavio.hym3.community;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import norsavio.hym3.community.dialog.CustomDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher against the stand-in server, as a user would, prints what each screen
 * shows and saves screenshots under target/screens. With -Dhym.login=id:pw it also logs in.
 * Run: mvn test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false [-Dhym.login=doctor01:pass1234]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void run() throws Exception {
        // The activity the launcher would open, found through the package manager rather than
        // named here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Granted before the activity is built, so anything checked during setup already sees the
        // permission as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // setup() takes the activity through create, start, resume and visible before it is
        // reported.
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        report("launcher", main);
        // The first dialog shown after launch is the intro; the wait fails if none appears.
        StandIn.until("intro", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        report("dialog", dialog.getWindow().getDecorView());
        dialog.dismiss();
        // The started intent is only taken from the queue and never launched, so the same activity
        // goes on to show the login screen.
        StandIn.until("overlay settings", () -> shadowOf(main).getNextStartedActivity() != null); // left unanswered
        report("login", main);

        String login = System.getProperty("hym.login");
        // The value is split at each colon: the part before the first one is the id, the part
        // after it the password.
        if (login != null) {
            ((EditText) main.findViewById(R.id.edtId)).setText(login.split(":")[0]);
            ((EditText) main.findViewById(R.id.edtPw)).setText(login.split(":")[1]);
            main.findViewById(R.id.btnLogin).performClick();
            // A one-element array, so the lambda can store the intent it takes from the queue.
            Intent[] next = new Intent[1];
            // Either outcome ends the wait: another activity started, or a CustomDialog other than
            // the intro dialog now on top.
            StandIn.until("next screen", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                    || (ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof CustomDialog));
            // No started activity means the login was answered with a dialog, and that dialog is
            // the last report.
            if (next[0] == null) {
                report("login answer", ShadowDialog.getLatestDialog().getWindow().getDecorView());
                return;
            }
            // Built by hand, since Robolectric only records the started intent.
            Activity contents = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0])
                    .setup().get();
            report("main screen", contents);
        }
    }

    static void report(String name, Activity activity) throws Exception {
        report(name, activity.getWindow().getDecorView());
    }

    static void report(String name, View root) throws Exception {
        // The width is fixed at 1080. A root with no parent may take up to 1920 in height; one
        // with a parent is given exactly 1920.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, root.getParent() == null ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("[" + name + "]" + text);
        // Bitmap.createBitmap rejects a zero width or height, so an empty root still gets a 1 by 1
        // image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Spaces become underscores: "main screen" is saved as target/screens/main_screen.png, and
        // a later report with the same name overwrites it.
        File file = new File("target/screens/" + name.replace(' ', '_') + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file.getAbsolutePath());
    }

    static void collect(View view, StringBuilder out) {
        // INVISIBLE and GONE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // A TextView with text adds " | text". An empty one with a hint adds " | (hint)", so empty
        // EditTexts still show what they ask for.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(" | ").append(((TextView) view).getText());
        else if (view instanceof TextView && ((TextView) view).getHint() != null) out.append(" | (").append(((TextView) view).getHint()).append(")");
        if (view instanceof ViewGroup) {
            // Children are visited in index order, depth first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
