package com.sybeNor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part, as Android does it: the connectivity broadcast, the bound service, the launch. */
public class AppHost {
	public static DroiDownloaderService startService() {
		Application app = RuntimeEnvironment.getApplication();
		// Android keeps the last connectivity broadcast sticky, so a receiver gets it on registration.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		DroiDownloaderService service = Robolectric.buildService(DroiDownloaderService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.sybeNor", "com.sybeNor.DroiDownloaderService"), service.onBind(new Intent()));
		return service;
	}

	public static ActivityController<DroiDownloader> launch(Intent intent) {
		ActivityController<DroiDownloader> controller = Robolectric.buildActivity(DroiDownloader.class, intent).setup();
		idle();
		return controller;
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while worker threads run, until the condition holds or the time is up. */
	public static boolean waitFor(long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
	}

	/** The texts of a view's visible TextViews, joined by " | ". */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			if (sb.length() > 0) sb.append(" | ");
			sb.append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
		}
	}

	public static String row(ListAdapter adapter, int position, ViewGroup parent) {
		return texts(adapter.getView(position, null, parent));
	}
}
