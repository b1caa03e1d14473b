/*
 * Counts whole seconds on a shared Timer and reports them as raw seconds or as decimal-packed
 * minutes and hours, which StopWatchTimerFormat turns into text. The counter, timer and current
 * task are static, so every instance and getInstance share one count. start must run before stop,
 * and reset only zeroes the count without stopping the ticks.
 */
package com.lanriro.ebookreader.tools;

import java.util.Timer;
import java.util.TimerTask;

public class StopWatch
{
	private static StopWatch watch = null;
	private static Timer timer = null;
	private static volatile int sec = 0;
	private static TimerTask incrementTask;
	/**
	 * Reads time as HHMMSS packed into decimal digits, as getCurrentTime_HourMinSec returns it:
	 * 10205 gives "01:02:05", and hours of 100 or more print in full.
	 */
	public static String StopWatchTimerFormat(int time){
		String hour, min, sec;

		
		if(time/10000<10)
		{
			hour = "0"+time/10000;

		}else{
			hour = String.valueOf(time/10000);
		}
		
		if((time%10000)/100 <10)
		{
			min = "0"+(time%10000)/100;

		}else{
			min = String.valueOf((time%10000)/100);
		}
		
		if(time%100 <10)
		{
			sec = "0"+time%100;

		}else{
			sec = String.valueOf(time%100);
		}
		
		return (hour+":"+min+":"+sec);
	}
	
	public StopWatch()
	{
		if (timer == null)
		{
			timer = new Timer();
		}
		// Each construction zeroes the shared count, even when a timer already exists.
		sec = 0;
	}
	
	public static StopWatch getInstance()
	{
		if (watch == null)
		{
			watch = new StopWatch();
		}
		
		return watch;
	}
	
	public void start()
	{
		// A running task is stopped first, so a second start does not count twice.
		if (incrementTask != null)
			incrementTask.cancel();
		incrementTask = new TimerTask()
		{
			public void run()
			{
				synchronized (StopWatch.class) {
					sec += 1;
				}
			}
		};
		
		// A zero delay makes the first tick run at once, so the count reads 1 just after start.
		timer.schedule(incrementTask, 0, 1000);
	}
	
	public void stop()
	{
		incrementTask.cancel();
		timer.purge();
	}
	
	public void reset()
	{
		synchronized (StopWatch.class) {
			sec = 0;
		}
	}
	
	public int getCurrentTime_Sec()
	{
		return sec;
	}
	
	public int getCurrentTime_MinSec()
	{
		int output_min = sec / 60;
		int output_sec = sec % 60;
		
		return (output_min*100 + output_sec);
	}
	
	public int getCurrentTime_HourMinSec()
	{
		int output_hour = sec / 3600;
		int output_min = sec / 60 % 60;
		int output_sec = sec % 60;
		
		// For 3725 seconds: hour 1, min 2, sec 5, packed as 10205.
		return (output_hour*10000 + output_min*100 + output_sec);
	}
}
