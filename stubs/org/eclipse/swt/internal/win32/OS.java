/*
 * Plain stand-in for the Windows-only SWT internals that the GTK build of SWT lacks.
 * Nothing is enumerated on this host, so MainBoard falls back to the primary monitor.
 */
package org.eclipse.swt.internal.win32;

public class OS
{
	public static boolean EnumDisplayMonitors(long hdc, Object lprcClip, long lpfnEnum, long dwData)
	{
		return false;
	}

	public static boolean GetMonitorInfo(long hmonitor, MONITORINFO lpmi)
	{
		return false;
	}
}
