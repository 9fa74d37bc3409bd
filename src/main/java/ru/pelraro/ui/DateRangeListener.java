package ru.pelraro.ui;

import java.util.Date;

/**
 * Told when the user picks a date range to search in.
 */
public interface DateRangeListener {

    void onDateRangeSelected(Date dateStart, Date dateEnd);
}
