/*
 * The start: launches Texas as Android's launcher does, under Robolectric (the Android host here),
 * and prints what the screen holds. Every call that reaches the script bridge stand-in shows as a
 * line tagged "lua". Run it with: mvn -q test -Dtest=LaunchTexas
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.solnotec.texas.Texas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTexas {
	@Test
	public void launch() throws InterruptedException {
		ShadowLog.stream = System.out;
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Texas texas = Robolectric.buildActivity(Texas.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Texas started: " + texas.getTitle());
		System.out.println("splash dialog showing: " + (Texas.mSplashDialog != null && Texas.mSplashDialog.isShowing()));
		ViewGroup content = texas.findViewById(android.R.id.content);
		System.out.println("engine view: " + content.getChildAt(0).getClass().getName());
	}
}
