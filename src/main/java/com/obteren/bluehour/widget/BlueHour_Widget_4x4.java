/*
 * Widget provider variant that sets inherited widgetSize to 4.
 */
package com.obteren.bluehour.widget;

public class BlueHour_Widget_4x4 extends BlueHour_Widget {

    public BlueHour_Widget_4x4() {
        widgetSize = 4;
    }

}
