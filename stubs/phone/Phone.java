package phone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlafen.ezplayer.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as a phone does, under Robolectric. Fills the media library from
 * stubs/phone/songs.tsv (or the file named by -Dsongs=...), launches the manifest's launcher
 * activity, runs the PlayerService it asked for, prints the labels on the screen and writes
 * target/screen.png. Run with: mvn -q test -Dtest=Phone
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MediaLibrary.install();
		String songs = System.getProperty("songs", "stubs/phone/songs.tsv");
		MediaLibrary.load(app, songs);
		System.out.println("media library: " + songs);
		Decoder.install(app);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		// Robolectric records startService and runs nothing: this is the host's part.
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(PlayerService.class, service).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();

		View window = screen.getWindow().getDecorView();
		printLabels(window);
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream(new File("target", "screen.png"));
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/screen.png");
	}

	private static void printLabels(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printLabels(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
