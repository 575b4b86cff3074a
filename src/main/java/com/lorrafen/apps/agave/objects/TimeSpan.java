/*
 * Splits a count of seconds into days, hours, minutes and seconds once, at construction.
 */
package com.lorrafen.apps.agave.objects;

public class TimeSpan {

    private final int totalSeconds;
    private final int days;
    private final int hours;
    private final int minutes;
    private final int seconds;

    public TimeSpan(int totalSeconds) {
        this.totalSeconds = totalSeconds;
        // Each part uses what remains after the larger units, so 90061 gives 1 day, 1 hour, 1
        // minute and 1 second. Negative input truncates toward zero, so -90061 gives -1 for every
        // part.
        days = this.totalSeconds / (24 * 60 * 60);
        hours = (this.totalSeconds - (days * 24 * 60 * 60)) / (60 * 60);
        minutes = (this.totalSeconds - (days * 24 * 60 * 60) - (hours * 60 * 60)) / 60;
        seconds = this.totalSeconds - (days * 24 * 60 * 60) - (hours * 60 * 60) - (minutes * 60);
    }

    public int getDays() {
        return days;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getSeconds() {
        return seconds;
    }
}
