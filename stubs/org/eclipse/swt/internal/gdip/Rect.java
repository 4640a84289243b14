/*
 * Plain stand-in for the Windows-only SWT internals that the GTK build of SWT lacks:
 * a rectangle with public int fields.
 */
package org.eclipse.swt.internal.gdip;

public class Rect
{
	public int X;
	public int Y;
	public int Width;
	public int Height;
}
