package org.galnelia.slushnet.mtu.dining.menu.v2;

import android.app.Activity;
import android.view.View;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's jobs, through MainActivity as the launcher opens and steers it, against the calendar
 * stand-in of stubs/, started here on a free port with data each test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final DateTimeFormatter FULL_DATE = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US);

    private static Process service;
    private static Path data;
    private static String address;

    @BeforeClass
    public static void startService() throws IOException {
        data = Files.createTempFile("calendar", ".txt");
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CalendarService.java", "0", data.toString())
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
        address = line.substring(line.indexOf("http://"));
    }

    @AfterClass
    public static void stopService() throws IOException {
        service.destroy();
        Files.delete(data);
    }

    @Before
    public void pointAtService() {
        System.setProperty("calendar.api", address);
    }

    /** Writes the stand-in's data; "{n}" in a line stands for the date n days from today. */
    private static void write(String... lines) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            for (int n = -2; n <= 30; n++) {
                line = line.replace("{" + n + "}", LocalDate.now().plusDays(n).toString());
            }
            text.append(line).append('\n');
        }
        Files.write(data, text.toString().getBytes("UTF-8"));
    }

    private static List<String> shownCards(Activity activity) {
        return Launcher.cards(Launcher.shown(activity));
    }

    @Test
    public void opensOnTodayWithThreePagesTheMiddleShown() throws Exception {
        write();
        Activity activity = Launcher.open();
        assertEquals("Today", Launcher.title(activity));
        assertEquals(3, Launcher.pager(activity).getAdapter().getCount());
        assertEquals(1, Launcher.pager(activity).getCurrentItem());
        assertEquals(3, Launcher.pages(activity).size());
    }

    @Test
    public void showsEachDaysMealsInOrderAndSaysSorryForAnEmptyDay() throws Exception {
        write("{0}|06:00|07:00|Dinner|Pasta",
                "{0}|07:00|08:00|Lunch|Soup",
                "{0}|08:00|09:00|Breakfast|",
                "{0}|09:00|10:00||Staff meeting",
                "{1}|06:00|07:00|Dinner|Stew",
                "{1}|09:00|10:00|Brunch|Waffles");
        Activity activity = Launcher.open();
        List<View> pages = Launcher.pages(activity);

        assertEquals(Arrays.asList("Sorry!: Meal information for " + LocalDate.now().minusDays(1).format(FULL_DATE) + " is not yet available."),
                Launcher.cards(pages.get(0)));
        assertEquals(Arrays.asList("Breakfast: No more information available.", "Lunch: Soup", "Dinner: Pasta"),
                Launcher.cards(pages.get(1)));
        assertEquals(Arrays.asList("Brunch: Waffles", "Dinner: Stew"), Launcher.cards(pages.get(2)));
    }

    @Test
    public void anUnreachableServiceAsksToCheckTheConnection() throws Exception {
        System.setProperty("calendar.api", "http://calendar.invalid");
        assertEquals(Arrays.asList("Error!: Couldn't download menu information, please check your internet connection!"),
                shownCards(Launcher.open()));
    }

    @Test
    public void anHttpErrorShowsItsMessage() throws Exception {
        System.setProperty("calendar.api", address + "/wrong");
        List<String> cards = shownCards(Launcher.open());
        assertEquals(1, cards.size());
        assertTrue(cards.get(0), cards.get(0).startsWith("Error!: " + address + "/wrong/calendar/v3/calendars/"));
    }

    @Test
    public void stepsADayEachWayAndAddsAPageBeyondEitherEnd() throws Exception {
        write("{-2}|11:00|12:00|Lunch|Day -2", "{-1}|11:00|12:00|Lunch|Day -1", "{0}|11:00|12:00|Lunch|Day 0",
                "{1}|11:00|12:00|Lunch|Day 1", "{2}|11:00|12:00|Lunch|Day 2");
        Activity activity = Launcher.open();

        Launcher.step(activity, "right");
        assertEquals("Tomorrow", Launcher.title(activity));
        assertEquals(4, Launcher.pager(activity).getAdapter().getCount());
        assertEquals(Arrays.asList("Lunch: Day 2"), Launcher.cards(Launcher.pages(activity).get(2)));

        Launcher.step(activity, "left");
        assertEquals("Today", Launcher.title(activity));

        Launcher.step(activity, "left");
        assertEquals("Yesterday", Launcher.title(activity));
        assertEquals(5, Launcher.pager(activity).getAdapter().getCount());
        assertEquals(1, Launcher.pager(activity).getCurrentItem());
        assertEquals(Arrays.asList("Lunch: Day -1"), shownCards(activity));
        assertEquals(Arrays.asList("Lunch: Day -2"), Launcher.cards(Launcher.pages(activity).get(0)));
    }

    @Test
    public void aStepWhileThePagesLoadMovesTheDateOnceTheyHaveLoaded() throws Exception {
        write("{1}|11:00|12:00|Lunch|Day 1");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Launcher.step(activity, "right");
        assertEquals("Tomorrow", Launcher.title(activity));
        assertEquals(Arrays.asList("Lunch: Day 1"), shownCards(activity));
    }

    @Test
    public void aPickedDateTitlesTheAppAndRebuildsThePagesAroundIt() throws Exception {
        LocalDate picked = LocalDate.now().plusDays(10);
        write("{10}|11:00|12:00|Lunch|Picked day");
        Activity activity = Launcher.open();

        Launcher.step(activity, "date:" + picked);
        assertEquals(picked.format(FULL_DATE), Launcher.title(activity));
        assertEquals(3, Launcher.pager(activity).getAdapter().getCount());
        assertEquals(1, Launcher.pager(activity).getCurrentItem());
        assertEquals(Arrays.asList("Lunch: Picked day"), shownCards(activity));
    }

    @Test
    public void refreshReloadsThePagesAndSettingsStaysHidden() throws Exception {
        write("{0}|11:00|12:00|Lunch|Old");
        Activity activity = Launcher.open();
        assertFalse(Launcher.menu(activity).findItem(R.id.action_settings).isVisible());

        write("{0}|11:00|12:00|Lunch|New");
        Launcher.step(activity, "refresh");
        assertEquals("Today", Launcher.title(activity));
        assertEquals(Arrays.asList("Lunch: New"), shownCards(activity));
    }
}
