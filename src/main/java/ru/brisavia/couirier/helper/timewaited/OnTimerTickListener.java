/*
 * Callback that receives the timer's elapsed time already formatted as text.
 */
package ru.brisavia.couirier.helper.timewaited;

public interface OnTimerTickListener {
    public void onTimerTickOneSecond(String timeText);
}
