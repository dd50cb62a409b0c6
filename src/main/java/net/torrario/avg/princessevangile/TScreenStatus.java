package net.torrario.avg.princessevangile;

public class TScreenStatus
{
	// The stage that everything is drawn on.
	int canvasWidth = 800;
	int canvasHeight = 480;
	// The stage scaled to fit the display with its aspect kept, and the offsets that centre it.
	int surfaceWidth;
	int surfaceHeight;
	int left;
	int top;

	TScreenStatus(int displayWidth, int displayHeight)
	{
		if (displayWidth * canvasHeight <= displayHeight * canvasWidth) {
			surfaceWidth = displayWidth;
			surfaceHeight = displayWidth * canvasHeight / canvasWidth;
		} else {
			surfaceWidth = displayHeight * canvasWidth / canvasHeight;
			surfaceHeight = displayHeight;
		}
		left = (displayWidth - surfaceWidth) / 2;
		top = (displayHeight - surfaceHeight) / 2;
	}
}
