package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.galnerix.manta2.MainIntf;
import com.galnerix.manta2.R;

/**
 * The start (README): runs the app in its host, Robolectric, with the instrument stand-in paired.
 * It launches MainIntf, lets discovery find the instrument, keeps the looper running while the app
 * connects and reads, then prints the status line and the readings and saves target/start.png.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstrumentShadow.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        MainIntf app = host.start();
        host.fix(44.98, -93.27, 256);
        host.discover(host.device);
        ListView readings = app.findViewById(R.id.center_list);
        Host.runUntil(() -> readings.getCount() > 0, 20000);
        Host.runUntil(() -> false, 5000);    // a few more readings

        System.out.println("=== status: " + ((TextView) app.findViewById(R.id.status)).getText());
        System.out.println("=== location: " + ((TextView) app.findViewById(R.id.coords)).getText());
        for (int i = 0; i < readings.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) readings.getItemAtPosition(i);
            System.out.println("=== " + row.get("hdr1") + " " + row.get("data") + " " + row.get("hdr2")
                    + "   (before: " + row.get("data1") + ", " + row.get("data2") + ")");
        }

        View root = app.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + png.getAbsolutePath());
        host.controller.pause().stop().destroy();
    }
}
