package com.obteren.bluehour.widget;

public final class BlueHourWidget4x3 extends BlueHourWidget {
    public BlueHourWidget4x3() {
        super();
        // The widget keeps no size of its own: its layout follows the height the host reports.
        BlueHourWidget.onSizeChanged(3);
    }
}
