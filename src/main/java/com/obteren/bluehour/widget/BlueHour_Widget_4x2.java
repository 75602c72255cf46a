/*
 * Widget provider variant that sets inherited widgetSize to 2.
 */
package com.obteren.bluehour.widget;

public class BlueHour_Widget_4x2 extends BlueHour_Widget {

    public BlueHour_Widget_4x2() {
        widgetSize = 2;
    }

}
