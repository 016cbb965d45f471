/* The host's start of the app under Robolectric, its Android host here (not a test and not app code):
   Robolectric creates GalteRoApplication from the manifest, this opens the named screen with the
   extras given on the command line, does the user's steps and prints what the screen shows. */
package com.galtero.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galtero.GalteRoApplication;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Arguments: SCREEN (Article, Advertisers or Subscription), then extras as key=value (whole
 * numbers are put as ints) and steps: installer=PACKAGE, qualifiers=land, menu=ITEM_ID_NAME,
 * fill=HINT_OR_PROMPT=VALUE, click=TEXT.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	private int mToastsShown;

	public static void main(String[] args) {
		System.setProperty("apphost.args", String.join("\n", args));
		Result result = new JUnitCore().run(AppHost.class);
		for (Failure f : result.getFailures()) System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		String[] args = System.getProperty("apphost.args", "").split("\n");
		Application app = RuntimeEnvironment.getApplication();
		for (String line : Files.readAllLines(Paths.get("stubs/data/sample-db.txt"))) {
			if (line.startsWith("#") || line.isEmpty()) continue;
			String[] words = line.split(" ");
			ContentValues cv = new ContentValues();
			for (int i = 1; i < words.length; i++) cv.put(words[i].substring(0, words[i].indexOf('=')), words[i].substring(words[i].indexOf('=') + 1));
			GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB().replace(words[0], null, cv);
		}
		Intent intent = new Intent(app, Class.forName("com.galtero." + args[0] + "Activity"));
		int firstStep = 1;
		for (; firstStep < args.length && !args[firstStep].matches("(installer|qualifiers|menu|fill|click)=.*"); firstStep++) {
			String key = args[firstStep].substring(0, args[firstStep].indexOf('='));
			String value = args[firstStep].substring(key.length() + 1);
			if (value.matches("-?[0-9]+")) intent.putExtra(key, Integer.parseInt(value)); else intent.putExtra(key, value);
		}
		for (int i = firstStep; i < args.length; i++) {
			if (args[i].startsWith("installer=")) app.getPackageManager().setInstallerPackageName(app.getPackageName(), args[i].substring(10));
			if (args[i].startsWith("qualifiers=")) RuntimeEnvironment.setQualifiers(args[i].substring(11));
		}
		settle();
		System.out.println("== opened " + args[0] + " ==");
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		settle();
		show(activity);
		for (int i = firstStep; i < args.length; i++) {
			String step = args[i];
			String value = step.substring(step.indexOf('=') + 1);
			if (step.startsWith("menu=")) {
				shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(value, "id", activity.getPackageName()));
			} else if (step.startsWith("fill=")) {
				fill(root(activity), value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
			} else if (step.startsWith("click=")) {
				View v = find(root(activity), value);
				if (v == null) throw new IllegalArgumentException("nothing shows " + value);
				v.performClick();
			} else {
				continue;
			}
			System.out.println("== " + step + " ==");
			settle();
			show(activity);
		}
	}

	private void settle() throws Exception {
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
			for (; mToastsShown < toasts.size(); mToastsShown++) {
				java.lang.reflect.Field text = ShadowToast.class.getDeclaredField("text");
				text.setAccessible(true);
				System.out.println("toast: " + text.get(Shadow.extract(toasts.get(mToastsShown))));
			}
			Thread.sleep(50);
		}
	}

	private static View root(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
	}

	private void show(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog:");
			print(dialog.getWindow().getDecorView(), "  ");
		}
		print(activity.getWindow().getDecorView(), "");
		Menu menu = new PopupMenu(activity, null).getMenu();
		if (activity.onCreateOptionsMenu(menu) && activity.onPrepareOptionsMenu(menu)) printMenu(menu, "");
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) System.out.println("started: " + started.getAction() + " " + started.getData());
		if (activity.isFinishing()) {
			Intent result = shadowOf(activity).getResultIntent();
			System.out.println("finished" + (result == null ? "" : " with result " + result.getExtras()));
		}
	}

	private static void printMenu(Menu menu, String indent) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (!item.isVisible()) continue;
			System.out.println(indent + "menu item: " + item.getTitle());
			if (item.hasSubMenu()) printMenu(item.getSubMenu(), indent + "  ");
		}
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				System.out.println(indent + (v instanceof Spinner ? "option: " : "row: ") + (row instanceof TextView ? ((TextView) row).getText() : row)
						+ (v instanceof Spinner && i == list.getSelectedItemPosition() ? "  (selected)" : ""));
			}
		} else if (v instanceof EditText) {
			System.out.println(indent + "input: " + ((EditText) v).getHint() + " = " + ((EditText) v).getText());
		} else if (v instanceof Button) {
			System.out.println(indent + "button: [" + ((Button) v).getText() + "]");
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + "text: " + ((TextView) v).getText() + "  (" + ((TextView) v).getTextSize() + "px)");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
		}
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.getVisibility() == View.VISIBLE) return v;
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (find(row, text) != null) return row;
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void fill(View v, String label, String value) {
		if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).startsWith(label)) {
			((EditText) v).setText(value);
		} else if (v instanceof Spinner) {
			Spinner spinner = (Spinner) v;
			if (!((TextView) spinner.getAdapter().getView(0, null, spinner)).getText().toString().startsWith(label)) return;
			for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
				if (value.contentEquals(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText())) spinner.setSelection(i);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fill(((ViewGroup) v).getChildAt(i), label, value);
		}
	}
}
