/*
 * Starts the app under Robolectric against a local stub server and captures what its first screen
 * shows. start points the three service URL properties at the stub before launching, resolves the
 * launcher activity through the package manager, and drives it through setup. It then walks the
 * view tree to print texts and draws the window into a PNG. The stub server is stopped in a
 * finally block whether or not the launch succeeds.
 */
package com.pellerel.velodroidlib;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellerel.stubserver.StubWebServer;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on its host (Robolectric, standing in for the phone). Not a test: run it with
 * {@code mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}. It starts the stub
 * web server with the URL settings pointed at it, launches the manifest's MAIN/LAUNCHER activity,
 * prints the home screen's visible texts and saves the screen as target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void start() throws Exception {
    StubWebServer server = StubWebServer.start(0);
    // These properties are set before the activity is built, so anything it reads during setup
    // already sees the stub's address.
    System.setProperty(Constants.RWGPS_URL_PROPERTY, server.getBaseUrl());
    System.setProperty(Constants.RWGPS_WWW_URL_PROPERTY, server.getBaseUrl());
    System.setProperty(Constants.ELEVATION_URL_PROPERTY, server.getBaseUrl());
    try {
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
          .setPackage(RuntimeEnvironment.getApplication().getPackageName());
      ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
      assertNotNull("no MAIN/LAUNCHER activity in the manifest", info);
      // The resolved component is put on the intent, so the built activity receives the same
      // intent a launcher would send.
      launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
      Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
      Activity home = Robolectric.buildActivity(type, launcher).setup().get();

      View screen = home.getWindow().getDecorView();
      System.out.println("Launched " + info.activityInfo.name + "; the home screen shows:");
      printTexts(screen);
      // setup has laid out the decor view, so its width and height are the screen size. A zero
      // size would make createBitmap throw.
      Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      screen.draw(new android.graphics.Canvas(picture));
      // The path is relative to the working directory, so the target directory must already exist.
      try (OutputStream out = new FileOutputStream("target/home-screen.png")) {
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Saved target/home-screen.png (" + picture.getWidth() + "x" + picture.getHeight() + ")");
    } finally {
      server.stop();
    }
  }

  private static void printTexts(View view) {
    // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
    // skipped entirely.
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
