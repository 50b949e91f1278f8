/*
 * Runs the app end to end under Robolectric as a manual start that asserts nothing. It opens the
 * home screen from the launch intent and follows the Settings button into PreferenceActivity. It
 * then creates the wallpaper engine, sizes its surface to 480x800 and makes it visible. After
 * three seconds of main-looper time, it saves both screens through save and prints which effect
 * the engine built and the current image index.
 */
package com.evvemex.lift.lwp.wonder.beauty;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import com.evvemex.lift.lwp.wonder.beauty.transition.PanelSlide;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: mvn -q test -Dtest=Launch. Opens the home screen as the launcher does,
 * the settings screen from its Settings button, and runs the live wallpaper at 480x800. The two
 * screens land as PNGs in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity home = Robolectric.buildActivity(LiveWallpaperMain.class, launcher).setup().get();
		// Drains posted work so the view tree is measured and laid out before it is drawn into a
		// bitmap.
		shadowOf(getMainLooper()).idle();
		save(home, "home.png");

		home.findViewById(R.id.btn_settings).performClick();
		// The intent comes from the click itself, so the settings screen opens with the extras
		// that home passes.
		Intent toSettings = shadowOf(home).getNextStartedActivity();
		Activity settings = Robolectric.buildActivity(PreferenceActivity.class, toSettings).setup().get();

		LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		// Create, size and show are called in the order the system uses, so the engine starts as
		// it would on a device.
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);
		// Three seconds of looper time lets the engine's posted frames run.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		save(settings, "settings.png");

		for (Field field : engine.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			// A non-null field whose type belongs to the transition package is taken to be the
			// built effect.
			if (field.getType().getPackage() == PanelSlide.class.getPackage() && field.get(engine) != null) {
				System.out.println("engine built " + field.get(engine).getClass().getSimpleName()
						+ ", image index " + LiveWallpaperService.imageIndex);
			}
		}
	}

	private static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Needs a window that has been laid out, because createBitmap rejects a width or height of
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written: " + new File(dir, name).getAbsolutePath());
	}
}
