/*
 * Starts each launcher activity the manifest declares, then the about screen, under Robolectric
 * with native graphics, and writes a PNG of its decor view and a text dump of its visible views
 * into target/start. Activity names come from a regex over src/main/AndroidManifest.xml, so every
 * path is relative to the working directory. A name whose class cannot be loaded is skipped with a
 * message, and AppHost is run after each activity is set up and before it is drawn.
 */
package com.soldario.announcermobilelegendsmp3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Starts the app the way a launcher does, with Robolectric as its Android host (AppHost): each
 * launcher screen of the manifest, then the about screen. Writes target/start/NAME.png (the screen) and
 * target/start/NAME.txt (its views). Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File out = new File("target/start");
        out.mkdirs();
        // One host for all screens, run once after each activity's setup.
        AppHost host = new AppHost();
        for (String name : screens()) {
            Class<? extends Activity> screen;
            try {
                // Only ClassNotFoundException is caught; a class that is not an Activity makes
                // asSubclass throw and ends the run.
                screen = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("start: " + name + " is not built yet");
                continue;
            }
            Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), screen);
            // setup() drives the activity through create, start, postCreate, resume and visible,
            // so the decor view has been sized before it is drawn.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            host.run();
            View root = activity.getWindow().getDecorView();
            // createBitmap throws when width or height is 0, so this relies on the view having
            // been laid out.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String simpleName = screen.getSimpleName();
            try (FileOutputStream png = new FileOutputStream(new File(out, simpleName + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            try (PrintWriter dump = new PrintWriter(new File(out, simpleName + ".txt"), "UTF-8")) {
                dump(root, "", dump);
            }
            System.out.println("start: " + simpleName + " -> " + new File(out, simpleName + ".png"));
        }
    }

    /** The manifest's launcher activities, then the about screen. */
    private static List<String> screens() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        List<String> screens = new ArrayList<>();
        // Only matches when android:name follows "<activity " directly and starts with a dot;
        // group 1 is the class name and group 2 the body up to the closing tag, searched for the
        // launcher category, so self-closing entries are never found.
        Matcher activity = Pattern.compile("<activity android:name=\"\\.(\\w+)\"[^>]*>(.*?)</activity>", Pattern.DOTALL).matcher(manifest);
        while (activity.find()) {
            if (activity.group(2).contains("android.intent.category.LAUNCHER"))
                screens.add("com.soldario.announcermobilelegendsmp3." + activity.group(1));
        }
        // Added by class name whatever the manifest says.
        screens.add(AndromoAboutActivity.class.getName());
        return screens;
    }

    private static void dump(View view, String indent, PrintWriter out) {
        // A view that is not VISIBLE is left out together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Only views with a positive id get a " #name" part, and only when safeName can resolve
        // it.
        String id = view.getId() != View.NO_ID && view.getId() > 0 ? safeName(view) : "";
        // Text views get their text in quotes after their size.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                dump(group.getChildAt(i), indent + "  ", out);
        }
    }

    /**
     * getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for ids with no
     * resource entry; the name is then left empty.
     */
    private static String safeName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
