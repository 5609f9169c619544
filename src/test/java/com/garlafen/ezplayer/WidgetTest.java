/*
 * Builds the skin-1 home screen widget and presses its buttons. It checks the status command each
 * press sends and the current song it leaves in db.
 */
package com.garlafen.ezplayer;

import android.appwidget.AppWidgetManager;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTest {

	@Test
	public void widgetButtonsMoveAndPlay() {
		db.enqueueAll(new Song[] { song("Echo"), song("Dawn"), song("Open Road") });
		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(shadowOf(AppWidgetManager.getInstance(app)).createWidget(EzWidget.class, R.layout.s1_widget));
		// Next from Echo moves to Dawn. Previous twice from Dawn goes back past Echo and wraps
		// round to Open Road.
		widget.findViewById(R.id.widgetButtonNext).performClick();
		assertEquals("play", lastCommand("status"));
		assertEquals("Dawn", db.getCurrentSong()._filename);
		widget.findViewById(R.id.widgetButtonPrevious).performClick();
		widget.findViewById(R.id.widgetButtonPrevious).performClick();
		assertEquals("play", lastCommand("status"));
		assertEquals("Open Road", db.getCurrentSong()._filename);
		// Play sends toggle and leaves the current song unchanged.
		widget.findViewById(R.id.widgetButtonPlay).performClick();
		assertEquals("toggle", lastCommand("status"));
		assertEquals("Open Road", db.getCurrentSong()._filename);
	}
}
