/*
 * Shows a swipeable pager of daily dining menus and fills each page from the Google Calendar
 * events API on background tasks. start() rebuilds three loading pages for the day before, the
 * current day and the day after. It runs one preloadMenuTask per page and schedules
 * doAfterFinished, which waits for all three before letting page changes move the date. After
 * that, each page selection shifts currentCalendar by one day, and reaching either end of the
 * pager makes preload add a page and fetch its day. currentCalendar, pageChangeDetector and
 * pagesLoaded are shared by the page listener, start, the date picker and doAfterFinished, all on
 * the UI thread.
 */
package org.galnelia.slushnet.mtu.dining.menu.v2;

import android.app.DatePickerDialog;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.h6ah4i.android.materialshadowninepatch.MaterialShadowContainerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.PriorityQueue;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_THRESHOLD_VELOCITY = 75;

    private ViewPager pageContainer;
    /**
     * Index of the page that currentCalendar belongs to; onPageSelected compares the new index
     * with it to decide whether the date goes back or forward.
     */
    private int pageChangeDetector = 0;
    private dynamicPagerAdapter pagerAdapter;
    private TextView tvTitle;
    private SimpleDateFormat dateFormatter;

    /**
     * Date of the shown page, with its time zeroed by sanitizeCalendar. It is changed in place by
     * the page listener, the date picker and doAfterFinished, and every page fetch derives its day
     * from it.
     */
    private Calendar currentCalendar;
    private DatePickerDialog theDatePickerDialogue;
    /**
     * Stays false from start() until doAfterFinished sees all three initial tasks finished; while
     * false, onPageSelected changes nothing.
     */
    private boolean pagesLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tvTitle = findViewById(R.id.toolbar_title);

        pagerAdapter = new dynamicPagerAdapter();

        pageContainer = findViewById(R.id.menuPager);
        pageContainer.setAdapter(pagerAdapter);

        pageContainer.setPageTransformer(true, new ZoomOutPageTransformer());
        pageContainer.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //Empty...
            }

            @Override
            public void onPageSelected(int position) {
                // Until the first three pages finish loading, page changes move no date;
                // doAfterFinished then moves it to the shown page.
                // pageChangeDetector holds the last index, so any move left or right shifts the
                // date by exactly one day, even a jump of several pages.
                if(pagesLoaded) {
                    if (pageContainer.getCurrentItem() < pageChangeDetector) {
                        currentCalendar.add(Calendar.DATE, -1); //Roll Back One Day
                        tvTitle.setText(formattedDate(currentCalendar));

                        if (pageContainer.getCurrentItem() == 0) { //Need to add a page to the front
                            preload(-1, getYesterday(currentCalendar));
                        }
                        pageChangeDetector = pageContainer.getCurrentItem();
                    } else if (pageContainer.getCurrentItem() > pageChangeDetector) {
                        currentCalendar.add(Calendar.DATE, 1); //Increase One Day
                        tvTitle.setText(formattedDate(currentCalendar));

                        // Landing on the last index adds one more page for the day after the new
                        // current date, so there is always a page to swipe into.
                        if (pageContainer.getCurrentItem() == pagerAdapter.getCount() - 1) { //Need to add a page to the back
                            preload(1, getTomorrow(currentCalendar));
                        }

                        pageChangeDetector = pageContainer.getCurrentItem();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //Empty...
            }
        });

        // Full weekday name, full month name, unpadded day of month and four-digit year, always in
        // US English.
        dateFormatter = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US);

        currentCalendar = Calendar.getInstance();
        // Zeroing the time makes the day's query window start at midnight.
        currentCalendar = sanitizeCalendar(currentCalendar);

        // The dialog is built once, so its initial selection is the date at creation time, not the
        // date shown later.
        theDatePickerDialogue = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // The month arrives zero-based, as Calendar.set expects it.
                newDate.set(year, month, dayOfMonth);
                newDate = sanitizeCalendar(newDate);
                tvTitle.setText(formattedDate(newDate));
                // Copies the picked time into the existing currentCalendar instance, and start()
                // then reloads the three pages around it.
                currentCalendar.setTime(newDate.getTime());
                start();
            }
        }, currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH));

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);

        ImageButton btnLeft = findViewById(R.id.action_left);
        btnLeft.setOnClickListener(this);

        ImageButton btnRight = findViewById(R.id.action_right);
        btnRight.setOnClickListener(this);

        start();
    }

    /**
     * Uses a relative word when the date falls on the device's current day, the next day or the
     * previous day, and the full formatted date otherwise.
     */
    public String formattedDate(Calendar dateToFormat){
        if(isToday(dateToFormat)){
            return "Today";
        }
        if(isTomorrow(dateToFormat)){
            return "Tomorrow";
        }
        if(wasYesterday(dateToFormat)){
            return "Yesterday";
        }
        return dateFormatter.format(dateToFormat.getTime());
    }

    /**
     * Mutates the argument and returns the same instance.
     */
    public Calendar sanitizeCalendar(Calendar toBeSanitized){
        toBeSanitized.set(Calendar.HOUR_OF_DAY, 0);
        toBeSanitized.set(Calendar.MINUTE, 0);
        toBeSanitized.set(Calendar.SECOND, 0);
        toBeSanitized.set(Calendar.MILLISECOND, 0);
        return toBeSanitized;
    }

    public void start(){
        // Clearing the flag first stops the setCurrentItem call below from moving the date.
        pagesLoaded = false;

        pagerAdapter.removeAllViews(pageContainer);

        View viewYesterday = getLoadingView(); //Yesterday
        View viewToday = getLoadingView(); //Today
        View viewTomorrow = getLoadingView(); //Tomorrow

        pagerAdapter.addView(viewYesterday);
        pagerAdapter.addView(viewToday);
        pagerAdapter.addView(viewTomorrow);

        // With three pages: ceil(3 / 2.0) - 1 = 2 - 1 = 1, the middle page, which holds
        // currentCalendar's day.
        int mid = (int) Math.ceil(pagerAdapter.getCount() / 2.0) - 1;

        pageContainer.setCurrentItem(mid);
        // Keeping the detector equal to the shown index means the reset selection counts as no
        // move.
        pageChangeDetector = mid;

        preloadMenuTask preloadYesterday = new preloadMenuTask();
        preloadYesterday.execute(viewYesterday, getYesterday(currentCalendar));

        preloadMenuTask preloadToday = new preloadMenuTask();
        preloadToday.execute(viewToday, currentCalendar);

        preloadMenuTask preloadTomorrow = new preloadMenuTask();
        preloadTomorrow.execute(viewTomorrow, getTomorrow(currentCalendar));

        Handler handler = new Handler();
        doAfterFinished DAF = new doAfterFinished();
        DAF.tasksToCheck = new preloadMenuTask[]{preloadToday, preloadTomorrow, preloadYesterday};
        DAF.myHandler = handler;
        // First check after 200 ms; doAfterFinished reposts itself until every task is done.
        handler.postDelayed(DAF, 200);
    }

    /**
     * Compares era, year and day of year, so the hour of either calendar does not matter.
     */
    public boolean isToday(Calendar dateToCheck){
        Calendar today = Calendar.getInstance();
        return (today.get(Calendar.ERA) == dateToCheck.get(Calendar.ERA)
                && today.get(Calendar.YEAR) == dateToCheck.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == dateToCheck.get(Calendar.DAY_OF_YEAR));
    }

    public boolean isTomorrow(Calendar dateToCheck){
        // The comparison date is one day after the device's current time, worked out on a clone.
        Calendar tomorrow = getTomorrow(Calendar.getInstance());
        return (tomorrow.get(Calendar.ERA) == dateToCheck.get(Calendar.ERA)
                && tomorrow.get(Calendar.YEAR) == dateToCheck.get(Calendar.YEAR)
                && tomorrow.get(Calendar.DAY_OF_YEAR) == dateToCheck.get(Calendar.DAY_OF_YEAR));
    }

    public boolean wasYesterday(Calendar dateToCheck){
        Calendar yesterday = getYesterday(Calendar.getInstance());
        return (yesterday.get(Calendar.ERA) == dateToCheck.get(Calendar.ERA)
                && yesterday.get(Calendar.YEAR) == dateToCheck.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == dateToCheck.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Inflates a menu_page with no parent and tints its spinner with the primary color;
     * updateLoadingView later replaces the contents of its menu_item_container.
     */
    public View getLoadingView() {
        RelativeLayout loadLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.menu_page, null);
        ProgressBar prgLoading = loadLayout.findViewById(R.id.loading_progress_bar);
        prgLoading.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimary), PorterDuff.Mode.MULTIPLY);
        return loadLayout;
    }

    public Calendar getTomorrow(Calendar dateToCheck){
        // Cloning leaves the argument unchanged, and Calendar.add carries across month and year
        // ends.
        Calendar internalCal = (Calendar) dateToCheck.clone();
        internalCal.add(Calendar.DATE, 1);
        return internalCal;
    }

    public Calendar getYesterday(Calendar dateToCheck){
        Calendar internalCal = (Calendar) dateToCheck.clone();
        internalCal.add(Calendar.DATE, -1);
        return internalCal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        // Hides the settings item each time the menu is prepared.
        m.findItem(R.id.action_settings).setVisible(false);
        return super.onPrepareOptionsMenu(m);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        // Refresh rebuilds the three pages around the current date and fetches them again.
        if (item.getItemId() == R.id.action_refresh) {
            start();
        }else{
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.action_left){
            goLeft();
        }else if(v.getId() == R.id.action_right){
            goRight();
        }else if(v.getId() == R.id.fab){
            theDatePickerDialogue.show();
        }
    }

    public void goLeft(){
        // Only changes the page; the date moves in onPageSelected once pagesLoaded is true.
        pageContainer.setCurrentItem(pageContainer.getCurrentItem()-1);
    }

    public void goRight(){
        pageContainer.setCurrentItem(pageContainer.getCurrentItem()+1);
    }

    /**
     * A negative direction puts the new loading page in front and a positive one behind it. The
     * fetch for currentDay then fills that page.
     */
    public void preload(int direction, Calendar currentDay){
        View loadView = getLoadingView();
        if(direction < 0) { //Yesterday
            pagerAdapter.addViewToFront(loadView);
        }else if(direction > 0){ //Tomorrow
            pagerAdapter.addViewToBack(loadView);
        }
        preloadMenuTask pmt = new preloadMenuTask();
        pmt.execute(loadView, currentDay);
    }

    /**
     * Takes the page view as params[0] and its Calendar day as params[1]. Returning the view with
     * the built cards lets onPostExecute fill that same page on the UI thread.
     */
    private class preloadMenuTask extends AsyncTask<Object, Void, Object[]> {
        @Override
        protected Object[] doInBackground(Object... params) {
            ArrayList<View> returnables = new ArrayList<>();
            // A timeout or unresolved host yields one card asking the user to check their
            // connection. Any other exception yields one card showing its message, so the page
            // never stays on the spinner.
            try {
                returnables = getAMenusItems((Calendar) params[1]);
            } catch (SocketTimeoutException ste){
                View menuItem = makeMenuItem("Error!", "Couldn't download menu information, please check your internet connection!");
                returnables.add(menuItem);
            } catch (UnknownHostException uhe){
                View menuItem = makeMenuItem("Error!", "Couldn't download menu information, please check your internet connection!");
                returnables.add(menuItem);
            } catch (Exception e) {
                View menuItem = makeMenuItem("Error!", e.getLocalizedMessage());
                returnables.add(menuItem);
            }

            return new Object[]{params[0], returnables};
        }

        @Override
        protected void onPostExecute(Object[] result){
            View loadingView = (View) result[0];
            // The cast is unchecked; doInBackground always puts an ArrayList of Views in slot 1.
            ArrayList<View> itemsToAdd = (ArrayList<View>) result[1];
            updateLoadingView(loadingView, itemsToAdd);
        }
    }

    /**
     * Fetches the events for one day and turns each titled event into a card. Cards are sorted
     * breakfast or brunch first, then lunch, then the rest, and a single notice card is returned
     * when none qualify. IO failures propagate to the caller.
     */
    public ArrayList<View> getAMenusItems(Calendar menuDay) throws IOException {

        // Works on a clone so the caller's Calendar keeps its time.
        Calendar menuDayClone = (Calendar) menuDay.clone();

        // The Z pattern writes the zone as a numeric offset, so the query times carry the device's
        // time zone.
        SimpleDateFormat formatMyTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

        String timeMin = formatMyTime.format(menuDayClone.getTime());

        menuDayClone.set(Calendar.HOUR, 23);
        menuDayClone.set(Calendar.MINUTE, 59);
        menuDayClone.set(Calendar.SECOND, 59);

        String timeMax = formatMyTime.format(menuDayClone.getTime());

        // The base address comes from the calendar.api system property when it is set, or the
        // public googleapis.com host otherwise. singleEvents=true expands recurring events into
        // single instances, and showDeleted=false leaves out cancelled ones.
        String menuAddress = String.format(System.getProperty("calendar.api", "https://www.googleapis.com") + "/calendar/v3/calendars/%s@group.calendar.google.com/events?key=%s&timeMin=%s&timeMax=%s&showDeleted=false&singleEvents=true",
                "YOUR_CALENDAR_ID",
                "YOUR_API_KEY",
                timeMin,
                timeMax
        );

        URL url = new URL(menuAddress);

        URLConnection connection = url.openConnection();
        // Bounds the connect phase and each read at 15 seconds. Either surfaces as
        // SocketTimeoutException in the task.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);

        // Reads the whole body into one string with the line breaks dropped. The finally block
        // closes the reader even when a read fails.
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String inputLine;

        StringBuilder sb = new StringBuilder();

        try {
            while((inputLine = in.readLine()) != null){
                sb.append(inputLine);
            }
        } finally {
            in.close();
        }

        String json = sb.toString();

        JsonParser parser = new JsonParser();
        JsonObject jobject = parser.parse(json).getAsJsonObject();
        // The response must be an object with an items array. If items is absent, this yields null
        // and jarray.size() throws, which the task turns into an error card.
        JsonArray jarray = jobject.getAsJsonArray("items");

        ArrayList<View> menuItems = new ArrayList<>(3);
        View menuItem;

        // Breakfast/brunch first, then lunch, then everything else
        PriorityQueue<sortableView> unsortedMenu = new PriorityQueue<>();

        for(int i = 0; i < jarray.size(); i++){
            JsonObject jo = jarray.get(i).getAsJsonObject();

            // Events without a description still get a card with this placeholder text.
            String menu = "No more information available.";
            if(jo.has("description")){
                menu = jo.get("description").getAsString();
            }

            // Events without a summary are skipped entirely.
            if (jo.has("summary")) {
                String title = jo.get("summary").getAsString();
                menuItem = makeMenuItem(title, menu);

                // The match is case-sensitive. For titles Dinner, Lunch and Breakfast, the
                // priorities are 100, 50 and 0, so the cards come out Breakfast, Lunch, Dinner.
                if (title.contains("Brunch") || title.contains("Breakfast")) {
                    unsortedMenu.add(new sortableView(menuItem, 0));
                } else if (title.contains("Lunch")) {
                    unsortedMenu.add(new sortableView(menuItem, 50));
                } else {
                    unsortedMenu.add(new sortableView(menuItem, 100));
                }
            }
        }

        // Polling yields the cards in priority order, since the queue's iteration order is not
        // sorted. Cards with equal priority have no guaranteed order among themselves.
        while(!unsortedMenu.isEmpty()){
            menuItems.add(unsortedMenu.poll().v);
        }

        if (menuItems.size() == 0)
        {
            // The date text goes through a clone of the shared formatter because this runs on a
            // background thread.
            menuItem = makeMenuItem(
                    "Sorry!",
                    "Meal information for " + ((SimpleDateFormat) dateFormatter.clone()).format(menuDayClone.getTime()) + " is not yet available.");

            menuItems.add(menuItem);
        }

        return menuItems;
    }

    /**
     * Builds a card: a bold 22sp title above 18sp content, both in the dark primary color, inside
     * a white vertical LinearLayout. The layout is wrapped in a MaterialShadowContainerView with a
     * 3dp shadow, and that container is returned.
     */
    public View makeMenuItem(String title, String content) {
        TextView tvTitle = new TextView(getApplicationContext());
        tvTitle.setText(title);

        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        tvTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark));

        tvTitle.setPadding(dp(15), dp(10), dp(15), 0);
        LinearLayout.LayoutParams tvtLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvtLayout.bottomMargin = dp(8);
        tvTitle.setLayoutParams(tvtLayout);

        TextView tvContent = new TextView(getApplicationContext());
        tvContent.setText(content);

        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvContent.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark));

        tvContent.setPadding(dp(30),0,dp(15), dp(25));

        LinearLayout menuItem = new LinearLayout(getApplicationContext());
        menuItem.setOrientation(LinearLayout.VERTICAL);

        FrameLayout.LayoutParams mLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int marginVal = dp(6);
        mLayout.setMargins(marginVal, marginVal, marginVal, marginVal);
        menuItem.setLayoutParams(mLayout);
        menuItem.addView(tvTitle);
        menuItem.addView(tvContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menuItem.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
        menuItem.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);

        MaterialShadowContainerView msv = new MaterialShadowContainerView(getApplicationContext(),
                null,
                0,
                R.style.ms9_DefaultShadowStyle
        );
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msv.setLayoutParams(slp);

        msv.setShadowElevation(dp(3));
        // Forces the library's drawn shadow rather than the platform elevation shadow.
        msv.setForceUseCompatShadow(true);

        msv.addView(menuItem);
        return msv;
    }

    /**
     * Scales by display density and truncates. At density 1.5, dp(15) gives 22.5, stored as 22
     * pixels.
     */
    public int dp(float dp) {
        Resources r = getApplicationContext().getResources();
        return (int) (dp * r.getDisplayMetrics().density);
    }

    /**
     * Runs on the UI thread from onPostExecute and swaps the page's spinner content for the given
     * cards.
     */
    public void updateLoadingView(View v, ArrayList<View> itemsToAdd){
        LinearLayout aContainer = v.findViewById(R.id.menu_item_container);
        aContainer.removeAllViews();
        for(View aLayout : itemsToAdd){
            aContainer.addView(aLayout);
        }
    }

    /**
     * Pairs a card with a meal priority for the PriorityQueue; the queue is a min-heap, so the
     * lowest priority value comes out first.
     */
    class sortableView implements Comparable<sortableView>{
        private final View v;
        private final int priority;
        public sortableView(View v, int priority){
            this.v = v;
            this.priority = priority;
        }

        @Override
        public int compareTo(sortableView other) {
            return Integer.valueOf(this.priority).compareTo(other.priority);
        }
    }

    /**
     * Polls every 200 ms until all three initial load tasks report FINISHED. Only then does it
     * move the date by the pages stepped meanwhile, sync pageChangeDetector to the shown page and
     * let swipes change the date.
     */
    class doAfterFinished implements Runnable {

        /**
         * Both fields must be set before the first post, or run throws on null.
         */
        public Handler myHandler;
        public preloadMenuTask[] tasksToCheck;

        @Override
        public void run() {
            for(AsyncTask aTask : tasksToCheck){
                // Any unfinished task reposts this runnable and stops. There is no limit, so
                // polling continues until all three finish.
                if(aTask.getStatus() != AsyncTask.Status.FINISHED){
                    myHandler.postDelayed(this, 200);
                    return;
                }
            }
            // Adds the pages stepped while loading. For example, a current item of 2 with
            // pageChangeDetector at 1 moves the date forward one day.
            currentCalendar.add(Calendar.DATE, pageContainer.getCurrentItem() - pageChangeDetector);
            tvTitle.setText(formattedDate(currentCalendar));
            pageChangeDetector = pageContainer.getCurrentItem();
            pagesLoaded = true;
        }
    }
}
