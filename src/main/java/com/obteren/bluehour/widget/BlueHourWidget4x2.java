package com.obteren.bluehour.widget;

public final class BlueHourWidget4x2 extends BlueHourWidget {
    public  BlueHourWidget4x2() {
        super();
        // The widget keeps no size of its own: its layout follows the height the host reports.
        BlueHourWidget.onSizeChanged(2);
    }
}
