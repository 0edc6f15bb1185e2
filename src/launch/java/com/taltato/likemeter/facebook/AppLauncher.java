package com.taltato.likemeter.facebook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import graph.FacebookSignIn;

/**
 * Starts the app as a user would, with Robolectric as its host: the README's start command runs
 * this alone (mvn test -Dtest=AppLauncher); the test run leaves it out. It starts the Graph
 * stand-in with stubs/graph/sample.txt, signs in as its user, takes the app online, prints the
 * home screen and saves a screenshot to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Process standIn = GraphTestSupport.startStandIn(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/graph/sample.txt")), "UTF-8"));
        try {
            MainActivity activity = GraphTestSupport.launch();
            FacebookSignIn.signIn("1001", "Alice Sample", "SAMPLE-TOKEN");
            GraphTestSupport.setOnline(activity, true);
            TextView name = (TextView) activity.findViewById(R.id.profile_name);
            GraphTestSupport.waitFor("the profile", () -> name.getText().length() > 0);
            Menu menu = GraphTestSupport.optionsMenu(activity);
            System.out.println("Title:       " + activity.getTitle());
            System.out.println("Name:        " + name.getText());
            System.out.println("Stats:       " + GraphTestSupport.text(activity, R.id.profile_stats).replace("\t", " "));
            System.out.println("Buttons:     " + GraphTestSupport.text(activity, R.id.btn_calculate) + ", " + GraphTestSupport.text(activity, R.id.btn_last_results));
            System.out.println("Menu:        " + menu.findItem(R.id.action_share).getTitle() + ", " + menu.findItem(R.id.action_auth).getTitle());

            View root = activity.getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Robolectric draws no frames by itself, and Ion fetches a picture when its view is first
            // drawn, then fades it in over later frames: a few frames are drawn here.
            for (int frame = 0; frame < 6; frame++) {
                root.draw(new Canvas(screen));
                GraphTestSupport.idleFor(400);
            }
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot:  target/home.png");
        } finally {
            GraphTestSupport.stop(standIn);
        }
    }
}
