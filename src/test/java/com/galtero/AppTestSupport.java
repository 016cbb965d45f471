package com.galtero;

import android.os.Looper;

import com.galtero.host.PublisherServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.File;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the publisher stand-in for a test class and lets the main looper and the app's background
 * threads work.
 */
public abstract class AppTestSupport {
	protected static PublisherServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new PublisherServer(PublisherServer.PORT, new File("stubs/data"));
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	protected static GalteRoApplication app() {
		return GalteRoApplication.getInstance();
	}

	/** Runs the main looper until the condition holds (at most about three seconds). */
	protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(10);
		}
		return false;
	}

	/** Lets pending work finish when there is nothing to wait for. */
	protected static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	protected static void waitForIssueList() throws InterruptedException {
		waitFor(() -> app().getIssueListPartialDownloader().getMagazine().getIssueByID(5) != null);
	}

	protected static void sql(String sql, Object... args) {
		app().getDatabaseHelper().getWritableDB().execSQL(sql, args);
	}
}
