/*
 * Runs the app once the way a launcher would and reports its first screen. The launcher activity
 * is found through the package manager and started under Robolectric. The EULA dialog (if
 * showing), the trigger list and the status image name are printed. The window, with the dialog
 * drawn over it, is then saved as a PNG. NATIVE graphics mode makes the drawing produce real
 * pixels.
 */
package com.misabex.antitheft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launches the app as Android's launcher does, with Robolectric as the host, prints what
 * the screen shows and saves its picture as target/main-screen.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The launch intent names the activity the manifest marks as launcher, so no main class is
		// written into the test.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcherActivity =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(launcherActivity, launch).setup().get();

		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		if (eula != null && eula.isShowing()) {
			System.out.println("Dialog: " + shadowOf(eula).getTitle() + "\n" + shadowOf(eula).getMessage());
		}
		ListAdapter triggers = ((ListView) main.findViewById(R.id.lvActiveTrigger)).getAdapter();
		for (int i = 0; i < triggers.getCount(); i++) {
			System.out.println("Trigger list: " + triggers.getItem(i));
		}
		ImageView status = (ImageView) main.findViewById(R.id.ivProtectionStatus);
		System.out.println("Status image: "
				+ main.getResources().getResourceEntryName(shadowOf(status.getDrawable()).getCreatedFromResId()));

		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which setup() has already produced.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		screen.draw(canvas);
		// The dialog lives in its own window, so it is drawn separately and centred by moving the
		// canvas by half the size difference on each axis.
		if (eula != null && eula.isShowing()) {
			View dialog = eula.getWindow().getDecorView();
			canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
			dialog.draw(canvas);
		}
		// The path is relative to the working directory, so the target directory must already
		// exist, as it does in a Maven build; try-with-resources closes the stream even if
		// compress throws.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved: target/main-screen.png");
	}
}
