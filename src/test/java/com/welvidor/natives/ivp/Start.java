package com.welvidor.natives.ivp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.welvidor.natives.ivp.entity.HostInfo;
import com.welvidor.natives.ivp.util.AsyncImageLoader;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import air.ivp.AppEntry;

/**
 * The start command (mvn -q test -Pstart): runs AppEntry against the backend replacement on loopback,
 * prints each screen that opens (activity and visible texts) and writes its PNG under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTest {

	@Test
	public void run() throws Exception {
		AppEntry entry = start();
		show(entry);
		IvpMain3Activity main = open(IvpMain3Activity.class);
		// the tiles on screen and the first banner load their pictures from the server on worker threads
		idleUntil("main page pictures", () -> {
			String shown = texts(main.getWindow().getDecorView());
			List<String> urls = new ArrayList<String>();
			for (CommonData.StarListManager list : CommonData.getPicList(app)) {
				for (HostInfo h : list.starList) {
					if (shown.contains(h.getzNickName())) {
						urls.add(h.getImgUrl());
					}
				}
			}
			List<CommonData.NewBannerList> banners = CommonData.getNewBannerList(app);
			if (banners.isEmpty()) {
				return false;
			}
			urls.add(banners.get(0).imgUrl);
			AsyncImageLoader cache = new AsyncImageLoader(null);
			for (String url : urls) {
				if (cache.loadBitmapFromCache(url) == null) {
					return false;
				}
			}
			return urls.size() > 1;
		});
		shadowOf(Looper.getMainLooper()).idle();
		show(main);
	}

	private static void show(Activity a) throws Exception {
		View decor = a.getWindow().getDecorView();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("screen " + a.getClass().getName() + ": " + texts(decor));
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, a.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  -> " + png.getPath());
	}
}
