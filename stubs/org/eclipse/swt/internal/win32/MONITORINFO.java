/*
 * Plain stand-in for the Windows-only SWT internals that the GTK build of SWT lacks:
 * the monitor rectangle that OS.GetMonitorInfo would fill in.
 */
package org.eclipse.swt.internal.win32;

public class MONITORINFO
{
	public static final int sizeof = 40;

	public int cbSize;
	public int rcMonitor_left;
	public int rcMonitor_top;
	public int rcMonitor_right;
	public int rcMonitor_bottom;
}
