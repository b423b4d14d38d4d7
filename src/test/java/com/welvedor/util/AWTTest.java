/*
 * Checks AWT's placement helpers on real AWT components: centering a window on the screen or on a
 * frame, finding the frame that encloses a component, and turning a point into screen coordinates.
 * Every test uses the shared frame field, and dispose releases it after each test. screenCenterFor
 * computes the position the tests expect for a window centered on the screen.
 */
package com.welvedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;

import org.junit.After;
import org.junit.Test;

// Needs a display: run under Xvfb (the README's test command).
public class AWTTest {

    Frame frame = new Frame();

    @After
    public void dispose() {
        frame.dispose();
    }

    static Point screenCenterFor(int width, int height) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Integer division: on a 1920x1080 screen, a 200x100 window gives (860, 490).
        return new Point((screen.width - width) / 2, (screen.height - height) / 2);
    }

    @Test
    public void centersOnTheScreen() {
        frame.setSize(200, 100);
        AWT.center(frame);
        assertEquals(screenCenterFor(200, 100), frame.getLocation());
    }

    @Test
    public void centersOnAFrameOrOnTheScreenWhenItWouldGoOff() {
        Frame dialog = new Frame();
        try {
            dialog.setSize(200, 100);
            frame.setBounds(100, 50, 400, 300);
            AWT.center(dialog, frame);
            // The frame's center is (100 + 200, 50 + 150) = (300, 200); subtracting half of
            // 200x100 gives (200, 150).
            assertEquals(new Point(200, 150), dialog.getLocation());

            frame.setBounds(0, 0, 100, 50);
            AWT.center(dialog, frame);
            // Centering on this frame would put the dialog at (-50, -25), so the screen center is
            // expected instead.
            assertEquals(screenCenterFor(200, 100), dialog.getLocation());
        } finally {
            dialog.dispose();
        }
    }

    @Test
    public void parentFrameOfNestedComponent() {
        Panel panel = new Panel();
        Button button = new Button();
        panel.add(button);
        frame.add(panel);
        assertSame(frame, AWT.getParentFrame(button));
        // A top-level frame has no frame above it.
        assertNull(AWT.getParentFrame(frame));
    }

    @Test(expected = IllegalArgumentException.class)
    public void parentFrameOfNullIsRefused() {
        AWT.getParentFrame(null);
    }

    @Test(timeout = 10000)
    public void convertsAPointToScreenCoordinates() throws Exception {
        frame.setBounds(120, 80, 200, 100);
        frame.setVisible(true);
        while (!frame.isShowing()) Thread.sleep(10);
        Point point = new Point(5, 7);
        AWT.convertPointToScreen(point, frame);
        // The point is expected to move by exactly the frame's origin (120, 80).
        assertEquals(new Point(125, 87), point);
    }
}
