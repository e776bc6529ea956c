package com.mivivan.myapplication;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: the launcher as a user opens it, its first screen printed and saved as a PNG.
 * It runs alone, so it may draw with Robolectric's native graphics.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        launch();
        Activity page = nextPage("MainActivity");
        waitFor(() -> view(page, "tv_msg") != null && !((android.widget.TextView) view(page, "tv_msg")).getText().toString().isEmpty());
        View root = page.getWindow().getDecorView();
        System.out.println("---- on screen ----\n" + texts(root) + "-------------------");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/start-screen.png");
    }
}
