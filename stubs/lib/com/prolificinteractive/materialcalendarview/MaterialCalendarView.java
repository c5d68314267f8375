/*
 * Stand-in for MaterialCalendarView of material-calendarview 2.x (com.prolificinteractive:material-calendarview),
 * which can't be had here: the platform's calendar as a date picker. Nothing is selected until a day is picked
 * or set.
 */
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CalendarView;
import java.util.Calendar;

public class MaterialCalendarView extends CalendarView {
    private CalendarDay selectedDate;

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnDateChangeListener((view, year, month, day) -> selectedDate = CalendarDay.from(year, month + 1, day));
    }

    public CalendarDay getSelectedDate() {
        return selectedDate;
    }

    public void setSelectedDate(CalendarDay day) {
        selectedDate = day;
        if (day == null) return;
        Calendar calendar = Calendar.getInstance();
        calendar.set(day.getYear(), day.getMonth() - 1, day.getDay());
        setDate(calendar.getTimeInMillis());
    }

    public CalendarDay getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getDate());
        return CalendarDay.from(calendar);
    }
}
