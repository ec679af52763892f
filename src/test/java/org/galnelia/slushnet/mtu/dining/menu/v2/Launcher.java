package org.galnelia.slushnet.mtu.dining.menu.v2;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric is MainActivity's Android host here. Surefire's default patterns
 * leave this class out of the tests; the README's command runs it with -Dtest=Launcher. It opens
 * MainActivity, carries out the steps of -Dsteps (left, right, date:Y-M-D, refresh) by the views,
 * the menu and the date picker, prints the title and the cards of the shown page and its
 * neighbours after each, and writes the screen to the PNG that -Dpng names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Activity activity = open();
        System.out.print(show(activity));
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.isEmpty()) {
                step(activity, step);
                System.out.print("after " + step + ": " + show(activity));
            }
        }
        String png = System.getProperty("png");
        if (png != null) {
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to " + png);
        }
    }

    static Activity open() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    static void step(Activity activity, String step) throws InterruptedException {
        if (step.equals("left")) {
            activity.findViewById(R.id.action_left).performClick();
        } else if (step.equals("right")) {
            activity.findViewById(R.id.action_right).performClick();
        } else if (step.equals("refresh")) {
            menu(activity).performIdentifierAction(R.id.action_refresh, 0);
        } else if (step.startsWith("date:")) {
            String[] date = step.substring("date:".length()).split("-");
            activity.findViewById(R.id.fab).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.getDatePicker().updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            throw new IllegalArgumentException("Unknown step: " + step);
        }
        settle(activity);
    }

    /** The action bar's menu, as MainActivity filled it. */
    static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Runs the main looper until the pages in the pager have loaded, and the pager's own check after. */
    static void settle(Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        boolean loading;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            loading = false;
            for (View page : pages(activity)) {
                loading |= page.findViewById(R.id.loading_progress_bar) != null;
            }
        } while (loading && System.currentTimeMillis() < deadline);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static ViewPager pager(Activity activity) {
        return activity.findViewById(R.id.menuPager);
    }

    /** The pages that the pager holds (the shown page and its neighbours), in page order. */
    static List<View> pages(Activity activity) {
        ViewPager pager = pager(activity);
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(pager.getChildAt(i));
        }
        pages.sort(Comparator.comparingInt(page -> pager.getAdapter().getItemPosition(page)));
        return pages;
    }

    /** A page's cards, each as "title: body". */
    static List<String> cards(View page) {
        ViewGroup container = page.findViewById(R.id.menu_item_container);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            ViewGroup card = (ViewGroup) ((ViewGroup) container.getChildAt(i)).getChildAt(0);
            cards.add(((TextView) card.getChildAt(0)).getText() + ": " + ((TextView) card.getChildAt(1)).getText());
        }
        return cards;
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** The page the pager shows. */
    static View shown(Activity activity) {
        ViewPager pager = pager(activity);
        for (View page : pages(activity)) {
            if (pager.getAdapter().getItemPosition(page) == pager.getCurrentItem()) {
                return page;
            }
        }
        throw new IllegalStateException("no page shown");
    }

    static String show(Activity activity) {
        StringBuilder out = new StringBuilder(title(activity)).append('\n');
        ViewPager pager = pager(activity);
        View shown = shown(activity);
        for (View page : pages(activity)) {
            out.append("  page ").append(pager.getAdapter().getItemPosition(page)).append(page == shown ? " (shown)\n" : "\n");
            for (String card : cards(page)) {
                out.append("    ").append(card).append('\n');
            }
        }
        return out.toString();
    }
}
