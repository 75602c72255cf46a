/*
 * Widget provider variant that sets inherited widgetSize to 3.
 */
package com.obteren.bluehour.widget;

public class BlueHour_Widget_4x3 extends BlueHour_Widget {

    public BlueHour_Widget_4x3() {
        widgetSize = 3;
    }

}
