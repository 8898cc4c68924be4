package app.common;

import android.content.Context;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import prefs.SharedPreferenceData;

/**
 * When the dashboard asks for a store rating. The dates compared are the ones the app stores with
 * DateFormatter: LAST_LAUNCH (first launch of the counting period) and LAST_LAUNCH_RESPONDS (the
 * last answer to the rating dialog).
 */
public class NavigationTarget {

    /** Launches needed before the first rating prompt. */
    private static final int MIN_LAUNCHES = 5;
    /** Days after the first counted launch before the first prompt. */
    private static final long DAYS_UNTIL_FIRST_PROMPT = 7;
    /** Days after an answer before the prompt may come again. */
    private static final long DAYS_BETWEEN_PROMPTS = 30;

    /**
     * Stores whether the rating prompt counts as answered; with false the prompt is shown now, and
     * any answer stores true again.
     */
    public void setRateState(Context context, boolean answered) {
        new SharedPreferenceData().putBoolean(context, "IS_RATE_APP_POPUP_CANCELED", answered);
        if (!answered) {
            new AppDialogs().showRatingDialog(context);
        }
    }

    /**
     * True when the app has been launched often enough (the COUNTER kept by
     * AppUtils.incrementLaunchCounter).
     */
    public boolean canShowRatePopup(Context context, SharedPreferenceData preferences) {
        Integer launches = preferences.getInt(context, "COUNTER");
        return launches != null && launches >= MIN_LAUNCHES;
    }

    /**
     * True when DAYS_UNTIL_FIRST_PROMPT days have passed since the first counted launch.
     */
    public boolean isLaunchDue(String firstLaunchDate, String currentDate) {
        return daysBetween(firstLaunchDate, currentDate) >= DAYS_UNTIL_FIRST_PROMPT;
    }

    /**
     * True when DAYS_BETWEEN_PROMPTS days have passed since the given date; an unreadable date is
     * never due.
     */
    public boolean isRatePopupDue(String lastDate, String currentDate) {
        return daysBetween(lastDate, currentDate) >= DAYS_BETWEEN_PROMPTS;
    }

    private long daysBetween(String from, String to) {
        if (AppUtils.isEmptyOrNull(from) || AppUtils.isEmptyOrNull(to)) {
            return -1;
        }
        try {
            DateFormatter formatter = new DateFormatter();
            Date start = formatter.parseDate(from);
            Date end = formatter.parseDate(to);
            if (start == null || end == null) {
                return -1;
            }
            return TimeUnit.MILLISECONDS.toDays(end.getTime() - start.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
